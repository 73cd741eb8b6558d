/*
 * Keeps a process-wide list of BaseActivity instances through weak references, and runs one-time
 * application setup when the first activity registers. Activities report creation and destruction
 * through the synchronized methods, which drop cleared references as they walk the list.
 * onActivityCreated can finish earlier instances of the same class, and finishAllActivities closes
 * every tracked activity except one. The started flag makes init run only once per process, on the
 * first onActivityCreated call.
 */
package app.application;

import android.content.Context;

import app.activity.BaseActivity;
import app.analytics.RemoteConfig;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import app.locale.PatternBitmap;

import com.google.android.gms.ads.i;

import lib.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityTracker {
	
	static ActivityTracker instance = null;
	
	public static ActivityTracker getInstance() {
		if(instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}
	
	private boolean started = false;
	/**
	 * Weak references let finished activities be garbage collected; cleared entries are removed
	 * during later scans.
	 */
	private final ArrayList<WeakReference<BaseActivity>> activities = new ArrayList<WeakReference<BaseActivity>>();
	
	protected ActivityTracker() {
	}
	
	// one-time application setup, run when the first activity is created
	private void init(Context context) {
		// This guard keeps repeated activity creation from repeating setup, and the flag is never
		// reset.
		if(started) {
			return;
		}
		started = true;
		
		Logger.log(getClass(), "runOnce");
		
		Context appCtx = context.getApplicationContext();
		
		// Translation strings are read before LocaleManager.init, and only when the translation
		// tool is enabled.
		if(LocaleManager.isTranslationToolEnabled(appCtx)) {
			LocaleManager.readStringResource(appCtx);
		}
		
		LocaleManager.init(appCtx);
		
		// Default values handed to RemoteConfig. The interstitial interval is 9 * 1000 = 9000
		// milliseconds.
		HashMap<String, Object> defaultValues = new HashMap<String, Object>();
		defaultValues.put("ads_interstitial_interval", 9 * 1000L);
		defaultValues.put("ads_native_banner_sh", 0);
		defaultValues.put("ads_native_banner_mh", 0);
		defaultValues.put("notice_show_purchase_button", true);
		defaultValues.put("maps_api_version", 3);
		
		RemoteConfig.setDefaults(defaultValues);
		
		AppDatabase.getInstance().prepare(appCtx);
		
		PatternBitmap.init2();
		
		i.a(appCtx, "ca-app-pub-0000000000000000/0000000000");
		i.a(0.2F);
		
		// Installed as the last setup step; install does nothing if a CrashHandler is already the
		// default handler.
		CrashHandler.install();
	}
	
	private void printActivities() {
		for(WeakReference<BaseActivity> wa : activities) {
			if(wa != null) {
				Logger.log(getClass(), "printActivityList: activity=" + wa.get());
			}
		}
	}
	
	/**
	 * Counts live instances whose exact class is cls; getClass is compared, so subclasses do not
	 * match. exceptionActivity is ignored, and cleared references are skipped but not removed.
	 */
	public synchronized int countInstances(Class<?> cls, BaseActivity exceptionActivity) {
		int count = 0;
		for(WeakReference<BaseActivity> wa : activities) {
			if(wa != null) {
				BaseActivity olda = wa.get();
				if(olda != null) {
					if(olda != exceptionActivity && olda.getClass().equals(cls)) {
						count++;
					}
				}
			}
		}
		
		Logger.log(getClass(), "getActivityInstanceCount: class=" + cls + ",count=" + count);
		return count;
	}
	
	public synchronized void onActivityCreated(BaseActivity activity, boolean singleTop) {
		Logger.log(getClass(), "activityCreated: activity=" + activity + ",singleTask=" + singleTop);
		
		// Walks backwards so that remove(i) does not shift entries not yet visited. Each earlier
		// instance of the same class is removed from the list, prepared for destruction and
		// finished; an exception in either step is printed and does not stop the loop.
		if(singleTop) {
			Class<?> cls = activity.getClass();
			for(int i=activities.size()-1; i>=0; i--) {
				WeakReference<BaseActivity> wa = activities.get(i);
				if(wa != null) {
					BaseActivity olda = wa.get();
					if(olda == null) {
						activities.remove(i);
					} else if(olda.getClass().equals(cls)) {
						activities.remove(i);
						try {
							olda.onPrepareDestroy();
						} catch(Exception e) {
							e.printStackTrace();
						}
						try {
							olda.finish();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					activities.remove(i);
				}
			}
		}
		
		// The new activity is added after the sweep, so the sweep can never finish it.
		activities.add(new WeakReference<BaseActivity>(activity));
		printActivities();
		
		// Setup runs after registration and does work only on the first call.
		init(activity.getApplicationContext());
	}
	
	public synchronized void onActivityDestroyed(BaseActivity activity) {
		Logger.log(getClass(), "activityDestroyed: activity=" + activity);
		
		// Removes the destroyed activity and any cleared references in one backward pass.
		for(int i=activities.size()-1; i>=0; i--) {
			WeakReference<BaseActivity> wa = activities.get(i);
			if(wa != null) {
				BaseActivity olda = wa.get();
				if(olda == null || olda == activity) {
					activities.remove(i);
				}
			} else {
				activities.remove(i);
			}
		}
		
		printActivities();
	}
	
	/**
	 * Finishes every live tracked activity except the given one, but does not remove any entries
	 * from the list.
	 */
	public synchronized void finishAllActivities(BaseActivity activity) {
		Logger.log(getClass(), "finishAllActivities: activity=" + activity);
		
		for(int i=activities.size()-1; i>=0; i--) {
			WeakReference<BaseActivity> wa = activities.get(i);
			if(wa != null) {
				BaseActivity olda = wa.get();
				if(olda != null && olda != activity) {
					try {
						olda.onPrepareDestroy();
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						olda.finish();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
