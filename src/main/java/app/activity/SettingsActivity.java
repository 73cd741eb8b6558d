/*
 * Builds the app's settings screen and keeps each control in step with the stored preferences.
 * onCreate inflates the layout, fills in localized labels, wires one listener per control, and
 * shows or hides sections depending on the Android version, hardware-acceleration support and
 * billing. Most controls open a PopupBuilder list or form dialog, write the choice through
 * AppSettings or a related store, and then call refreshSettingsUi, which re-reads every value back
 * into the widgets. Theme, locale and hardware-acceleration changes are confirmed first, then the
 * whole activity stack is restarted into MainActivity. The updatingUi flag is shared by
 * refreshSettingsUi and the switch listeners, so setting a switch in code does not write the value
 * back.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.app.build.config.flags.BuildConfig;
import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.util.ArrayList;

import app.ads.AdBannerView;
import app.activity.image.FileBrowser;
import app.activity.image.FilenameTemplate;
import app.application.ActivityTracker;
import app.activity.BaseActivity;
import app.billing.PurchaseManager;
import app.database.AppDatabase;
import lib.error.CodedException;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;
import app.locale.LanguageList;
import app.locale.LocaleManager;

/**
 * Holds references to the widgets that refreshSettingsUi must update after every change; most of
 * them are assigned once in onCreate and never replaced.
 */
