/*
 * Provides a static application context for code that has none, such as CrashHandler. The
 * constructor registers the Application itself, and setAppContext supplies a fallback only while
 * no LApplication instance exists.
 */
package app.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class LApplication extends Application {
	
	private static LApplication instance = null;
	
	private static Context gContext = null;
	
	/**
	 * Prefers the Application instance, and returns null when neither value has been set.
	 */
	public static Context getContext() {
		if(instance != null) {
			return instance;
		}
		if(gContext != null) {
			return gContext;
		}
		return null;
	}
	
	public static void setAppContext(Context context){
		// Ignored once the Application exists, so it cannot replace the real context.
		if(instance == null) {
			gContext = context;
		}
		Log.i("PhotoEditor", "setAppContext");
	}
	
	public LApplication() {
		instance = this;
		gContext = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("PhotoEditor", "onCreate");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i("PhotoEditor", "onLowMemory");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i("PhotoEditor", "onTerminate");
	}
	
}
