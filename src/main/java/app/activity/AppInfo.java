/*
 * Sends the user to the app's store listing, or shares a link to it, using fixed store URLs.
 * openMarketPage tries the market: scheme first. If no activity handles that, it falls back to the
 * web URL, and it shows an alert if neither can be opened; rateApp simply delegates to it.
 * shareApp fills two localized templates with the app name and web URL and hands them to a
 * plain-text send intent, with the same alert on failure.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import lib.util.text.MessageBuilder;
import app.locale.LocaleManager;

public class AppInfo {
	/**
	 * Depends only on the two literal URLs below; isStoreAvailable returns this same result.
	 */
	public static boolean hasMarketUrl() {
		return ! "market://details?id=com.example.photoeditor".isEmpty()
				|| ! "https://play.google.com/store/apps/details?id=com.example.photoeditor".isEmpty();
	}

	public static void openMarketPage(BaseActivity v) {
		Uri uri = Uri.parse("market://details?id=com.example.photoeditor");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// This flag drops the opened activity from this task when the task is reset, so returning
		// to the app does not land on the store page.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			v.startActivity(it);
		} catch (ActivityNotFoundException anfe) {
			// Reached only when no installed app handles the market: scheme; the https form of the
			// same listing can open in a browser.
			uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoeditor");
			it = new Intent(Intent.ACTION_VIEW, uri);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				v.startActivity(it);
			} catch (ActivityNotFoundException anfe2) {
				v.showAlertResId(21, null, null);
			}
		}
	}

	public static boolean isStoreAvailable() {
		return AppInfo.hasMarketUrl();
	}

	public static void rateApp(BaseActivity v) {
		openMarketPage(v);
	}

	public static void doNothing(BaseActivity v) {
	}

	public static void shareApp(BaseActivity v) {
		Intent it = new Intent(Intent.ACTION_SEND);
		// subject
		MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(v, 304));
		mb.set("app_name", LocaleManager.getString2(v, 1));
		String s = mb.render();
		it.putExtra(Intent.EXTRA_SUBJECT, s);
		// text
		mb = new MessageBuilder(LocaleManager.getString2(v, 305));
		mb.set("app_name", LocaleManager.getString2(v, 1));
		mb.set("url", "https://play.google.com/store/apps/details?id=com.example.photoeditor");
		s = mb.render();
		s += '\n';
		it.putExtra(Intent.EXTRA_TEXT, s);
		// type
		it.setType("text/plain");
		// launch
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			v.startActivity(it);
		} catch (ActivityNotFoundException anfe) {
			v.showAlertResId(21, null, null);
		}
	}

	public static void setIgnored(boolean b) {
	}

	private static int marketCode = -1;
	private static int webCode = -1;

	public static boolean hasWebUrl() {
		return ! "https://play.google.com/store/apps/details?id=com.example.photoeditor".isEmpty();
	}
}
