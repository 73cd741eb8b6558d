/*
 * Builds a screen that shows one of two bodies, chosen by the launching intent's action: a
 * changelog loaded from a bundled HTML asset into a WebView, or a list of translator credits in a
 * RecyclerView grid with a request line and an email button. onCreate inflates the root layout,
 * sets the title, builds the body and appends an ad banner whose lifecycle is driven from
 * onResume, onPause and onDestroy. The mode field records which body was built, and hide reads it
 * to set the grid's column count, both while building and whenever logScreenMetrics runs. Links in
 * either body open through intents, with an alert when no app can handle them.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.AdBannerView;
import app.locale.LanguageList;
import app.locale.LanguageList.LanguageInfo;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.storage.ScreenUtils;
import lib.ui.widget.WidgetUtils;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends BaseActivity {

	@Override
	protected boolean requiresStoragePermission() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ルートレイアウト
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layoutRoot = (LinearLayout) inflater.inflate(R.layout.base_layout, null);
		setContentView(layoutRoot);

		// ヘッダー
		View viewMain = null;
		// Only the action "translators" selects the credits body; any other action, including
		// none, gives the changelog. mode must be set before show runs, because show ends by
		// calling hide, which reads mode.
		if ("translators".equals(getIntent().getAction())) {
			mode = "translators";
			setTitleText(LocaleManager.getString2(this, 645));
			viewMain = show();

		} else {
			mode = "changelog";
			setTitleText(LocaleManager.getString2(this, 644));
			viewMain = isApiLevel17();
		}
		// Zero height with weight 1 makes the body take all vertical space left over by the
		// wrap-content ad banner added below it.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		layoutRoot.addView(viewMain, lParams);

		// 広告
		adView = new AdBannerView(this, 1);
		LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutRoot.addView(adView, lpView);
	}
	private AdBannerView adView;

	// ////////////////////////////////////////////////////// Events

	@Override
	protected void onResume() {
		super.onResume();
		applyFullscreen(AppSettings.isStatusBarShown());
		adView.updateAdState();
	}

	@Override
	protected void onPause() {
		adView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adView.release();
		super.onDestroy();
	}

	// ////////////////////////////////////////////////////// Menu

	/**
	 * ナビゲーションメニュー項目を返します。
	 */
	@Override
	public List<ItemInfo> getMenuItems() {
		return NavMenu.buildMenuItems(this);
	}

	/**
	 * カスタムメニュー項目がクリックされたときに呼ばれます。
	 * @return 処理したらtrue
	 */
	@Override
	public boolean handleCustomMenuItem(int itemId) {
		return NavMenu.handleMenuItem(this, itemId);
	}

	/**
	 * Counts presses on the translation request text over the activity's life; it is never reset.
	 */
	private int tapCount = 0;

	// 5回タップされたら隠し処理を実行
	private void applyOrientationLock() {
		tapCount++;
		// An equality test rather than a threshold, so the hidden license check fires once, on the
		// fifth press, and later presses do not repeat it.
		if (5 == tapCount) {
			NavMenu.checkLicense(this);
		}
	}

	// ////////////////////////////////////////////////////// 更新履歴

	private String mode;

	private View isApiLevel17() {
		// Views created with this wrapper take their styling from the light theme, whatever theme
		// the activity itself uses.
		Context context = new ContextThemeWrapper(this, R.style.LTheme_Light);
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(LocaleManager.getColor(context,
				R.color.window_background_light));
		layout.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(context);
		// Below KitKat the font size is set explicitly from the base text size dimension; newer
		// platforms keep the WebView default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setDefaultFontSize(LocaleManager.getDimensionPx(this, R.dimen.base_text_size));
		}
		// Both overloads route to openUrl, covering older platforms that call the String form and
		// newer ones that pass a WebResourceRequest. Returning true means the WebView never
		// navigates itself: every link is handed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openUrl(Uri.parse(url));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return openUrl(request.getUrl());
			}

			private boolean openUrl(Uri uri) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					showAlertResId(21, (String) null, (CodedException) null);
				}
				return true;
			}
		});
		webView.setScrollbarFadingEnabled(false);

		// The English changelog asset is loaded regardless of the current locale.
		webView.loadUrl("file:///android_asset/changelog.en.html");

		layout.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		return layout;
	}

	// ////////////////////////////////////////////////////// 翻訳者

	private static class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

		/**
		 * Filtered and rotated language entries; selectedIndex is a position in this list, or -1
		 * when no entry matches the current locale.
		 */
		private final ArrayList<LanguageInfo> languages;
		private final int selectedIndex;
		private final int padding;
		private final ColorStateList textColor;
		private final LinearLayout.LayoutParams lpLanguage;
		private final View.OnClickListener linkClickListener;

		public LanguageAdapter(Context context, int padding) {
			// The locale string is lowercased and split at underscores, so "pt_BR" gives lang "pt"
			// and coun "br", while "fr" gives lang "fr" and an empty coun. Parts after the second
			// are ignored.
			String[] strLocales = LocaleManager.getLocale(context).toString().toLowerCase(Locale.US).split("_");
			String lang, coun;
			if (strLocales.length >= 2) {
				lang = strLocales[0];
				coun = strLocales[1];
			} else {
				lang = strLocales[0];
				coun = "";
			}
			// 旧言語コードを新しいコードに変換
			if (lang.equals("iw")) { lang = "he"; }
			if (lang.equals("in")) { lang = "id"; }
			// The key is rebuilt from the normalized parts, so a device locale "iw_IL" is matched
			// as "he_il".
			String locale = lang;
			if (coun.length() > 0) {
				locale += "_" + coun;
			}

			// ランダムな位置から開始
			List<LanguageInfo> list = new ArrayList<LanguageInfo>();
			list.addAll(LanguageList.getLanguages());
			// Rotation by a random offset in [0, size) starts the list at a random language but
			// keeps the circular order. An empty list rotates by 0.
			Collections.rotate(list, (int)(Math.random() * list.size()));

			languages = new ArrayList<LanguageInfo>();
			int idLocale = -1, idLang = -1;
			// English and Korean are skipped, so the recorded indices refer to positions in the
			// filtered list. If several entries match, the last one wins.
			for (LanguageInfo info : list) {
				final String lowerLocale = info.localeCode.toLowerCase(Locale.US);
				if (lowerLocale.equals("en")) { continue; } // 英語は除外
				if (lowerLocale.equals("ko")) { continue; } // 韓国語は除外
				if (lowerLocale.equals(locale)) { idLocale = languages.size(); }
				if (lowerLocale.equals(lang)) { idLang = languages.size(); }
				languages.add(info);
			}
			// An exact language-and-country match is preferred, then a language-only match. For a
			// device locale "pt_br" with entries "pt" and "pt_BR", the "pt_BR" row is selected.
			selectedIndex = (idLocale >= 0) ? idLocale : idLang;

			this.padding = padding;
			this.textColor = LocaleManager.getThemeColorStateList(context, R.attr.myListTextColor);
			this.lpLanguage = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			// One listener is shared by every row, and the URL travels in the view's tag set
			// during binding. The cast in the catch block relies on the adapter being built with
			// an activity, as show does.
			this.linkClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					if ((tag instanceof String)) {
						String url = (String)tag;
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							((BaseActivity)context).showAlertResId(21, (String) null, (CodedException) null);
						}
					}
				}
			};
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		@Override
		public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each row has two equal-weight columns: the name aligned right and the link aligned
			// left, so they meet at the centre.
			Context context = parent.getContext();
			LinearLayout layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER_VERTICAL);

			TextView nameView = new TextView(context);
			nameView.setGravity(Gravity.RIGHT);
			nameView.setPadding(padding, padding, padding, padding);
			nameView.setTextColor(textColor);
			nameView.setSingleLine(true);
			layout.addView(nameView, lpLanguage);

			TextView linkView = new TextView(context);
			linkView.setGravity(Gravity.LEFT);
			linkView.setPadding(padding, padding, padding, padding);
			linkView.setTextColor(textColor);
			linkView.setSingleLine(true);
			layout.addView(linkView, lpLanguage);

			return new LanguageViewHolder(layout, nameView, linkView);
		}

		@Override
		public void onBindViewHolder(LanguageViewHolder holder, int position) {
			// Rows are recycled, so every branch below sets selection, typeface, underline, tag
			// and listener in both directions. Otherwise a reused row would keep the bold text or
			// link of its previous item.
			LanguageInfo info = languages.get(position);

			// 言語名
			holder.nameView.setText(info.languageName);

			// リンク
			holder.linkView.setText(info.linkText);

			// 選択状態
			if (position == selectedIndex) {
				holder.nameView.setSelected(true);
				holder.nameView.setTypeface(null, Typeface.BOLD);
				holder.linkView.setSelected(true);
				holder.linkView.setTypeface(null, Typeface.BOLD);
			} else {
				holder.nameView.setSelected(false);
				holder.nameView.setTypeface(null, Typeface.NORMAL);
				holder.linkView.setSelected(false);
				holder.linkView.setTypeface(null, Typeface.NORMAL);
			}

			// URLのリンク化
			if ((info.linkUrl != null) && (info.linkUrl.length() > 0)) {
				// The underline bit is OR'd in here and masked out in the else branch, leaving the
				// other paint flags untouched.
				holder.linkView.setPaintFlags(holder.linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				holder.linkView.setTag(info.linkUrl);
				holder.linkView.setOnClickListener(linkClickListener);
			} else {
				holder.linkView.setPaintFlags(holder.linkView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				holder.linkView.setTag(null);
				holder.linkView.setOnClickListener(null);
			}
		}

		@Override
		public int getItemCount() {
			return languages.size();
		}

		public static class LanguageViewHolder extends RecyclerView.ViewHolder {
			public TextView nameView;
			public TextView linkView;
			public LanguageViewHolder(LinearLayout layout, TextView nameView, TextView linkView) {
				super(layout);
				this.nameView = nameView;
				this.linkView = linkView;
			}
		}
	}

	private GridLayoutManager layoutManager;

	private View show() {
		// A padding of 4 dp is shared by the rows and the link bar.
		int padding = LocaleManager.dpToPx(this, 4);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.recycler_vertical, null, false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setScrollbarFadingEnabled(false);
		WidgetUtils.setThinScrollBar(recyclerView);

		final LanguageAdapter adapter = new LanguageAdapter(this, padding);

		// The arguments are a span count of 1 and orientation 1, which is vertical, not reversed.
		// hide may change the span count later.
		layoutManager = new GridLayoutManager(this, 1, 1, false) {
			private boolean scrolled = false;
			@Override
			public void onLayoutCompleted(RecyclerView.State state) {
				super.onLayoutCompleted(state);
				// Visible positions are known only once a layout has finished, so the scroll
				// happens on the first completed layout, and the flag stops it from repeating on
				// later layouts.
				if (!scrolled) {
					scrolled = true;
					final int idSelected = adapter.getSelectedIndex();
					if (idSelected >= 0) {
						// 選択中の言語が中央付近に来るようにスクロール
						final int firstVisible = findFirstVisibleItemPosition();
						// With the selected position 20 and positions 0 to 9 visible, half of the
						// 10 visible items is 5, so position 15 goes to the top, leaving 20 near
						// the middle. A negative target, for example selected 3 giving -2, is
						// clamped to 0.
						scrollToPositionWithOffset(Math.max(idSelected - firstVisible - (findLastVisibleItemPosition() - firstVisible + 1) / 2, 0), 0);
					}
				}
			}
		};
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// -1 is MATCH_PARENT; together with zero height and weight 1, the list fills the space
		// above the link bar.
		layout.addView(recyclerView, new LinearLayout.LayoutParams(-1, 0, 1f));

		// リンクとメール
		LinearLayout layLink = new LinearLayout(this);
		layLink.setOrientation(LinearLayout.HORIZONTAL);
		layLink.setGravity(Gravity.CENTER_VERTICAL);
		layLink.setPadding(padding, padding, padding, 0);
		layout.addView(layLink);

		TextView txtRequest = new TextView(this);
		{
			txtRequest.setGravity(Gravity.CENTER);
			txtRequest.setMinimumHeight(LocaleManager.dpToPx(this, 48));
			txtRequest.setText("If you would like to participate in the translation, please contact me.");
			// Only ACTION_DOWN is counted, with the mask stripping pointer-index bits. Returning
			// false leaves the event unconsumed.
			txtRequest.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						applyOrientationLock();
						break;
					}
					return false;
				}

			});
			layLink.addView(txtRequest, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		ImageButton btnEmail = new ImageButton(this);
		{
			btnEmail.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_email));
			btnEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// SENDTO with a mailto URI targets email apps, and the subject is pre-filled.
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:contact@mail.example"));
					intent.putExtra(Intent.EXTRA_SUBJECT, "Translation Volunteer");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						showAlertResId(21, (String) null, (CodedException) null);
					}
				}
			});
			layLink.addView(btnEmail);
		}

		// This call must come after layoutManager is assigned, because hide dereferences it in
		// translators mode.
		hide();
		return layout;
	}

	private void hide() {
		if ("translators".equals(mode)) {
			// Two columns are used only in landscape when the screen is at least 600 dp wide,
			// otherwise one.
			if (!isPortrait() && (ScreenUtils.getScreenWidthDp(this) >= 600)) {
				layoutManager.setSpanCount(2);
			} else {
				layoutManager.setSpanCount(1);
			}
		}
	}

	@Override
	public void logScreenMetrics() {
		super.logScreenMetrics();
		// The span count is recomputed here as well. In changelog mode hide does nothing, so the
		// unset layoutManager is never touched.
		hide();
	}
}
