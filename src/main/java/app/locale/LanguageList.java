package app.locale;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

/**
 * The languages the app has string arrays for. Only English exists.
 */
public class LanguageList {

	public static class LanguageInfo {
		public final String languageName;
		public final String localeCode;
		public final int stringArrayResId;
		// The translator credit shown in About, with its link; none for English.
		public final String linkText;
		public final String linkUrl;

		public LanguageInfo(String languageName, String localeCode, int stringArrayResId, String linkText, String linkUrl) {
			this.languageName = languageName;
			this.localeCode = localeCode;
			this.stringArrayResId = stringArrayResId;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}

	private static final LanguageInfo ENGLISH = new LanguageInfo("English", "en", R.array.lang_en, null, null);

	public static ArrayList<LanguageInfo> getLanguages() {
		// A new list on each call, so callers may change it.
		ArrayList<LanguageInfo> list = new ArrayList<LanguageInfo>();
		list.add(ENGLISH);
		return list;
	}

	/**
	 * The language with this code ("en" or "en_US" style), or null.
	 */
	public static LanguageInfo find(String localeCode) {
		if (localeCode == null) return null;
		for (LanguageInfo info : getLanguages()) {
			// The whole code must match, ignoring case: "EN" finds English, but "en_US" does not.
			if (info.localeCode.equalsIgnoreCase(localeCode)) return info;
		}
		return null;
	}

	public static String getLanguageName(String localeCode) {
		LanguageInfo info = find(localeCode);
		return info != null ? info.languageName : null;
	}

	/**
	 * An unlisted code gets the English array, so lookups keep working.
	 */
	public static int getStringArrayResId(String localeCode) {
		LanguageInfo info = find(localeCode);
		// Any code not found, null included, falls back to English.
		return (info != null ? info : ENGLISH).stringArrayResId;
	}
}
