/*
 * Tracks the app's chosen UI language and serves its localized text, alongside small resource
 * helpers for sizes, theme attributes, colors and drawables. init loads the common, English and
 * current-language string arrays and restores a saved tag from the private file locale.config.
 * saveLocale rewrites or deletes that file and updates the same static state. getString2 resolves
 * numeric ids against those arrays, after first checking an override cache filled from
 * strings.ini. All state is static, and init must run before applyLocale or getString2, since both
 * rely on fields it sets.
 */
package app.locale;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

import lib.io.LIoUtil;
import lib.log.Logger;
import lib.storage.FileUtils;

public class LocaleManager {
	/**
	 * Code whose string array is loaded in localizedStrings; applyLocale reloads only when it is
	 * handed a different code.
	 */
	private static String localeCode;
	/**
	 * Display name for localeCode, returned for id 1; it stays null until applyLocale switches to
	 * another code.
	 */
	private static String langName;

	/**
	 * Locale parsed from the saved tag; null means the system configuration decides.
	 */
	private static Locale currentLocale;
	/**
	 * The saved tag as written, such as "pt_BR" or "de".
	 */
	private static String localeTag;

	public static void init(Context context) {
		currentLocale = null;
		localeTag = null;

		// Starts at "en" to match localizedStrings, which init points at the English array, so a
		// later applyLocale with "en" reloads nothing.
		localeCode = "en";

		try {
			// A failed load leaves an empty array, so lookups into it throw and getString2 catches
			// that and returns "".
			commonStrings = loadStringArray(context, R.array.lang_common);
		} catch (Exception e) {
			commonStrings = new String[0];
		}

		try {
			englishStrings = loadStringArray(context, R.array.lang_en);
		} catch (Exception e) {
			englishStrings = new String[0];
		}
		localizedStrings = englishStrings;
		langName = null;

		InputStream in = null;
		try {
			if(context.getFileStreamPath("locale.config").exists()) {
				in = context.openFileInput("locale.config");
				// The tag is taken from a single read of at most 1024 bytes.
				byte[] tmpArr = new byte[1024];
				int dataSize = in.read(tmpArr, 0, 1024);

				if(dataSize > 0) {
					String retval = new String(tmpArr, 0, dataSize, "UTF-8").trim();
					// A saved "iw" is rewritten to "he" before it is stored or parsed.
					if(retval.equals("iw")) {
						retval = "he";
					}

					localeTag = retval;
					// "pt_BR" splits into Locale("pt", "BR"), while "de" gives Locale("de"); parts
					// after the second are ignored.
					String[] codes = retval.split("_");
					if(codes.length >= 2) {
						currentLocale = new Locale(codes[0], codes[1]);
					} else {
						currentLocale = new Locale(codes[0]);
					}

					// The full tag is passed, so the string array is chosen by "pt_BR" rather than
					// "pt".
					applyLocale(context, localeTag);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A saved choice wins; otherwise the first locale of the current resource configuration is
	 * used.
	 */
	public static Locale getLocale(Context context) {
		if(currentLocale != null) {
			return currentLocale;
		}
		return getConfigLocale(context.getResources().getConfiguration());
	}

	public static String getLocaleTag() {
		return localeTag;
	}

	public static boolean isRtlLocale(Locale locale) {
		if(locale != null) {
			String language = locale.getLanguage();
			if(language != null) {
				// Both "he" and "iw" count, so either form of the Hebrew code is treated as
				// right-to-left.
				if(language.equals("ar") || language.equals("fa") || language.equals("he") || language.equals("iw")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isRtl(Context context) {
		return isRtlLocale(getLocale(context));
	}

	/**
	 * R.string.lang is resolved by the resource system for the device configuration; "en" is the
	 * fallback when it cannot be read.
	 */
	public static String getLangString(Context context) {
		String retval = "en";
		try {
			retval = context.getResources().getString(R.string.lang);
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * A non-blank tag is written, parsed and applied; a null or blank tag deletes locale.config
	 * and returns to the system language. The parameter shadows the field, which is why the field
	 * is qualified. Returns false only if deletion fails or an exception occurs.
	 */
	public static boolean saveLocale(Context context, String localeTag) {
		Context appContext = context.getApplicationContext();
		OutputStream fout = null;
		try {
			if(localeTag != null && localeTag.trim().length() > 0) {
				localeTag = localeTag.trim();
				// MODE_PRIVATE opens the file for overwriting, so the new tag replaces the
				// previous one entirely.
				fout = appContext.openFileOutput("locale.config", Context.MODE_PRIVATE);

				byte[] value = localeTag.getBytes("UTF-8");
				fout.write(value, 0, value.length);

				LocaleManager.localeTag = localeTag;

				String[] codes = localeTag.split("_");
				if(codes.length >= 2) {
					currentLocale = new Locale(codes[0], codes[1]);
				} else {
					currentLocale = new Locale(codes[0]);
				}

				applyLocale(appContext, LocaleManager.localeTag);
			} else {
				if(appContext.getFileStreamPath("locale.config").exists()) {
					boolean retval = appContext.deleteFile("locale.config");
					if(!retval) {
						return false;
					}
				}
				// Cleared before ensureLocale, which only acts while currentLocale is null.
				currentLocale = null;
				LocaleManager.localeTag = null;

				ensureLocale(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * With no saved choice, loads the string table for whatever language the resource system
	 * picked for R.string.lang.
	 */
	public static void ensureLocale(Context context) {
		if(currentLocale == null) {
			applyLocale(context.getApplicationContext(), getLangString(context));
		}
	}

	public static String getEnglishName() {
		return LanguageList.getLanguageName("en");
	}

	/**
	 * Does nothing when the code is unchanged, so repeated calls cost no reload; it never touches
	 * currentLocale or localeTag.
	 */
	private static void applyLocale(Context context, String localeCode) {
		if(!LocaleManager.localeCode.equals(localeCode)) {
			Logger.debug(LocaleManager.class, "Locale changed: from " + LocaleManager.localeCode + " to " + localeCode);

			LocaleManager.localeCode = localeCode;
			// LanguageList maps the code to the resource id of its string array.
			LocaleManager.localizedStrings = loadStringArray(context, LanguageList.getStringArrayResId(LocaleManager.localeCode));
			LocaleManager.langName = LanguageList.getLanguageName(LocaleManager.localeCode);
		}
	}

	private static String[] loadStringArray(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}

	private static String[] commonStrings;
	private static String[] englishStrings;
	private static String[] localizedStrings;

	/**
	 * Override cache first, then id ranges: below 1 gives "", 1 to 16 read commonStrings[id - 1],
	 * 17 to 662 read localizedStrings[id - 17], and anything higher gives "". For example id 20
	 * reads index 3 of the localized array. Any exception, such as an array shorter than the id
	 * implies, also yields "".
	 */
	public static String getString2(Context context, int resId) {
		try {
			String retval = stringCache.get(resId);
			if(retval == null) {
				if(resId < 1) {
					retval = "";
				} else if(resId < 17) {
					// id 1 is the language name of the current locale
					if(resId == 1 && langName != null) {
						retval = langName;
					} else {
						retval = commonStrings[resId - 1];
					}
				} else if(resId < 663) {
					int index = (resId - 17);
					retval = localizedStrings[index];
					// An empty translation counts as untranslated and falls back to the English
					// entry at the same index.
					if(retval.length() <= 0) {
						retval = englishStrings[index];
					}
				} else {
					retval = "";
				}
			}
			return retval;
		} catch (Exception ex) {
		    ex.printStackTrace();
		}

		return "";
	}

	public static String getString(Context context, int resId) {
		return getString2(context, resId);
	}

	/**
	 * id[i] is paired with resId[i]; on a length mismatch only an error is logged and no view is
	 * changed. Missing views and views that are not TextViews are skipped.
	 */
	public static void setViewStrings(Context context, View parentLayout, int[] id, int[] resId) {
		if(id.length != resId.length) {
			Logger.error(LocaleManager.class, "setViewStrings: id.length != resId.length");
		} else {
			for(int i = 0; i < id.length; ++i) {
				View itemView = parentLayout.findViewById(id[i]);
				if(itemView != null && itemView instanceof TextView) {
					TextView textView = (TextView)itemView;
					String text = getString2(context, resId[i]);
					textView.setText(text);
				}
			}
		}
	}

	public static boolean isTranslationToolEnabled(Context context) {
		// The tool counts as enabled whenever the marker file exists; its contents are never read.
		return context.getFileStreamPath("translationtool").exists();
	}

	/**
	 * Enabling writes the marker and reloads the cache from the private strings.ini; the reload
	 * result is only logged, and true is returned once the marker is written. Disabling deletes
	 * the marker and clears the cache, returning false only if the delete fails.
	 */
	public static boolean setTranslationToolEnabled(Context context, boolean enable) {
		if(enable) {
			OutputStream out = null;
			try {
				out = context.openFileOutput("translationtool", Context.MODE_PRIVATE);
				out.write("true".getBytes("UTF-8"));

				boolean result = readStringResource(context);
				if(result == true) {
					Logger.debug(LocaleManager.class, "setTranslationToolEnabled: readStringResource: success");
				} else {
					Logger.debug(LocaleManager.class, "setTranslationToolEnabled: readStringResource: failure");
				}
				Logger.debug(LocaleManager.class, "setTranslationToolEnabled: " + enable);

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if(context.getFileStreamPath("translationtool").exists()) {
				if(context.deleteFile("translationtool")) {
					stringCache.clear();
					Logger.debug(LocaleManager.class, "setTranslationToolEnabled: " + enable);

					return true;
				}
			} else {
				stringCache.clear();
				Logger.debug(LocaleManager.class, "setTranslationToolEnabled: " + enable);

				return true;
			}
		}
		Logger.debug(LocaleManager.class, "setTranslationToolEnabled: failure");

		return false;
	}

	/**
	 * Maps string ids to override text; readStringResource replaces it as a whole, so a partly
	 * read file never reaches getString2.
	 */
	private static SparseArray<String> stringCache = new SparseArray<String>();

	public static boolean hasStrings() {
		return (stringCache.size() > 0);
	}

	/**
	 * Copies the public strings.ini into private storage in 1024-byte chunks and returns false on
	 * any failure, which can leave a partly written private copy.
	 */
	private static boolean copyStringsFile(Context context) {
		OutputStream out = null;
		InputStream in = null;

		String sourcePath = FileUtils.getPublicPath("strings.ini", false);
		boolean retval = false;
		try {
			in = new FileInputStream(new File(sourcePath));
			out = context.openFileOutput("strings.ini", Context.MODE_PRIVATE);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len);
			}
			retval = true;
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retval;
	}

	/**
	 * Parsing runs only after a successful copy, so a failed copy leaves the cache as it was.
	 */
	public static boolean loadStringResource(Context context) {
		boolean retval = false;
		if (copyStringsFile(context)) {
			if (readStringResource(context)) {
				Logger.debug(LocaleManager.class, "loadStringResource: success");
				retval = true;
			}
		}
		if (retval == false) {
			Logger.debug(LocaleManager.class, "loadStringResource: failure");
		}
		return retval;
	}

	public static boolean unloadStringResource(Context context) {
		// A missing private file counts as already unloaded and still clears the cache.
		if (!context.getFileStreamPath("strings.ini").exists()) {
			stringCache.clear();
			Logger.debug(LocaleManager.class, "unloadStringResource: success");
			return true;
		} else if(context.deleteFile("strings.ini")) {
			stringCache.clear();
			Logger.debug(LocaleManager.class, "unloadStringResource: success");
			return true;
		}
		Logger.debug(LocaleManager.class, "unloadStringResource: failure");
		return false;
	}

	/**
	 * Lines are trimmed; lines starting with "#" and lines whose "=" is missing or first are
	 * skipped. The two characters backslash and n in a value become a newline. Keys unknown to
	 * StringKeys are dropped, and a repeated key keeps its last value.
	 */
	public static boolean readStringResource(Context context) {
		FileInputStream fin = null;
		BufferedReader br = null;
		// Built in a local array and swapped in only after the whole file is read, so a file that
		// cannot be opened leaves the old cache in place.
		SparseArray<String> arr = new SparseArray<String>();
		try {
			fin = context.openFileInput("strings.ini");
			br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			while (true) {
				String line;
				// a read error ends the file like its end does
				try {
					line = br.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
				}
				if (line == null) {
					break;
				}
			    line = line.trim();
				if(line.startsWith("#")) {
					// Comment
					continue;
				}

				int splitPos = line.indexOf("=");
				if(splitPos <= 0) {
					// Error
					continue;
				}

				// For "title = Hello" the key is "title" and the value "Hello"; only the first "="
				// splits, so values may contain "=".
				String key = line.substring(0, splitPos).trim();
				String value = line.substring(splitPos + 1).trim();
				value = value.replace("\\n", "\n");

				int id = StringKeys.getId(key);
				if(id >= 0) {
					arr.put(id, value);
				}
			}

			stringCache = arr;
			Logger.debug(LocaleManager.class, "readStringResource: success " + stringCache.size());
			return true;
		} catch (Exception ex) {
			Logger.debug(LocaleManager.class, "readStringResource: failure: " + ex);
		} finally {
			if(fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Writes every known key with its current effective text, including overrides and English
	 * fallbacks, as key=value lines with CRLF endings. Newlines are escaped the way
	 * readStringResource reverses them, so the file can be loaded back.
	 */
	public static boolean exportStringResource(Context context) {
		String strVersion = "2.3(2017011800)";

		String exportPath = FileUtils.getPublicPath("strings.export.ini", true);

		try {
			// Any previous export is removed first; a failure to delete is only printed.
			LIoUtil.delete(exportPath);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		boolean retval = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(exportPath);

			// A UTF-8 byte order mark opens the file.
			byte[] bom = {(byte)0xEF,(byte)0xBB,(byte)0xBF};
			out.write(bom);

			// Header
			String str =
					"# Do not remove this line.\r\n" +
							"# Do not modify formating characters. ( ex: {#...#} )\r\n" +
							"# Version: " + strVersion + "\r\n";
			out.write(str.getBytes("UTF-8"));

			String[] keys = StringKeys.getKeys();
			int[] ids = StringKeys.getIds();
			// keys and ids are parallel arrays: keys[i] names the string with id ids[i].
			for(int i = 0; i < keys.length; ++i) {
				String key = keys[i];
				String resId = getString2(context, ids[i]);
				
				if(resId != null) {
					resId = resId.replace("\n", "\\n");
				}
				
				str = key + "=" + resId + "\r\n";
				out.write(str.getBytes("UTF-8"));
			}

			Logger.debug(LocaleManager.class, "exportStringResource: success");
			retval = true;
		} catch(Exception ex) {
			ex.printStackTrace();
			Logger.debug(LocaleManager.class, "exportStringResource: failure");
		} finally {
			if(out != null) {
				try {
					// Flushed to disk before closing, so the media scan below sees the finished
					// file.
					out.getFD().sync();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(retval) {
			FileUtils.scanMediaFile(context, exportPath, null);
		}

		return retval;
	}

	/**
	 * Before API 24 the single configuration locale is returned; from 24 the first in the list, or
	 * Locale.US when the list is empty.
	 */
	public static Locale getConfigLocale(Configuration config) {
		if (android.os.Build.VERSION.SDK_INT < 24) {
			return config.locale;
		} else {
			LocaleList ll = config.getLocales();
			if (ll.size() >= 1) {
				return ll.get(0);
			}
			return Locale.US;
		}
	}

	/**
	 * From API 24 all configured locales are joined with commas, for example "en_US,de_DE".
	 */
	public static String getLocaleString(Configuration config) {
		if (android.os.Build.VERSION.SDK_INT < 24) {
			return config.locale.toString();
		} else {
			LocaleList ll = config.getLocales();
			StringBuilder sb = new StringBuilder();
			for (int i = 0, size = ll.size(); i < size; ++i) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(ll.get(i).toString());
			}
			return sb.toString();
		}
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String value) {
		if (android.os.Build.VERSION.SDK_INT < 24) {
			// Before API 24 the one-argument form is used; from 24 the legacy mode flag is passed.
			return Html.fromHtml(value);
		}
		return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getDimensionPx(Context context, int resId) {
		return (context.getResources().getDimensionPixelSize(resId));
	}

	public static int dpToPx(Context context, int dp) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at
		// density 2.625 gives 26.25 + 0.5, which becomes 26.
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pxToDp(Context context, int px) {
		// 100 px at density 2.625 gives 38.1 + 0.5, which becomes 38.
		return (int)(px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float getScaledFloat(Context context, final float dp) {
		return (dp * context.getResources().getDisplayMetrics().density);
	}

	public static int spToPx(Context context, final int sp) {
		// scaledDensity includes the user's font scale, so the result follows text-size settings.
		return (int)(sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * Reads the theme's myIsLightTheme attribute and returns false when it is absent or reading
	 * throws.
	 */
	public static boolean isLightTheme(Context context) {
		boolean retval = false;
		try {
			int[] attrs = {
					R.attr.myIsLightTheme
			};

			TypedArray a = context.getTheme().obtainStyledAttributes(attrs);

			retval = a.getBoolean(0, false);
			a.recycle();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Returns 0 when the attribute is missing, is not a resource reference, or reading throws.
	 */
	public static int getThemeResourceId(Context context, int attrId) {
		int retval = 0;
		try {
			int[] attrs = {
					attrId
			};

			TypedArray a = context.getTheme().obtainStyledAttributes(attrs);

			retval = a.getResourceId(0,0);
			a.recycle();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return retval;
	}

	public static int getColor(Context context, int resId) {
		// Resource id 0, which getThemeResourceId returns on failure, yields opaque red instead of
		// a lookup.
		if(resId == 0) {
			return 0xFFFF0000;
		}
		return ContextCompat.getColor(context, resId);
	}

	public static int getThemeColor(Context context, int attrId) {
		return getColor(context, getThemeResourceId(context, attrId));
	}

	public static ColorStateList getColorStateList(Context context, int resId) {
		// Id 0 yields a single-color list of opaque red, mirroring getColor.
		if(resId == 0) {
			return ColorStateList.valueOf(0xFFFF0000);
		}
		return AppCompatResources.getColorStateList(context, resId);
	}

	public static ColorStateList getThemeColorStateList(Context context, int attrId) {
		return getColorStateList(context, getThemeResourceId(context, attrId));
	}

	/**
	 * Returns null for id 0 or when loading throws, so callers must handle null.
	 */
	public static Drawable getDrawable(Context context, int resId) {
		Drawable retval = null;
		if(resId != 0) {
			try {
				retval = AppCompatResources.getDrawable(context, resId);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	/**
	 * mutate gives the wrapped drawable its own state, so the tint does not change other drawables
	 * loaded from the same resource. Without a color the untinted drawable is returned.
	 */
	public static Drawable getTintedDrawable(Context context, int resId, ColorStateList color) {
		Drawable src = LocaleManager.getDrawable(context, resId);
		if(src != null && color != null) {
			Drawable dst = DrawableCompat.wrap(src);
			DrawableCompat.setTintList(dst.mutate(), color);

			src = dst;
		}
		return src;
	}

	public static Drawable tintDrawable(Drawable src, ColorStateList color) {
		if(src != null && color != null) {
			Drawable dst = DrawableCompat.wrap(src);
			DrawableCompat.setTintList(dst.mutate(), color);

			src = dst;
		}
		return src;
	}

	// context has attr
	public static ColorStateList getIconTintColor(Context context) {
		return getThemeColorStateList(context, R.attr.myIconTintColor);
	}

	/**
	 * Same wrap and mutate as getTintedDrawable, tinted with the theme's icon tint list.
	 */
	public static Drawable getTintedIcon(Context context, int resId) {
		Drawable src = LocaleManager.getDrawable(context, resId);
		if(src != null) {
			Drawable dst = DrawableCompat.wrap(src);
			DrawableCompat.setTintList(dst.mutate(), getIconTintColor(context));

			src = dst;
		}
		return src;
	}

	// context has attr
	public static ColorStateList getActionIconTintColor(Context context) {
		return getThemeColorStateList(context, R.attr.myActionIconTintColor);
	}

	/**
	 * Tinted with the theme's action icon tint list instead of the plain icon tint.
	 */
	public static Drawable getTintedActionIcon(Context context, int resId) {
		Drawable src = LocaleManager.getDrawable(context, resId);
		if(src != null) {
			Drawable dst = DrawableCompat.wrap(src);
			DrawableCompat.setTintList(dst.mutate(), getActionIconTintColor(context));

			src = dst;
		}
		return src;
	}

	public static Drawable getAssetDrawable(Context context, String fileName) {
		// Builds a new PatternDrawable for the given asset file name on each call.
		return new PatternDrawable(context, fileName);
	}

	public static int getDensityBucket(Context context) {
		// Density below 2 gives 1, below 4 gives 2, otherwise 3; for example 2.625 gives 2.
		final float density = context.getResources().getDisplayMetrics().density;
		int bucket;
		if(density < 2) {
			bucket = 1;
		} else if(density < 4) {
			bucket = 2;
		} else {
			bucket = 3;
		}
		return bucket;
	}

	public static int getDensityBucketAlt(Context context) {
		// Same thresholds as getDensityBucket, but the buckets are numbered 3, 4 and 5.
		final float density = context.getResources().getDisplayMetrics().density;
		int bucket;
		if(density < 2) {
			bucket = 3;
		} else if(density < 4) {
			bucket = 4;
		} else {
			bucket = 5;
		}
		return bucket;
	}
}
