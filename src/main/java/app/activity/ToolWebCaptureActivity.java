/*
 * Shows a browser screen whose page can be saved as a cropped image. The address bar and go button
 * load pages into the web view, and the web view's callbacks write the current URL, load progress
 * and zoom back into the address bar and pageScale. The toolbar's save button captures the whole
 * page into pageBitmap and opens a crop popup. Confirming the popup crops pageBitmap, names it
 * from the page URL and shows the save dialog, which reads the bitmap through captureSource.
 * pageBitmap is freed before each new capture and when the screen is destroyed.
 */
package app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.ads.AdBannerView;
import app.editor.ImageSource;
import app.locale.LocaleManager;
import lib.log.Logger;
import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolWebCaptureActivity extends BaseActivity {
    private NavigationBar navBar;
    private UrlEditText urlEdit;
    private ImageButton goButton;
    private CaptureWebView webView;

    private AdBannerView bannerView;

    /**
     * Passed to EditorPanel as the key of the crop tool.
     */
    private final String toolId = "Tools.WebCapture.Crop";

    /**
     * Starts at the screen density and follows the user's zoom through onScaleChanged; capture
     * reads it on KitKat and newer.
     */
    private float pageScale;
    /**
     * Holds the latest capture, replaced by its cropped copy on confirm; captureSource hands it to
     * the save dialog.
     */
    private Bitmap pageBitmap;
    /**
     * Adapter that gives SaveDialogBuilder the captured bitmap and a document that describes it.
     */
    private SaveDialogBuilder.EditorHost captureSource;
    private SaveDialogBuilder captureSaver;

    /**
     * Kept apart from the toolbar so applyOrientationLock can hide it on narrow screens and show
     * it again.
     */
    private String titleText;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.base_layout, null);
        setContentView(content);

        navBar = new NavigationBar(this);
        // The save button runs the capture-and-crop flow in isApiLevel17.
        navBar.setRightButton(R.drawable.ic_menu_save, LocaleManager.getString(this, 329), new Runnable() {
            @Override
            public void run() {
                isApiLevel17();
            }
        });
        titleText = LocaleManager.getString(this, 253);
        setTitleCenterView(navBar);

        LinearLayout editPanel = new LinearLayout(this);
        editPanel.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(editPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editLp.weight = 1;
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewLp.weight = 1;

        urlEdit = new UrlEditText(this);
        urlEdit.setSingleLine(true);
        // The scheme is prefilled, and the caret is moved after it so the user types only the
        // host.
        urlEdit.setText("http://");
        urlEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        WidgetUtils.moveCursorToEndLater(urlEdit);
        // GO makes the keyboard's enter key report IME_ACTION_GO to the listener below;
        // NO_EXTRACT_UI keeps the full-screen landscape editor from covering the page.
        urlEdit.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    WidgetUtils.hideSoftKeyboard(urlEdit);
                    // The text is loaded exactly as typed; no scheme is added when the user
                    // deletes it.
                    webView.loadUrl(urlEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        editPanel.addView(urlEdit, editLp);

        goButton = new ImageButton(this);
        goButton.setImageDrawable(LocaleManager.getDrawable(this, R.drawable.ic_forward));
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WidgetUtils.hideSoftKeyboard(urlEdit);
                webView.loadUrl(urlEdit.getText().toString());
            }
        });
        editPanel.addView(goButton, btnLp);

        // Lets the WebView draw the whole document, not only the visible part
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }

        webView = new CaptureWebView(this);
        // capturePage limits bitmaps to one eighth of this value, counted in pixels.
        webView.setMaxPixels(DeviceInfo.getCacheSizeBytes(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);

        pageScale = LocaleManager.getDensity(this);
        // The initial scale is a percentage: a density of 2 gives 200, which matches the starting
        // value of pageScale.
        webView.setInitialScale((int) (100 * pageScale));

        webView.setWebViewClient(new WebViewClient() {
            // Returning false from both overloads, older and newer API, keeps every link inside
            // this web view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                navBar.updateButtonVisibility();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar shows the URL actually being loaded, redirects included, and the
                // progress bar restarts from empty.
                urlEdit.setText(url);
                WidgetUtils.moveCursorToEnd(urlEdit);
                urlEdit.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                urlEdit.setProgress(0);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Zoom changes are saved here so that capture can undo them on newer API levels.
                pageScale = newScale;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The percentage is drawn as a bar across the address field.
                urlEdit.setProgress(newProgress);
            }
        });

        content.addView(webView, webViewLp);

        navBar.setWebView(webView);

        captureSource = new SaveDialogBuilder.EditorHost() {
            private ImageSource document = new ImageSource();

            @Override
            public Bitmap getBitmap() {
                return pageBitmap;
            }

            @Override
            public boolean hasExif() {
                // Reports whether the capture has alpha, and false when there is none.
                if (pageBitmap != null) {
                    return pageBitmap.hasAlpha();
                } else {
                    return false;
                }
            }

            @Override
            public ImageSource getDocument() {
                return document;
            }

            // The remaining hooks describe a source that cannot be edited, is never dirty and has
            // no file name, and they ignore state and save calls.
            @Override
            public boolean isEditable() {
                return false;
            }

            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public void setSavePath(String savePath) {

            }

            @Override
            public boolean isDirty() {
                return false;
            }

            @Override
            public void applyState(PhotoInfo state) {

            }

            @Override
            public void save() {

            }
        };
        captureSaver = new SaveDialogBuilder(this, captureSource);

        bannerView = new AdBannerView(this, 1);
        content.addView(bannerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Runs once at startup; logScreenMetrics runs it again later.
        applyOrientationLock();

        // An address shared to this screen opens at once.
        String sharedUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (sharedUrl != null) {
            urlEdit.setText(sharedUrl);
            webView.loadUrl(sharedUrl);
        }
    }

    /**
     * Refreshes the toolbar and shows the title only when there is room: a 360 px wide screen gets
     * an empty title, and a 720 px one shows titleText.
     */
    private void applyOrientationLock() {
        navBar.refresh();
        int screenWidth = ScreenUtils.getScreenWidth(this);
        if (screenWidth < 480) {
            navBar.setTitleText("");
        } else {
            navBar.setTitleText(titleText);
        }
    }

    @Override
    public void logScreenMetrics() {
        // When the base class calls this hook, the toolbar and title are laid out again for the
        // current width.
        super.logScreenMetrics();
        applyOrientationLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen(AppSettings.isStatusBarShown());
        bannerView.updateAdState();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity itself.
        bannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The last capture is freed before teardown, since nothing else releases it.
        pageBitmap = BitmapUtils.recycleBitmap(pageBitmap);
        bannerView.release();
        super.onDestroy();
    }

    /**
     * Frees any earlier capture and renders the page again. On failure it shows an alert and
     * stops; on success it opens a popup with a crop editor, and the popup's confirm button
     * finishes the crop and opens the save dialog.
     */
    private void isApiLevel17() {
        pageBitmap = BitmapUtils.recycleBitmap(pageBitmap);
        try {
            // Older versions read the zoom from the web view itself; newer ones use the value
            // tracked by onScaleChanged.
            float scale = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? webView.getScale() : pageScale;
            pageBitmap = webView.capturePage(scale);
        } catch (OutOfMemoryException e) {
            // Running out of memory and other coded failures get different alert messages, and
            // both leave pageBitmap unset.
            showAlertResId(25, null, e);
            return;
        } catch (CodedException e) {
            showAlertResId(39, null, e);
            return;
        }

        final PopupBuilder popup = new PopupBuilder(this);

        // Button 2 is the dismiss button and button 0 the save button; the listener acts only on
        // 0.
        popup.setButtonText(2, LocaleManager.getString(this, 46));
        popup.setButtonText(0, LocaleManager.getString(this, 329));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        int padding = LocaleManager.dpToPx(this, 8);
        content.setPadding(padding, padding, padding, padding);

        // The editor is locked to crop mode, and its mode, option and inverse controls are hidden.
        final EditorPanel cropView = new EditorPanel(this, toolId);
        cropView.setBitmap(pageBitmap);
        cropView.setModeViewEnabled(false);
        cropView.setInverseButtonVisible(false);
        cropView.setOptionViewEnabled(false);
        cropView.setMode(1);
        content.addView(cropView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popup, int buttonId) {
                // The popup is closed before the work starts, so the dismiss listener resets the
                // crop view on every button.
                popup.dismiss2();
                if (buttonId == 0) {
                    String fileName = null;
                    try {
                        // A URL whose path ends in /docs/page gives the name "page". A URL with
                        // only a host has no last segment, so the host plus ".html" is used. Any
                        // exception, such as one from parsing a null URL when no page is loaded,
                        // leaves the name null.
                        Uri webUri = Uri.parse(webView.getUrl());
                        fileName = webUri.getLastPathSegment();
                        if (fileName == null) {
                            fileName = webUri.getHost();
                            if (fileName != null) {
                                fileName += ".html";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (fileName == null) {
                        Date now = new Date();
                        // The fallback name is "webpage" plus a 14-digit timestamp and ".html";
                        // Locale.US keeps the digits ASCII.
                        fileName = "webpage" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now) + ".html";
                    }
                    Rect srcRect = cropView.getRect();
                    // A selection that covers the whole bitmap needs no copy, so the capture is
                    // passed on unchanged.
                    if (srcRect.width() != pageBitmap.getWidth() ||
                            srcRect.height() != pageBitmap.getHeight()) {
                        try {
                            // The selected area is drawn at the origin of a new bitmap of the same
                            // config, and the full capture is then recycled. If allocation fails,
                            // a toast is shown and the uncropped capture is saved.
                            Bitmap cropBitmap = BitmapUtils.createBitmap(
                                    srcRect.width(), srcRect.height(), pageBitmap.getConfig());
                            Rect destRect = new Rect(0, 0, srcRect.width(), srcRect.height());
                            Canvas cropCanvas = new Canvas(cropBitmap);
                            BitmapUtils.drawBitmapRect(cropCanvas, pageBitmap, srcRect, destRect, null, false);
                            BitmapUtils.releaseCanvas(cropCanvas);
                            pageBitmap = BitmapUtils.recycleBitmap(pageBitmap);
                            pageBitmap = cropBitmap;
                        } catch (CodedException e) {
                            e.printStackTrace();
                            new ToastHelper(ToolWebCaptureActivity.this).showMessage(
                                    LocaleManager.getString(ToolWebCaptureActivity.this, 263));
                        }
                    }
                    Uri fileUri = Uri.parse("capture://webpage/" + fileName);
                    captureSource.getDocument().loadFromPath(ToolWebCaptureActivity.this,
                            fileUri, pageBitmap.getWidth(), pageBitmap.getHeight());
                    captureSaver.showSaveDialog();
                }
            }
        });
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder popup) {
                // Dismissing clears the selection so the next popup starts fresh.
                cropView.reset();
            }
        });
        popup.setCustomView(content);
        popup.setMaxSize(100, -1);
        popup.show();
    }

    /**
     * Address field that paints a translucent progress bar over its text while a page loads.
     */
    private static class UrlEditText extends android.support.v7.widget.AppCompatEditText {
        private Paint progressPaint;
        private int progress = 0;

        public UrlEditText(Context context) {
            super(context);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setColor(LocaleManager.getColor(context, R.color.common_mask_high));
            paint.setStyle(Paint.Style.FILL);
            progressPaint = paint;
        }

        public void setProgress(int progress) {
            this.progress = progress;
            // postInvalidate lets callers on any thread request the redraw.
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The bar is hidden at 0 and at 100. With a width of 600 and a progress of 40, the bar
            // is 600*40/100 = 240 px wide; multiplying before dividing keeps integer division from
            // rounding small values to zero.
            if (progress != 0 && progress != 100) {
                canvas.drawRect(
                        0, 0,
                        getWidth() * progress / 100, getHeight(),
                        progressPaint);
            }
        }
    }

    private static class CaptureWebView extends WebView {
        /**
         * A value of zero or less turns the pixel limit off; -1 stays in place until setMaxPixels
         * is called.
         */
        private long maxPixels = -1;

        public CaptureWebView(Context context) {
            super(context);
        }

        public void setMaxPixels(long maxPixels) {
            this.maxPixels = maxPixels / 8;
        }

        @SuppressLint("WrongCall")
        private Bitmap capturePage(float webViewScale) throws CodedException {
            Context context = getContext();
            // The width comes from the ratio of the scroll ranges applied to the content height in
            // pixels. With ranges of 1080 by 3000 and a content height of 1500 dp at density 2
            // (3000 px), the width is 1080*3000/3000 = 1080. A zero range or zero height falls
            // back to the view's own size, at least 256.
            int scrollX = computeHorizontalScrollRange();
            int scrollY = computeVerticalScrollRange();
            int contentHeight = LocaleManager.dpToPx(context, getContentHeight());
            int width = scrollY <= 0 ? 0 : scrollX * contentHeight / scrollY;
            width = width <= 0 ? Math.max(getWidth(), 256) : width;
            int height = contentHeight <= 0 ? Math.max(getHeight(), 256) : contentHeight;
            // Scale the bitmap down when it would exceed the pixel limit
            float scaleD = 1;
            // Both sides are scaled by sqrt(limit/area) so that the area lands near the limit. A
            // limit of 2,000,000 and a 1000x4000 page give a factor of about 0.707 and a 707x2828
            // bitmap, since the compound assignments truncate.
            if (maxPixels > 0 && width * height > maxPixels) {
                scaleD = (float) Math.sqrt((float) maxPixels / (width * height));
                width *= scaleD;
                height *= scaleD;
            }
            // This ratio cancels the user's zoom: at density 2 and a web view scale of 3 it is
            // 0.667. It is combined with the shrink factor into a single canvas scale.
            float scaleR = LocaleManager.getDensity(context) / webViewScale;
            float scale = scaleD * scaleR;
            Logger.log(getClass(), "capturePage: scale=" + scaleD + ",webViewScale=" + webViewScale + ",scaleDown=" + scaleR + ",finalScale=" + scale);
            Bitmap result = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.scale(scale, scale);
            // onDraw is called directly on the offscreen canvas; enableSlowWholeDocumentDraw lets
            // this draw the whole document rather than only the visible part.
            onDraw(canvas);
            BitmapUtils.releaseCanvas(canvas);
            return result;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            WidgetUtils.useSoftwareLayerIfAccelerated(this);
        }
    }

    /**
     * Toolbar with back, forward and refresh buttons that act on the web view given to setWebView;
     * the null checks make clicks before that call do nothing.
     */
    private static class NavigationBar extends ToolbarLayout {
        private WebView webView;
        private ImageButton backButton, forwardButton, refreshButton;

        public NavigationBar(Context context) {
            super(context);
        }

        @Override
        protected void onContextReady(Context context) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ColorStateList iconColors = LocaleManager.getIconTintColor(context);

            backButton = new ImageButton(context);
            backButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_left, iconColors));
            backButton.setBackgroundResource(R.drawable.widget_control_bg);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.goBack();
                    }
                }
            });
            addView(backButton, lp);

            forwardButton = new ImageButton(context);
            forwardButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_right, iconColors));
            forwardButton.setBackgroundResource(R.drawable.widget_control_bg);
            forwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.goForward();
                    }
                }
            });
            addView(forwardButton, lp);

            refreshButton = new ImageButton(context);
            refreshButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_refresh, iconColors));
            refreshButton.setBackgroundResource(R.drawable.widget_control_bg);
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
            addView(refreshButton, lp);
        }

        @Override
        protected void updateButtonSizes() {
            super.updateButtonSizes();
            // All three buttons share the base class's minimum width, so they stay the same size.
            int minWidth = getMinButtonWidth();
            backButton.setMinimumWidth(minWidth);
            forwardButton.setMinimumWidth(minWidth);
            refreshButton.setMinimumWidth(minWidth);
        }

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        public void updateButtonVisibility() {

        }
    }
}