public class SettingsActivity extends BaseActivity {
	private Button themeButton;
	private Button localeButton;
	private SwitchCompat showStatusBarSwitch;
	private SwitchCompat brightnessSwitch;
	private Button hwAccelerationButton;
	private Button magnifierSizeButton;
	private Button clearDoNotShowAgainButton;
	private TextView saveGalleryLocationText;
	private TextView saveGalleryFilenameText;
	private TextView saveAsFilenameText;
	private TextView saveCameraFilenameText;
	private TextView saveNewFilenameText;
	private LColorCodeView backgroundColorView;
	private SwitchCompat fileBrowserShowHiddenSwitch;
	private Button samplingModeButton;
	private Button imagePickerButton;
	private Button undoButton;
	private Button recentButton;
	private SwitchCompat kitkatSdWriteSwitch;
	private SwitchCompat folderPickerSwitch;
	private Button clearPermissionsButton;
	/**
	 * Looked up without a cast and null-checked wherever it is used, because the code tolerates a
	 * layout that has no billing section.
	 */
	private View billingView;
	private Button purchaseNoAdButton;
	/**
	 * Set to true only while refreshSettingsUi runs. Each switch listener returns early when it
	 * sees true, because setChecked in code fires onCheckedChanged just as a user tap does.
	 */
	private boolean updatingUi;
	/**
	 * Starts false and is only set by the debug-build long-press handler; once true,
	 * refreshSettingsUi keeps the billing section visible in debug builds.
	 */
	private boolean developerModeEnabled = false;
	//Ad
	private AdBannerView adBannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's layout params come from setContentView rather
		// than from a parent; the scroll view and the ad banner are then added to this vertical
		// LinearLayout in that order.
		LinearLayout baseView = (LinearLayout)inflater.inflate(R.layout.base_layout, null);
		setContentView(baseView);
		setTitleText(LocaleManager.getString(this, 610));
		//main content
		ScrollView scrollView = new ScrollView(this);
		// Weight 1 together with a MATCH_PARENT height lets the scroll view take whatever height
		// is left after the WRAP_CONTENT ad banner added below it, so the banner stays pinned at
		// the bottom.
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollParams.weight = 1;
		baseView.addView(scrollView, scrollParams);
		//Ad
		adBannerView = new AdBannerView(this, 1);
		baseView.addView(adBannerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		View contentView = inflater.inflate(R.layout.settings, null);
		// The two arrays are paired by position: each view id gets the localized string whose id
		// sits at the same index. Both hold 32 entries, grouped in rows of 9, 10, 2, 9 and 2 that
		// match the sections. Adding or removing a view on one side without the other shifts every
		// later label.
		LocaleManager.setViewStrings(this, contentView, new int[]{
			R.id.ui_title_text, R.id.theme_text, R.id.locale_text, R.id.show_status_bar_text, R.id.brightness_text, R.id.hw_acceleration_text, R.id.magnifier_size_text, R.id.clear_donotshowagain_text, R.id.clear_donotshowagain, 
			R.id.save_title_text, R.id.save_gallery_location_text, R.id.save_gallery_location_change, R.id.save_as_filename_text, R.id.save_as_filename_change, R.id.save_camera_filename_text, R.id.save_camera_filename_change, R.id.save_new_filename_text, R.id.save_new_filename_change, R.id.save_background_color_text, 
			R.id.file_browser_title_text, R.id.file_browser_show_hidden_text, 
			R.id.etc_title_text, R.id.sampling_mode_text, R.id.image_picker_text, R.id.undo_text, R.id.recent_text, R.id.kitkat_sd_write_text, R.id.folder_picker_text, R.id.clear_permissions_text, R.id.clear_permissions, 
			R.id.billing_title_text, R.id.billing_product_text_no_ad_text
		},
		new int[]{
			612, 613, 619, 617, 629, 618, 636, 312, 59, 
			329, 343, 611, 333, 611, 170, 611, 172, 611, 346, 
			171, 189, 
			616, 621, 625, 72, 635, 637, 639, 641, 59, 
			649, 652
		});
		// Each control below is looked up in the inflated settings layout and gets its listener
		// here. Its displayed value is set later by refreshSettingsUi, which initLayout and
		// onResume trigger.
		scrollView.addView(contentView);
		this.themeButton = (Button)contentView.findViewById(R.id.theme);
		this.themeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showThemeDialog();
			}
		});
		this.localeButton = (Button)contentView.findViewById(R.id.locale);
		this.localeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLocaleDialog();
			}
		});
		this.showStatusBarSwitch = (SwitchCompat)contentView.findViewById(R.id.show_status_bar);
		this.showStatusBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (updatingUi) {
					return;
				}
				// The setting is saved first and then read back to apply fullscreen, so the screen
				// reflects the stored value rather than the raw switch state.
				AppSettings.setStatusBarShown(isChecked);
				applyFullscreen(AppSettings.isStatusBarShown());
			}
		});
		this.brightnessSwitch = (SwitchCompat)contentView.findViewById(R.id.brightness);
		this.brightnessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (updatingUi) {
					return;
				}
				// Checked stores 100 and unchecked stores -1. refreshSettingsUi shows the switch
				// as on only when the stored value is exactly 100, so any other stored value
				// displays as off.
				AppSettings.setBrightness((isChecked ? 100 : -1));
			}
		});
		this.hwAccelerationButton = (Button)contentView.findViewById(R.id.hw_acceleration);
		// The row stays in whatever visibility the layout gives it unless acceleration is
		// supported. Without support the button never gets a click listener, although
		// refreshSettingsUi still sets its text.
		if (ScreenUtils.supportsHardwareAcceleration()) {
			contentView.findViewById(R.id.hw_acceleration_layout).setVisibility(View.VISIBLE);
			this.hwAccelerationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHwAccelerationDialog();
				}
			});
		}
		this.magnifierSizeButton = (Button)contentView.findViewById(R.id.magnifier_size);
		this.magnifierSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMagnifierSizeDialog();
			}
		});
		this.clearDoNotShowAgainButton = (Button)contentView.findViewById(R.id.clear_donotshowagain);
		this.clearDoNotShowAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the whole stored entry rather than editing it, then disables the button
				// because nothing is left to clear until the entry is written again elsewhere.
				AppDatabase.getInstance().removeConfig("Config.DoNotShowAgain");
				clearDoNotShowAgainButton.setEnabled(false);
			}
		});
		// A missing entry defaults to an empty string, so the button starts disabled whenever no
		// entry or an empty one is stored.
		String doNotShowAgain = AppDatabase.getInstance().getConfig("Config.DoNotShowAgain", "");
		this.clearDoNotShowAgainButton.setEnabled(doNotShowAgain.length() > 0);
		this.saveGalleryLocationText = (TextView)contentView.findViewById(R.id.save_gallery_location);
		this.saveGalleryFilenameText = (TextView)contentView.findViewById(R.id.save_gallery_filename);
		Button saveGalleryLocationChangeButton = (Button)contentView.findViewById(R.id.save_gallery_location_change);
		saveGalleryLocationChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On API 21 and above the folder is chosen through StorageHelper's local-or-tree
				// path request. Older versions get the legacy dialog, which browses plain
				// directories with FileBrowser and also offers a system-location option.
				if (Build.VERSION.SDK_INT >= 21) {
					showGalleryLocationDialog();
				} else {
					showLegacyGalleryLocationDialog();
				}
			}
		});
		this.saveAsFilenameText = (TextView)contentView.findViewById(R.id.save_as_filename);
		Button saveAsFilenameChangeButton = (Button)contentView.findViewById(R.id.save_as_filename_change);
		saveAsFilenameChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSaveAsFilenameDialog();
			}
		});
		this.saveCameraFilenameText = (TextView)contentView.findViewById(R.id.save_camera_filename);
		Button saveCameraFilenameChangeButton = (Button)contentView.findViewById(R.id.save_camera_filename_change);
		saveCameraFilenameChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Target 0 edits the camera filename and target 1 the new-image filename;
				// showFilenameDialog ignores any other value.
				showFilenameDialog(0);
			}
		});
		this.saveNewFilenameText = (TextView)contentView.findViewById(R.id.save_new_filename);
		Button saveNewFilenameChangeButton = (Button)contentView.findViewById(R.id.save_new_filename_change);
		saveNewFilenameChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFilenameDialog(1);
			}
		});
		this.backgroundColorView = (LColorCodeView)contentView.findViewById(R.id.save_background_color);
		this.backgroundColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorPicker();
			}
		});
		this.fileBrowserShowHiddenSwitch = (SwitchCompat)contentView.findViewById(R.id.file_browser_show_hidden);
		this.fileBrowserShowHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (updatingUi) {
					return;
				}
				// Stored through FileBrowserActivity's own static setter, not AppSettings, and
				// read back the same way in refreshSettingsUi.
				FileBrowserActivity.setShowHiddenFiles(isChecked);
			}
		});
		this.samplingModeButton = (Button)contentView.findViewById(R.id.sampling_mode);
		this.samplingModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSamplingModeDialog();
			}
		});
		this.imagePickerButton = (Button)contentView.findViewById(R.id.image_picker);
		this.imagePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showImagePickerDialog();
			}
		});
		this.undoButton = (Button)contentView.findViewById(R.id.undo);
		this.undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUndoDialog();
			}
		});
		this.recentButton = (Button)contentView.findViewById(R.id.recent);
		this.recentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRecentCountDialog();
			}
		});
		this.kitkatSdWriteSwitch = (SwitchCompat)contentView.findViewById(R.id.kitkat_sd_write);
		// Equality, not a lower bound: the KitKat section is made visible only on API 19 exactly.
		// On other versions the switch exists but has no listener.
		if (Build.VERSION.SDK_INT == 19) {
			contentView.findViewById(R.id.kitkat).setVisibility(View.VISIBLE);
			((TextView)contentView.findViewById(R.id.kitkat_title_text)).setText("KitKat(4.4)");
			this.kitkatSdWriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					if (updatingUi) {
						return;
					}
					// The setting is saved before the popup is built, so it already holds even if
					// the user ignores the notice. The popup appears only when the switch is
					// turned on, not when it is turned off.
					AppSettings.setSdWriteWorkaround(isChecked);
					if (isChecked) {
						PopupBuilder pb = new PopupBuilder(SettingsActivity.this);
						pb.setTitleAndMessage(null, LocaleManager.getString(SettingsActivity.this, 638));
						pb.setButtonText(0, LocaleManager.getString(SettingsActivity.this, 43));
						pb.setButtonListener(new PopupBuilder.ButtonListener() {
							@Override
							public void onButtonClick(PopupBuilder dialog, int which) {
								dialog.dismiss();
							}
						});
						pb.show();
					}
				}
			});
		}
		this.folderPickerSwitch = (SwitchCompat)contentView.findViewById(R.id.folder_picker);
		this.clearPermissionsButton = (Button)contentView.findViewById(R.id.clear_permissions);
		// This section, with the folder-picker switch and the clear-permissions button, is only
		// shown and wired on API 21 and above. On older versions both widgets stay without
		// listeners.
		if (Build.VERSION.SDK_INT >= 21) {
			contentView.findViewById(R.id.lollipop).setVisibility(View.VISIBLE);
			((TextView)contentView.findViewById(R.id.lollipop_title_text)).setText("Lollipop(5.0) +");
			this.folderPickerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					if (updatingUi) {
						return;
					}
					// The setting is stored as an int: 1 when checked, 0 otherwise.
					// refreshSettingsUi treats only 1 as on.
					AppSettings.setFolderPicker((isChecked ? 1 : 0));
					if (isChecked) {
						PopupBuilder pb = new PopupBuilder(SettingsActivity.this);
						pb.setTitleAndMessage(null, LocaleManager.getString(SettingsActivity.this, 640));
						pb.setButtonText(0, LocaleManager.getString(SettingsActivity.this, 43));
						pb.setButtonListener(new PopupBuilder.ButtonListener() {
							@Override
							public void onButtonClick(PopupBuilder dialog, int which) {
								dialog.dismiss();
							}
						});
						pb.show();
					}
				}
			});
			this.clearPermissionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// StorageHelper drops every stored storage permission for this context; a
					// short toast then confirms it.
					StorageHelper.releaseAllPermissions(SettingsActivity.this);
					(new ToastHelper(SettingsActivity.this)).showShort(642);
				}
			});
		}
		this.billingView = contentView.findViewById(R.id.billing);
		// Hides the whole section when billing is not enabled. In debug builds refreshSettingsUi
		// recomputes this visibility on every refresh, so there this is only the initial state.
		if (!isBillingEnabled() && this.billingView != null) {
			this.billingView.setVisibility(View.GONE);
		}
		this.purchaseNoAdButton = (Button)contentView.findViewById(R.id.billing_product_purchase_no_ad);
		// The same hidden view gets a different long-press action per build type. Debug builds
		// unlock developer mode, which reveals billing through refreshSettingsUi. Release builds
		// show a scrollable popup of device information.
		if (BuildConfig.DEBUG) {
			((LinearLayout)baseView.findViewById(R.id.hidden_layout)).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					developerModeEnabled = true;
					refreshSettingsUi();
					return true;
				}
			});
		} else {
			((LinearLayout)baseView.findViewById(R.id.hidden_layout)).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					PopupBuilder pb = new PopupBuilder(SettingsActivity.this);
					TextView infoTextView = new TextView(SettingsActivity.this);
					infoTextView.setText(ScreenUtils.getDeviceInfo(SettingsActivity.this));
					// The info text is wrapped in a ScrollView and set as the popup's custom view,
					// so long device details can scroll inside the dialog; the dialog message is
					// left null.
					ScrollView scrollView = new ScrollView(SettingsActivity.this);
					scrollView.addView(infoTextView);
					pb.setTitleAndMessage("Device Information", null);
					pb.setButtonText(2, LocaleManager.getString(SettingsActivity.this, 47));
					pb.setButtonListener(new PopupBuilder.ButtonListener() {
						@Override
						public void onButtonClick(PopupBuilder dialog, int which) {
							dialog.dismiss();
						}
					});
					pb.setCustomView(scrollView);
					pb.show();
					return true;
				}
			});
		}
		// Runs after every listener and widget reference is in place, because the refresh it leads
		// to dereferences all of these fields.
		initLayout(true);
	}
	/**
	 * Finishes every activity the tracker knows about, then this one, and starts MainActivity with
	 * CLEAR_TOP and NEW_TASK so the app comes back up from a fresh main screen. Callers save the
	 * changed setting before calling this.
	 */
	private void restartToMain() {
		ActivityTracker.getInstance().finishAllActivities(this);
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * Shared confirm pattern: button 0 confirms and button 2 cancels. Only a confirm saves the
	 * theme, refreshes and restarts; cancelling leaves the stored theme unchanged.
	 */
	private void confirmThemeChange(final boolean lightTheme) {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(null, LocaleManager.getString(this, 316));
		pb.setButtonText(0, LocaleManager.getString(this, 53));
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// Only two stored forms exist: "light" for the light choice and an empty
					// string for the other. Readers in this class compare against "light" alone.
					AppSettings.setTheme(lightTheme ? "light" : "");
					refreshSettingsUi();
					restartToMain();
				}
			}
		});
		pb.show();
	}
	private void showThemeDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 613), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		String[] items = new String[]{LocaleManager.getString(this, 614), LocaleManager.getString(this, 615)};
		int index = 0;
		// Index 1 is the light entry. Any stored theme other than exactly "light", including
		// unknown values, is shown as index 0.
		if (AppSettings.getTheme().equals("light")) {
			index = 1;
		}
		pb.setItems(items);
		pb.setSelectedItem(index);
		final int currentIndex = index;
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				// Re-picking the current entry just closes the list. Any other pick goes to
				// confirmation: for example, from index 0, choosing 1 calls
				// confirmThemeChange(true).
				if (which != currentIndex) {
					confirmThemeChange(which != 0);
				}
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	/**
	 * Called when settings may have changed outside this screen. It redraws every control, then
	 * pauses and re-evaluates the ad banner so its state matches the reloaded settings.
	 */
	@Override
	public void reloadSettings() {
		super.reloadSettings();
		refreshSettingsUi();
		//Ad
		adBannerView.onPause();
		adBannerView.updateAdState();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so values changed by other screens while this one was in the
		// background show up here.
		refreshSettingsUi();
		//Ad
		adBannerView.updateAdState();
	}
	@Override
	protected void onPause() {
		//Ad
		adBannerView.onPause();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Releases the banner's resources before the activity is torn down; the banner is not used
		// again after this.
		adBannerView.release();
		super.onDestroy();
	}
	/**
	 * Resolves the label shown on the locale button in three steps. First the saved locale tag is
	 * looked up in LanguageList; if there is no match, the language LocaleManager reports for this
	 * context is looked up; if that also fails, the generic automatic label is used, the same one
	 * as entry 0 in showLocaleDialog.
	 */
	private String getLocaleName() {
		String locale = LocaleManager.getLocaleTag();
		LanguageList.LanguageInfo info = LanguageList.find(locale);
		String localeName;
		if (info != null) {
			localeName = info.languageName;
		} else {
			info = LanguageList.find(LocaleManager.getLangString(this));
			if (info != null) {
				localeName = info.languageName;
			} else {
				localeName = LocaleManager.getString(this, 620);
			}
		}
		return localeName;
	}
	/**
	 * On confirm, saveLocale's boolean result decides the outcome: on success the UI is refreshed
	 * and the app restarts; on failure an alert is shown and nothing restarts.
	 */
	private void confirmLocaleChange(final String locale, final String localeName) {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(null, LocaleManager.getString(this, 316));
		pb.setButtonText(0, LocaleManager.getString(this, 53));
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					if (LocaleManager.saveLocale(SettingsActivity.this, locale)) {
						refreshSettingsUi();
						restartToMain();
					} else {
						SettingsActivity.this.showAlertResId(39, (String)null, (CodedException)null);
					}
				}
			}
		});
		pb.show();
	}
	private void showLocaleDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 619), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		String currentLocale = LocaleManager.getLocaleTag();
		int currentIndex = 0;
		ArrayList<LanguageList.LanguageInfo> languageList = LanguageList.getLanguages();
		int langListSize = languageList.size();
		// One slot more than the language list: index 0 is the automatic entry, with a null
		// locale, and language i sits at index i + 1. For example, with 3 languages both arrays
		// have length 4.
		final String[] locales = new String[langListSize + 1];
		final String[] localeNames = new String[locales.length];
		//Auto
		locales[0] = null;
		localeNames[0] = LocaleManager.getString(this, 620);
		LanguageList.LanguageInfo currentLanguageInfo = LanguageList.find(LocaleManager.getLangString(this));
		if (currentLanguageInfo != null) {
			// The automatic label gets the detected language name appended, so the user can see
			// what automatic currently resolves to; without a match it stays the bare label.
			localeNames[0] = localeNames[0] + " - " + currentLanguageInfo.languageName;
		}
		for (int i=0; i<langListSize; i++) {
			LanguageList.LanguageInfo languageInfo = languageList.get(i);
			locales[i + 1] = languageInfo.localeCode;
			localeNames[i + 1] = languageInfo.languageName;
			// A null saved tag, or one not in the list, leaves currentIndex at 0, so the automatic
			// entry is preselected. If the tag matches the third language (i = 2), currentIndex
			// becomes 3.
			if (currentLocale != null && currentLocale.equals(languageInfo.localeCode)) {
				currentIndex = i + 1;
			}
		}
		pb.setItems(localeNames);
		pb.setSelectedItem(currentIndex);
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				// Unlike the theme dialog, there is no check against the current index here, so
				// every pick, including the already selected one, goes through confirmation.
				confirmLocaleChange(locales[which], localeNames[which]);
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	/**
	 * Despite its name, this method only asks for confirmation. The new value is stored, the UI
	 * refreshed and the app restarted only when button 0 is pressed.
	 */
	private void applyHwAcceleration(final boolean hwAcceleration) {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(null, LocaleManager.getString(this, 316));
		pb.setButtonText(0, LocaleManager.getString(this, 53));
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					AppSettings.setHardwareAccelerated(hwAcceleration);
					refreshSettingsUi();
					restartToMain();
				}
			}
		});
		pb.show();
	}
	private void showHwAccelerationDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 618), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		String[] items = new String[]{LocaleManager.getString(this, 74), LocaleManager.getString(this, 75)};
		int index = 0;
		// The stored flag is read through the device's memory class in megabytes. Index 0 is the
		// enabled entry and index 1 the disabled one, matching the text refreshSettingsUi puts on
		// the button.
		if (!AppSettings.isHardwareAccelerated(DeviceInfo.getMemoryClassMb(this))) {
			index = 1;
		}
		pb.setItems(items);
		pb.setSelectedItem(index);
		final int currentIndex = index;
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which != currentIndex) {
					// Only a change away from the current index reaches the confirm step; picking
					// index 0 passes true and index 1 passes false.
					applyHwAcceleration(which == 0);
				}
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	public void showMagnifierSizeDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 636), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		int value = AppSettings.getMagnifierSize();
		// The fixed choices are in ascending order; 0 means the magnifier is off and gets the text
		// label instead of a size.
		final int[] values = new int[]{0, 60, 80, 100, 120};
		String[] items = new String[values.length];
		int index = -1;
		for (int i=0; i<values.length; i++) {
			int size = values[i];
			if (size == 0) {
				items[i] = LocaleManager.getString(this, 75);
			} else {
				items[i] = size + " x " + size;
			}
			// Preselects the first choice that is at least the stored size. A stored 70 selects
			// index 2 (80), a stored 0 selects index 0, and an exact match selects itself.
			if (index < 0 && size >= value) {
				index = i;
			}
		}
		pb.setItems(items);
		pb.setSelectedItem(index);
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				// The value array, not the label, is stored, so picking "80 x 80" saves 80 and
				// picking the off label saves 0.
				AppSettings.setMagnifierSize(values[which]);
				refreshSettingsUi();
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	/**
	 * Pre-Lollipop location dialog. It offers a system location or a custom folder chosen with
	 * FileBrowser, plus a filename template field; nothing is saved unless button 0 is pressed.
	 */
	private void showLegacyGalleryLocationDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		ColorStateList csl = LocaleManager.getIconTintColor(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.settings_save_gallery, null);
		view.setFocusableInTouchMode(true);
		LocaleManager.setViewStrings(this, view, new int[]{R.id.filename_text}, new int[]{69});
		// index 0: default camera folder, 1: custom folder, 2: system location
		int folderIndex = AppSettings.getGalleryFolderIndex();
		String customFolder = AppSettings.getGalleryFolder();
		// A stored index 0 is shown as a custom folder that points at the camera directory, so the
		// dialog only ever starts in state 1 or 2.
		if (folderIndex == 0) {
			customFolder = FileUtils.getCameraDirPath();
			folderIndex = 1;
		}
		// A one-element array so the browser callback can replace the chosen folder, while the OK
		// handler later reads the latest value from the same array.
		final String[] folders = new String[]{customFolder};
		final Button systemButton = (Button)view.findViewById(R.id.system_button);
		systemButton.setText(LocaleManager.getString(this, 344));
		final Button customButton = (Button)view.findViewById(R.id.custom_button);
		customButton.setText(folders[0]);
		final TableRow customRow = (TableRow)view.findViewById(R.id.custom_row);
		final ImageButton browseButton = (ImageButton)view.findViewById(R.id.browse);
		// The selected state of the two buttons is the only record of the choice; the OK handler
		// reads systemButton.isSelected() to decide which index to save.
		systemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				systemButton.setSelected(true);
				customButton.setSelected(false);
				browseButton.setEnabled(false);
				// INVISIBLE rather than GONE keeps the row's space, so the dialog does not change
				// size when switching between the two options.
				customRow.setVisibility(View.INVISIBLE);
			}
		});
		customButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				systemButton.setSelected(false);
				customButton.setSelected(true);
				browseButton.setEnabled(true);
				customRow.setVisibility(View.VISIBLE);
			}
		});
		browseButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_plus, csl));
		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File initialDir = new File(folders[0]);
				FileBrowser fb = new FileBrowser(SettingsActivity.this);
				// Opens the browser at the current folder. The chosen directory replaces
				// folders[0] and the button text; it is saved only on OK.
				fb.showBrowser(initialDir, false, null, new FileBrowser.OnFileChosenListener() {
					@Override
					public void onFileChosen(String chosenDir) {
						folders[0] = chosenDir;
						customButton.setText(folders[0]);
					}
				});
			}
		});
		// Sets the initial visual state to match the stored index, using the same four steps as
		// the two button handlers.
		if (folderIndex == 2) {
			systemButton.setSelected(true);
			customButton.setSelected(false);
			browseButton.setEnabled(false);
			customRow.setVisibility(View.INVISIBLE);
		} else {
			systemButton.setSelected(false);
			customButton.setSelected(true);
			browseButton.setEnabled(true);
			customRow.setVisibility(View.VISIBLE);
		}
		final EditText text = (EditText)view.findViewById(R.id.filename);
		text.setText(AppSettings.getGalleryFilename());
		// The cursor is placed at the end after layout, so template tokens the user types or
		// inserts continue the existing name.
		WidgetUtils.moveCursorToEndLater(text);
		ImageButton browseTemplateButton = (ImageButton)view.findViewById(R.id.browse_template);
		browseTemplateButton.setImageDrawable(LocaleManager.getTintedDrawable(this, R.drawable.ic_plus, csl));
		browseTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This host supports neither numbers nor EXIF tokens, so getNumber and
				// insertNumber are inert; each chosen token is appended to the end of the field,
				// not at the cursor.
				FilenameTemplate.showInsertMenu(SettingsActivity.this, new FilenameTemplate.TemplateHost() {
					@Override
					public boolean supportsNumbers() {
						return false;
					}
					@Override
					public long getNumber() {
						return 0;
					}
					@Override
					public void insertNumber(long number) {
					}
					@Override
					public boolean supportsExif() {
						return false;
					}
					@Override
					public void insertToken(String token) {
						text.append(token);
					}
				});
			}
		});
		pb.setTitleAndMessage(LocaleManager.getString(this, 343), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonText(0, LocaleManager.getString(this, 43));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					if (systemButton.isSelected()) {
						// Index 2 is saved with the folder string as well, so the custom folder is
						// kept even when the system location is chosen.
						AppSettings.setGalleryLocation(2, folders[0]);
					} else {
						AppSettings.setGalleryLocation(1, folders[0]);
					}
					// The edited name is passed through FileUtils.cleanFileName before it is
					// stored; the raw field text is never saved.
					AppSettings.setGalleryFilename(FileUtils.cleanFileName(text.getText().toString()));
					refreshSettingsUi();
				}
			}
		});
		pb.setCustomView(view);
		// Limits the dialog's width to 420 while the 0 height leaves its height unconstrained, as
		// in the other form dialogs here.
		pb.setMaxSize(420, 0);
		pb.show();
	}
	/**
	 * Lollipop-and-later location dialog. It has no system-location option, so a stored index 0
	 * becomes the camera directory and a stored index 2 becomes a custom folder with an empty
	 * path; saving always writes index 1.
	 */
	private void showGalleryLocationDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.settings_save_gallery_lollipop, null);
		view.setFocusableInTouchMode(true);
		int folderIndex = AppSettings.getGalleryFolderIndex();
		String customFolder = AppSettings.getGalleryFolder();
		if (folderIndex == 0) {
			customFolder = FileUtils.getCameraDirPath();
			folderIndex = 1;
		}
		if (folderIndex == 2) {
			customFolder = "";
			folderIndex = 1;
		}
		final String[] folders = new String[]{customFolder};
		Button pathButton = (Button)view.findViewById(R.id.path);
		// The stored path can be a storage-tree reference, so it is turned into readable text
		// through resolveTreeDocumentId before display, both here and after each new pick.
		pathButton.setText(StorageHelper.resolveTreeDocumentId(this, folders[0]));
		pathButton.setSingleLine(false);
		// The final copy is the reference the picker callback captures to update the button text.
		final Button finalPathButton = pathButton;
		pathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StorageHelper.requestLocalOrTreePath(SettingsActivity.this, folders[0], new StorageHelper.PathResultCallback() {
					@Override
					public void onPathResult(String path) {
						// Picked paths are trimmed before being stored in the shared array and
						// displayed, so surrounding whitespace never reaches the saved setting.
						folders[0] = path.trim();
						finalPathButton.setText(StorageHelper.resolveTreeDocumentId(SettingsActivity.this, folders[0]));
					}
				});
			}
		});
		final EditText text = (EditText)view.findViewById(R.id.filename);
		text.setText(AppSettings.getGalleryFilename());
		WidgetUtils.moveCursorToEndLater(text);
		ImageButton browseTemplateButton = (ImageButton)view.findViewById(R.id.browse_template);
		browseTemplateButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_plus));
		browseTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FilenameTemplate.showInsertMenu(SettingsActivity.this, new FilenameTemplate.TemplateHost() {
					@Override
					public boolean supportsNumbers() {
						return false;
					}
					@Override
					public long getNumber() {
						return 0;
					}
					@Override
					public void insertNumber(long number) {
					}
					@Override
					public boolean supportsExif() {
						return false;
					}
					@Override
					public void insertToken(String token) {
						text.append(token);
					}
				});
			}
		});
		pb.setTitleAndMessage(LocaleManager.getString(this, 343), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonText(0, LocaleManager.getString(this, 43));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// Always saves index 1 with the chosen path, even if the path is still empty
					// because index 2 was stored before.
					AppSettings.setGalleryLocation(1, folders[0]);
					AppSettings.setGalleryFilename(FileUtils.cleanFileName(text.getText().toString()));
					refreshSettingsUi();
				}
			}
		});
		pb.setCustomView(view);
		pb.setMaxSize(420, 0);
		pb.show();
	}
	/**
	 * Edits the external "save as" filename template. Unlike the other filename dialogs, its
	 * template host supports number tokens, backed by a stored serial number.
	 */
	private void showSaveAsFilenameDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.settings_save_filename, null);
		LocaleManager.setViewStrings(this, view, new int[]{R.id.filename_text}, new int[]{69});
		final EditText filenameInput = (EditText)view.findViewById(R.id.filename);
		filenameInput.setText(AppSettings.getExternalFilename());
		WidgetUtils.moveCursorToEndLater(filenameInput);
		ImageButton browseTemplateButton = (ImageButton)view.findViewById(R.id.browse_template);
		browseTemplateButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_plus));
		browseTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FilenameTemplate.showInsertMenu(SettingsActivity.this, new FilenameTemplate.TemplateHost() {
					@Override
					public boolean supportsNumbers() {
						return true;
					}
					@Override
					public long getNumber() {
						// The number menu reads and writes the external serial number directly in
						// AppSettings, so a change made there is stored right away, even if this
						// dialog is later cancelled.
						return AppSettings.getExternalSerialNumber();
					}
					@Override
					public void insertNumber(long number) {
						AppSettings.setExternalSerialNumber(number);
					}
					@Override
					public boolean supportsExif() {
						return false;
					}
					@Override
					public void insertToken(String token) {
						filenameInput.append(token);
					}
				});
			}
		});
		pb.setTitleAndMessage(LocaleManager.getString(this, 333), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonText(0, LocaleManager.getString(this, 43));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					AppSettings.setExternalFilename(FileUtils.cleanFileName(filenameInput.getText().toString()));
					refreshSettingsUi();
				}
			}
		});
		pb.setCustomView(view);
		pb.setMaxSize(420, 0);
		pb.show();
	}
	// target 0: camera filename, 1: new image filename
	private void showFilenameDialog(int target) {
		String title;
		String filename;
		if (target == 0) {
			title = LocaleManager.getString(this, 170);
			filename = AppSettings.getCameraFilename();
		} else if (target == 1) {
			title = LocaleManager.getString(this, 172);
			filename = AppSettings.getNewFilename();
		} else {
			// Any target other than 0 or 1 returns before any dialog is built, so an unexpected
			// value shows nothing instead of an empty form.
			return;
		}
		PopupBuilder pb = new PopupBuilder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.settings_save_filename, null);
		LocaleManager.setViewStrings(this, view, new int[]{R.id.filename_text}, new int[]{69});
		final EditText filenameInput = (EditText)view.findViewById(R.id.filename);
		filenameInput.setText(filename);
		WidgetUtils.moveCursorToEndLater(filenameInput);
		ImageButton browseTemplateButton = (ImageButton)view.findViewById(R.id.browse_template);
		browseTemplateButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_plus));
		browseTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FilenameTemplate.showInsertMenu(SettingsActivity.this, new FilenameTemplate.TemplateHost() {
					@Override
					public boolean supportsNumbers() {
						return false;
					}
					@Override
					public long getNumber() {
						return 0;
					}
					@Override
					public void insertNumber(long number) {
					}
					@Override
					public boolean supportsExif() {
						return false;
					}
					@Override
					public void insertToken(String token) {
						filenameInput.append(token);
					}
				});
			}
		});
		pb.setTitleAndMessage(title, null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		pb.setButtonText(0, LocaleManager.getString(this, 43));
		// The target is copied into a final local for the OK handler, which writes to the same
		// setting that was read when the dialog opened.
		final int finalTarget = target;
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// Cleaned once here and then stored under whichever target was chosen; both
					// targets share the same cleaning step.
					String filename = FileUtils.cleanFileName(filenameInput.getText().toString());
					if (finalTarget == 0) {
						AppSettings.setCameraFilename(filename);
					} else if (finalTarget == 1) {
						AppSettings.setNewFilename(filename);
					}
					refreshSettingsUi();
				}
			}
		});
		pb.setCustomView(view);
		pb.setMaxSize(420, 0);
		pb.show();
	}
	private void showColorPicker() {
		// The picker starts from the stored default background color. Whatever color it hands back
		// on dismissal is saved and the UI refreshed; this code adds no separate cancel path.
		ColorPicker colorPicker = new ColorPicker() {
			@Override
			public int getDefaultColor() {
				return AppSettings.getDefaultBackgroundColor();
			}
			@Override
			public void onDismissed(int newColor) {
				AppSettings.setDefaultBackgroundColor(newColor);
				refreshSettingsUi();
			}
		};
		// Alpha is turned off, so the user cannot pick a see-through default background.
		colorPicker.setAlphaChannel(false);
		colorPicker.show(this);
	}
	private void showSamplingModeDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 621), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		// The stored strings and the shown labels are parallel arrays. A stored value that matches
		// none of the strings falls back to index 0, the "Ask" entry, which is also what
		// refreshSettingsUi shows for unknown values.
		String[] listValues = new String[]{"Ask", "BestQuality", "BestResolution"};
		String[] items = new String[]{LocaleManager.getString(this, 622), LocaleManager.getString(this, 623), LocaleManager.getString(this, 624)};
		String samplingMode = AppSettings.getSamplingMode();
		int index = 0;
		for (int i=0; i<listValues.length; i++) {
			if (listValues[i].equals(samplingMode)) {
				index = i;
				break;
			}
		}
		pb.setItems(items);
		pb.setSelectedItem(index);
		final String[] finalListValues = listValues;
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				// The stored value is the mode string at the chosen index, never the localized
				// label, so stored values do not depend on the UI language.
				String value = finalListValues[which];
				AppSettings.setSamplingMode(value);
				refreshSettingsUi();
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	private void showImagePickerDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 625), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		// Stored values 0, 1 and 2 match the three labels in order. A stored value outside them
		// selects index 0, just as refreshSettingsUi falls back to the first label.
		int[] listValues = new int[]{0, 1, 2};
		String[] items = new String[]{LocaleManager.getString(this, 626), LocaleManager.getString(this, 627), LocaleManager.getString(this, 171)};
		int selected = AppSettings.getImagePicker();
		int index = 0;
		for (int i=0; i<listValues.length; i++) {
			if (selected == listValues[i]) {
				index = i;
			}
		}
		pb.setItems(items);
		pb.setSelectedItem(index);
		final int[] finalListValues = listValues;
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				int value = finalListValues[which];
				AppSettings.setImagePicker(value);
				refreshSettingsUi();
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	/**
	 * Plain notice with a single button 0 that only closes it; showUndoDialog shows it after undo
	 * is turned on from the off state.
	 */
	private void showUndoWarning() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(null, LocaleManager.getString(this, 634));
		pb.setButtonText(0, LocaleManager.getString(this, 43));
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	public void showUndoDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 72), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		final String[] items1 = new String[]{
			LocaleManager.getString(this, 75),
			LocaleManager.getString(this, 630),
			LocaleManager.getString(this, 632),
		};
		String[] items2 = new String[]{
			LocaleManager.getString(this, 75),
			LocaleManager.getString(this, 631),
			LocaleManager.getString(this, 633),
		};
		// The values array maps list positions to stored settings; an unknown stored value leaves
		// index 0, the off entry, preselected.
		final int[] values = new int[]{0, 1, 2};
		int value = AppSettings.getUndoEnabled();
		int index = 0;
		for (int i=0; i<values.length; i++) {
			if (values[i] == value) {
				index = i;
				break;
			}
		}
		pb.setItems(items2);
		pb.setSelectedItem(index);
		final int oldIndex = index;
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				AppSettings.setUndoEnabled(values[which]);
				refreshSettingsUi();
				// The notice appears only when moving from the off entry to either on entry.
				// Switching between the two on entries, or turning undo off, shows nothing more.
				if (oldIndex == 0 && which > 0) {
					showUndoWarning();
				}
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	public void showRecentCountDialog() {
		PopupBuilder pb = new PopupBuilder(this);
		pb.setTitleAndMessage(LocaleManager.getString(this, 635), null);
		pb.setButtonText(2, LocaleManager.getString(this, 46));
		int count = AppSettings.getRecentMax();
		// Offers 21 entries labeled "0" through "20". The stored count is used directly as the
		// list index, and the chosen index is stored directly as the new count.
		String[] items = new String[21];
		for (int i=0; i<items.length; i++) {
			items[i] = "" + i;
		}
		pb.setItems(items);
		pb.setSelectedItem(count);
		pb.setItemListener(new PopupBuilder.ItemSelectListener() {
			@Override
			public void onItemSelected(PopupBuilder dialog, int which) {
				dialog.dismiss();
				AppSettings.setRecentMax(which);
				refreshSettingsUi();
			}
		});
		pb.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		pb.show();
	}
	/**
	 * Pushes every stored value into its widget. The updatingUi flag is raised at the start and
	 * cleared at the end, so the setChecked calls below do not trigger the switch listeners' save
	 * logic. Dialog handlers call this after saving, and onResume and reloadSettings call it too.
	 */
	private void refreshSettingsUi() {
		updatingUi = true;
		this.themeButton.setText(LocaleManager.getString(this, AppSettings.getTheme().equals("light") ? 615 : 614));
		this.localeButton.setText(getLocaleName());
		this.showStatusBarSwitch.setChecked(AppSettings.isStatusBarShown());
		// Only a stored value of exactly 100 shows the switch on, matching the 100 / -1 pair the
		// brightness listener writes.
		this.brightnessSwitch.setChecked(AppSettings.getBrightness() == 100);
		this.hwAccelerationButton.setText(LocaleManager.getString(this, AppSettings.isHardwareAccelerated(DeviceInfo.getMemoryClassMb(this)) ? 74 : 75));
		int magnifierSize = AppSettings.getMagnifierSize();
		if (magnifierSize == 0) {
			this.magnifierSizeButton.setText(LocaleManager.getString(this, 75));
		} else {
			this.magnifierSizeButton.setText(magnifierSize + " x " + magnifierSize);
		}
		int folderIndex = AppSettings.getGalleryFolderIndex();
		String folder = AppSettings.getGalleryFolder();
		// Same normalization as the location dialogs: a stored index 0 is shown as the camera
		// directory.
		if (folderIndex == 0) {
			folder = FileUtils.getCameraDirPath();
			folderIndex = 1;
		}
		// On API 21 and above there is no system-location mode, so a stored index 2 is shown as a
		// custom folder with an empty path. Only older versions reach the system label below.
		if (Build.VERSION.SDK_INT >= 21 && folderIndex == 2) {
			folder = "";
			folderIndex = 1;
		}
		if (folderIndex == 2) {
			this.saveGalleryLocationText.setText(LocaleManager.getString(this, 344));
			// In system-location mode the filename line is blanked, though the stored gallery
			// filename itself is left as is.
			this.saveGalleryFilenameText.setText("");
		} else {
			// Goes through resolveTreeDocumentId like the Lollipop dialog, so tree references
			// appear in readable form on the main screen too.
			this.saveGalleryLocationText.setText(StorageHelper.resolveTreeDocumentId(this, folder));
			this.saveGalleryFilenameText.setText(AppSettings.getGalleryFilename());
		}
		this.saveAsFilenameText.setText(AppSettings.getExternalFilename());
		this.saveCameraFilenameText.setText(AppSettings.getCameraFilename());
		this.saveNewFilenameText.setText(AppSettings.getNewFilename());
		this.backgroundColorView.setColor(AppSettings.getDefaultBackgroundColor());
		this.fileBrowserShowHiddenSwitch.setChecked(FileBrowserActivity.isShowHiddenFiles());
		String samplingMode = AppSettings.getSamplingMode();
		String samplingModeTitle;
		// Anything other than the two explicit modes, including "Ask" and unknown strings, is
		// shown with the ask label.
		if (samplingMode.equals("BestQuality")) {
			samplingModeTitle = LocaleManager.getString(this, 623);
		} else if (samplingMode.equals("BestResolution")) {
			samplingModeTitle = LocaleManager.getString(this, 624);
		} else {
			samplingModeTitle = LocaleManager.getString(this, 622);
		}
		this.samplingModeButton.setText(samplingModeTitle);
		int pickerMode = AppSettings.getImagePicker();
		String pickerModeTitle;
		// Mode 0 and any unknown value share the first label; only 1 and 2 get their own text.
		if (pickerMode == 1) {
			pickerModeTitle = LocaleManager.getString(this, 627);
		} else if (pickerMode == 2) {
			pickerModeTitle = LocaleManager.getString(this, 171);
		} else {
			pickerModeTitle = LocaleManager.getString(this, 626);
		}
		this.imagePickerButton.setText(pickerModeTitle);
		int undoEnabled = AppSettings.getUndoEnabled();
		String undoEnabledTitle;
		// Any undo value other than 1 or 2 is shown with the off label, the same text the off
		// entry uses in showUndoDialog.
		if (undoEnabled == 1) {
			undoEnabledTitle = LocaleManager.getString(this, 630);
		} else if (undoEnabled == 2) {
			undoEnabledTitle = LocaleManager.getString(this, 632);
		} else {
			undoEnabledTitle = LocaleManager.getString(this, 75);
		}
		this.undoButton.setText(undoEnabledTitle);
		this.recentButton.setText("" + AppSettings.getRecentMax());
		// Both switches are refreshed on every version, even when their sections are hidden, so
		// they always reflect the stored value.
		this.kitkatSdWriteSwitch.setChecked(AppSettings.isSdWriteWorkaround());
		this.folderPickerSwitch.setChecked(AppSettings.getFolderPicker() == 1);
		// A purchased item shows a disabled button with the owned text. Otherwise the button is
		// enabled and a new click listener is attached on every refresh, replacing the previous
		// one.
		if (PurchaseManager.isPurchased(this, "no.advertisement")) {
			this.purchaseNoAdButton.setText(LocaleManager.getString(this, 651));
			this.purchaseNoAdButton.setEnabled(false);
		} else {
			this.purchaseNoAdButton.setText(LocaleManager.getString(this, 650));
			this.purchaseNoAdButton.setEnabled(true);
			this.purchaseNoAdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startPurchase("no.advertisement");
				}
			});
		}
		// in debug builds the billing section is shown once unlocked or after a purchase
		if (BuildConfig.DEBUG) {
			// In debug builds the section is visible once developer mode is unlocked, or when the
			// button is disabled, meaning the item is already owned; otherwise it is hidden again.
			boolean showBilling = developerModeEnabled || !purchaseNoAdButton.isEnabled();
			if (this.billingView != null) {
				this.billingView.setVisibility(showBilling ? View.VISIBLE : View.GONE);
			}
		}
		// Fullscreen is applied again from the stored value on every refresh, so it also follows
		// changes made outside the status-bar switch.
		applyFullscreen(AppSettings.isStatusBarShown());
		// Cleared last so any listener fired by the calls above still sees the guard; moving this
		// earlier would let a refresh write values back into the settings.
		updatingUi = false;
	}
}
