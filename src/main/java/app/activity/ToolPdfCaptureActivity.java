/*
 * Lets the user open a PDF, page through it and save the current page, or a rectangle cropped from
 * it, as an image. A PDF comes from the launching intent or from the open button, then a
 * PdfRenderer over a read-only file descriptor renders one page at a time in the background into
 * pageBitmap, which the zoom view shows. Page navigation goes through showPage, which checks the
 * index, starts the render and refreshes the buttons. Capturing opens a crop panel, copies the
 * chosen rectangle into cropBitmap if it is smaller than the page, and passes the result to the
 * save dialog through a read-only editor host.
 */
package app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ads.AdBannerView;
import app.activity.image.RangeDialog;
import app.editor.ImageSource;
import app.editor.ZoomImageView;
import app.locale.LocaleManager;
import lib.log.Logger;
import lib.error.CodedException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.storage.FileUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;

/**
 * PdfRenderer exists only from API 21, so the whole screen is marked for that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ToolPdfCaptureActivity extends BaseActivity {

    /**
     * Passed to the crop EditorPanel as its tag.
     */
    private final String tag = "Tools.PdfCapture.Crop";

    /**
     * Kept after loading so the capture step can build a file name prefix from its path.
     */
    private Uri pdfUri;

    /**
     * The descriptor stays open for as long as the renderer, and closePdf closes the renderer
     * first and the descriptor second.
     */
    private ParcelFileDescriptor pfd;
    private PdfRenderer renderer;

    /**
     * Zero-based index of the page shown; the UI shows it plus one, as in "1 / 10".
     */
    private int pageIndex;
    private int pageCount;

    /**
     * Holds the rendered full page; it is reused across pages while its size stays the same.
     */
    private BitmapHolder pageBitmap;
    /**
     * Holds the cropped region after a capture, and getBitmap in captureSource prefers it over the
     * full page.
     */
    private BitmapHolder cropBitmap;

    private ZoomImageView zoomView;

    private ImageButton openButton;
    private ImageButton prevButton;
    private ImageButton addButton;
    private ImageButton nextButton;
    private ImageButton captureButton;

    private LinearLayout buttonBar;

    private SaveDialogBuilder brushStroke;
    private SaveDialogBuilder.EditorHost captureSource;

    private AdBannerView adBanner;

    private int dpi;
    private long maxPixels;

    /**
     * Makes parseIntent handle the launching intent only once, since onResume may run many times.
     */
    private boolean parsed = false;

    /**
     * On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout baseLayout = (LinearLayout) inflater.inflate(R.layout.base_layout, null);
        setContentView(baseLayout);

        setTitleText(LocaleManager.getString2(this, 261));
        setActionEnabled(false);

        zoomView = new ZoomImageView(this);
        // Zero height with weight 1 makes the zoom view take all vertical space left by the button
        // bar and the banner.
        baseLayout.addView(zoomView, new LinearLayout.LayoutParams(-1, 0, 1));

        // One shared params object with zero width and weight 1 gives the five buttons equal
        // widths.
        LinearLayout.LayoutParams equalLayout =
                new LinearLayout.LayoutParams(0, -1, 1);

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        baseLayout.addView(buttonBar);

        final ColorStateList csl = LocaleManager.getIconTintColor(this);

        openButton = new ImageButton(this);
        openButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this, R.drawable.ic_media_open, csl));
        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                // Request code 100 is the one onActivityResult matches to load the picked PDF.
                startActivityWithFallback(null, intent, 100, 21);
            }

        });
        buttonBar.addView(openButton, equalLayout);

        prevButton = new ImageButton(this);
        prevButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this, R.drawable.ic_media_rew, csl));
        // Navigation and capture buttons start disabled; updateButtons enables them once a PDF
        // with pages is open.
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPage(pageIndex - 1);
            }

        });
        buttonBar.addView(prevButton, equalLayout);

        addButton = new ImageButton(this);
        addButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this, R.drawable.ic_plus, csl));
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickPage();
            }

        });
        buttonBar.addView(addButton, equalLayout);

        nextButton = new ImageButton(this);
        nextButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this, R.drawable.ic_media_fwd, csl));
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPage(pageIndex + 1);
            }

        });
        buttonBar.addView(nextButton, equalLayout);

        captureButton = new ImageButton(this);
        captureButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this, R.drawable.ic_media_capture, csl));
        captureButton.setEnabled(false);
        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                capturePage();
            }

        });
        buttonBar.addView(captureButton, equalLayout);

        // Read-only host for the save dialog: it never reports changes, has no file name, cannot
        // be edited and ignores save calls, so the dialog only exports the bitmap it returns.
        captureSource = new SaveDialogBuilder.EditorHost() {

            private ImageSource source = new ImageSource();

            @Override
            public Bitmap getBitmap() {
                // Returns the crop when cropBitmap reports it is available, otherwise the full
                // rendered page.
                return cropBitmap.isAvailable() ? cropBitmap.getBitmap() : pageBitmap.getBitmap();
            }

            @Override
            public boolean hasExif() {
                Bitmap bitmap = null;
                if (cropBitmap.isAvailable()) {
                    bitmap = cropBitmap.getBitmap();
                } else {
                    bitmap = pageBitmap.getBitmap();
                }
                return (bitmap != null && bitmap.hasAlpha());
            }

            @Override
            public ImageSource getDocument() {
                // The same ImageSource instance is returned every time, and capturePage loads a
                // capture URI and size into it before each save dialog.
                return source;
            }

            @Override
            public boolean isDirty() {
                return false;
            }

            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public void setSavePath(String fileName) {
            }

            @Override
            public boolean isEditable() {
                return false;
            }

            @Override
            public void applyState(PhotoInfo captureInfo) {
            }

            @Override
            public void save() {
            }

        };

        brushStroke = new SaveDialogBuilder(this, captureSource);

        adBanner = new AdBannerView(this, 1);
        baseLayout.addView(adBanner, new LinearLayout.LayoutParams(-1, -2));

        // Screen density in dots per inch, used to scale page sizes measured in 1/72-inch points.
        dpi = getResources().getDisplayMetrics().densityDpi;

        // Upper bound on pixels per rendered page, one eighth of the value from
        // DeviceInfo.getCacheSizeBytes.
        maxPixels = DeviceInfo.getCacheSizeBytes(this) / 8;

        pageBitmap = new BitmapHolder(this);
        cropBitmap = new BitmapHolder(this);
    }

    /**
     * Reads a PDF URI from a SEND intent's EXTRA_STREAM or from the data of any other action. A
     * null action or a null URI leaves the screen empty.
     */
    private void parseIntent() {
        if (parsed) {
            return;
        }
        parsed = true;

        Intent intent = getIntent();
        String action = intent.getAction();

        Logger.debug(getClass(), "parseIntent: action=" + action);

        if (action == null) {
            return;
        }

        Uri uri = null;
        if (Intent.ACTION_SEND.equalsIgnoreCase(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                uri = extras.getParcelable(Intent.EXTRA_STREAM);
            }
        } else {
            uri = getIntent().getData();
        }
        handleUri(uri);
    }

    /**
     * Replaces any open document: closes the old renderer, loads the new one and shows its first
     * page, because loadPdf resets pageIndex to 0.
     */
    private void handleUri(Uri uri) {
        if (uri == null) {
            return;
        }

        // Stored before loading so loadPdf can open it and capture can name files from it.
        pdfUri = uri;

        closePdf();
        loadPdf();
        showPage(pageIndex);
    }

    /**
     * On any failure, including a PdfRenderer constructor that throws after the descriptor opened,
     * the descriptor is closed and both fields end null, so pageCount stays 0 and the buttons stay
     * disabled.
     */
    private void loadPdf() {
        pageIndex = 0;
        pageCount = 0;

        try {
            pfd = getContentResolver().openFileDescriptor(pdfUri, "r");
            if (pfd == null) {
                return;
            }

            renderer = new PdfRenderer(pfd);
            pageCount = renderer.getPageCount();

        } catch (Exception e) {
            e.printStackTrace();
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                pfd = null;
            }
            renderer = null;
        }

        updateButtons();
    }

    /**
     * Detaches the bitmap from the view before touching the holders, then closes the renderer
     * before its descriptor; each close failure is only logged so the other still runs.
     */
    private void closePdf() {
        zoomView.setBitmap(null);

        pageBitmap.normalizeBitmap();
        cropBitmap.normalizeBitmap();

        if (renderer != null) {
            try {
                renderer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            renderer = null;
        }

        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pfd = null;
        }
    }

    /**
     * An index outside 0 to pageCount-1, or no renderer, clears the view instead of rendering.
     * Buttons are refreshed right away with the new index while rendering continues in the
     * background.
     */
    private void showPage(int index) {
        // Any earlier crop belongs to the previous page, so cropBitmap is handled first.
        cropBitmap.normalizeBitmap();

        if (renderer != null && index >= 0 && index < pageCount) {
            pageIndex = index;
            new ProgressTask(this).runInBackground(renderTask);
        } else {
            zoomView.setBitmap(null);
            pageBitmap.normalizeBitmap();
        }

        updateButtons();
    }

    /**
     * The range dialog works in one-based page numbers from 1 to pageCount; setValue subtracts
     * one, so choosing 5 shows index 4.
     */
    private void pickPage() {
        RangeDialog.showRangeDialog(
                this,
                LocaleManager.getString2(this, 140),
                new RangeDialog.RangeValue() {

                    @Override
                    public void setValue(int value) {
                        showPage(value - 1);
                    }

                    @Override
                    public int getValue() {
                        return pageIndex + 1;
                    }

                    @Override
                    public int getMin() {
                        return 1;
                    }

                    @Override
                    public int getMax() {
                        return pageCount;
                    }

                    @Override
                    public int getDefault() {
                        return pageIndex + 1;
                    }

                    @Override
                    public String formatValue(int progress) {
                        return null;
                    }
                });
    }

    /** Update buttons */
    private void updateButtons() {
        // Example with 3 pages on index 2: prev is enabled, the page picker is enabled because
        // there is more than one page, next is disabled because 2 + 1 is not below 3, and capture
        // is enabled.
        if (renderer != null && pageCount > 0) {
            prevButton.setEnabled(pageIndex > 0);
            addButton.setEnabled(pageCount > 1);
            nextButton.setEnabled(pageIndex + 1 < pageCount);
            captureButton.setEnabled(true);
        } else {
            prevButton.setEnabled(false);
            addButton.setEnabled(false);
            nextButton.setEnabled(false);
            captureButton.setEnabled(false);
        }
    }

    /**
     * Does nothing until a page has rendered. Only button 0 continues to saving; every button
     * dismisses the dialog first.
     */
    private void capturePage() {
        if (!pageBitmap.isAvailable()) {
            return;
        }

        PopupBuilder alertDialog = new PopupBuilder(this);
        alertDialog.setButtonText(2,
                LocaleManager.getString2(this, 46));
        alertDialog.setButtonText(0,
                LocaleManager.getString2(this, 329));

        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.HORIZONTAL);

        int p = LocaleManager.dpToPx(this, 8);
        baseLayout.setPadding(p, p, p, p);

        final EditorPanel panel = new EditorPanel(this, tag);
        panel.setBitmap(pageBitmap.getBitmap());
        panel.setModeViewEnabled(false);
        panel.setInverseButtonVisible(false);
        panel.setOptionViewEnabled(false);
        // Mode 1 is set on the panel while its mode, inverse and option views are hidden.
        panel.setMode(1);

        baseLayout.addView(panel, new LinearLayout.LayoutParams(-1, -1));

        alertDialog.setButtonListener(new PopupBuilder.ButtonListener() {

            @Override
            public void onButtonClick(PopupBuilder dialog, int which) {
                dialog.dismiss2();
                if (which == 0) {

                    // Prefix comes from the PDF path's file name through FileUtils; if that throws
                    // or yields null, "pdf" plus the date as eight yyyyMMdd digits is used, with
                    // Locale.US keeping the digits ASCII.
                    String prefix = null;
                    try {
                        String fileName = FileUtils.getFileName(pdfUri.getPath());
                        prefix = FileUtils.removeExtension(fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (prefix == null) {
                        Date date = new Date();
                        SimpleDateFormat dateFormat =
                                new SimpleDateFormat("yyyyMMdd", Locale.US);
                        prefix =  "pdf" + dateFormat.format(date);
                    }

                    // Suffix is the zero-based index, so the page shown as "3 / 10" gets "_2".
                    String name = prefix + "_" + pageIndex;

                    cropBitmap.normalizeBitmap();
                    Rect bounds = panel.getRect();
                    // A rectangle equal to the whole page needs no copy, so the full page goes
                    // straight to the save dialog.
                    if (bounds.width() == pageBitmap.getWidth() &&
                            bounds.height() == pageBitmap.getHeight()) {
                        captureSource.getDocument()
                                .loadFromPath(ToolPdfCaptureActivity.this,
                                        Uri.parse("capture://pdf/" + name), pageBitmap.getWidth(), pageBitmap.getHeight());
                        brushStroke.showSaveDialog();
                        return;
                    }

                    // Copies the selected rectangle into a new bitmap of the same config as the
                    // page, so a rectangle of 200 by 300 pixels becomes a 200 x 300 bitmap drawn
                    // at origin 0,0.
                    try {
                        Bitmap bitmap = BitmapUtils.createBitmap(
                                bounds.width(), bounds.height(),
                                pageBitmap.getConfig());
                        Rect dstRect = new Rect(0, 0, bounds.width(), bounds.height());

                        Canvas canvas = new Canvas(bitmap);
                        BitmapUtils.drawBitmapRect(canvas, pageBitmap.getBitmap(),
                                bounds, dstRect, null, false);
                        BitmapUtils.releaseCanvas(canvas);

                        cropBitmap.setBitmap(bitmap);

                        captureSource.getDocument()
                                .loadFromPath(ToolPdfCaptureActivity.this,
                                        Uri.parse("capture://pdf/" + name), cropBitmap.getWidth(), cropBitmap.getHeight());

                        brushStroke.showSaveDialog();

                    } catch (CodedException ce) {
                        ce.printStackTrace();
                        new ToastHelper(ToolPdfCaptureActivity.this).
                            showMessage(LocaleManager.getString2(ToolPdfCaptureActivity.this, 263));
                            captureSource.getDocument()
                                    .loadFromPath(ToolPdfCaptureActivity.this,
                                            Uri.parse("capture://pdf/" + name), pageBitmap.getWidth(), pageBitmap.getHeight());
                            brushStroke.showSaveDialog();
                    }
                }
            }

        });

        alertDialog.setDismissListener(new PopupBuilder.DismissListener() {

            @Override
            public void onDismiss2(PopupBuilder dialog) {
                // Resets the crop panel whichever way the dialog closes.
                panel.reset();
            }

        });

        alertDialog.setCustomView(baseLayout);
        alertDialog.setPercentSize(100, -1);
        alertDialog.show();
    }

    /** Resume */
    @Override
    protected void onResume() {
        super.onResume();

        applyFullscreen(AppSettings.isStatusBarShown());

        // The intent is read only once permissions are ready; until then the parsed flag stays
        // false so a later resume tries again.
        if (arePermissionsReady()) {
            parseIntent();
        }

        adBanner.updateAdState();
    }

    /** Pause */
    @Override
    protected void onPause() {
        // The banner is paused before the superclass pause call.
        adBanner.onPause();
        super.onPause();
    }

    /** On destroy */
    @Override
    protected void onDestroy() {
        // Releases the renderer and descriptor before the view is recycled.
        closePdf();
        zoomView.recycle();
        adBanner.release();
        super.onDestroy();
    }

    /** Build menu items */
    @Override
    public List<ItemInfo> getMenuItems() {
        return NavMenu.buildMenuItems(this);
    }

    /** Handle menu item */
    @Override
    public boolean handleCustomMenuItem(int resId) {
        return NavMenu.handleMenuItem(this, resId);
    }

    /** Handle on activity result */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with returned data replaces the open PDF; a cancel keeps the
        // current document.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (data != null) {
                        handleUri(data.getData());
                    }
                    break;
            }
        }
    }

    /** Render task */
    private Runnable renderTask = new Runnable() {

        @Override
        public void run() {
            PdfRenderer.Page page = null;
            try {
                page = renderer.openPage(pageIndex);

                // Page sizes are in 1/72-inch points, so at 480 dpi a 612 x 792 page becomes 4080
                // x 5280 pixels, 21,542,400 in total.
                int width = Math.round(dpi / 72f * page.getWidth());
                int height = Math.round(dpi / 72f * page.getHeight());
                if (maxPixels > 0 && width * height > maxPixels) {
                    // Scales both sides by the square root of the pixel ratio to keep the aspect:
                    // with maxPixels 4,000,000 the ratio is about 0.431, and the compound
                    // assignments truncate to 1758 x 2275.
                    float ratio = (float) Math.sqrt((float) maxPixels / (width * height));
                    width *= ratio;
                    height *= ratio;
                }

                // A new bitmap is made only when none is available or the size differs, so pages
                // of the same size reuse one bitmap.
                if (!pageBitmap.isAvailable() ||
                        pageBitmap.getWidth() != width ||
                        pageBitmap.getHeight() != height) {
                    Logger.debug(getClass(), "re-create bitmap: " + width + " x " + height);

                    pageBitmap.normalizeBitmap();
                    pageBitmap.setBitmap(
                            BitmapUtils.createBitmap(
                                    width, height, Bitmap.Config.ARGB_8888));
                }

                Canvas canvas = new Canvas(pageBitmap.getBitmap());
                // Filling with opaque white in SRC mode wipes the previous page from a reused
                // bitmap and gives the page a white background instead of transparency.
                canvas.drawColor(0xFFFFFFFF, PorterDuff.Mode.SRC);
                BitmapUtils.releaseCanvas(canvas);

                page.render(pageBitmap.getBitmap(), null, null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // The bitmap reference is captured here because views may only be changed on the
                // UI thread, where the update is posted.
                final Bitmap shown = pageBitmap.getBitmap();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        zoomView.setBitmap(shown);
                        zoomView.setText((pageIndex + 1) + " / " + pageCount);
                    }
                });

            } catch (CodedException ce) {
                // On a coded failure the page bitmap holder is handled and an alert is posted; any
                // other throwable is only logged after the same step.
                pageBitmap.normalizeBitmap();
                postAlertResId(25, null, ce);
            } catch (Throwable e) {
                pageBitmap.normalizeBitmap();
                e.printStackTrace();
            } finally {
                // PdfRenderer allows only one open page at a time, so the page is closed in every
                // case before the next render can open another.
                if (page != null) {
                    try {
                        page.close();
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

    };

}
