package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import app.locale.LocaleManager;

import lib.error.CodedException;
import lib.image.bitmap.BitmapUtils;
import lib.image.exif.ExifOrientation;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.UriParameter;

class OverlayFilter extends BaseFilter {

    private final Paint paint;
    /**
     * URI the current bitmap was loaded for; setImageUri compares against it to avoid decoding
     * again on every apply.
     */
    private Uri imageUri;
    private Bitmap bitmap;
    /**
     * Set by loadImage and read by apply for rotation and mirroring, so it must be set whenever
     * bitmap is non-null.
     */
    private ExifOrientation.OrientationInfo imageInfo;
    private Matrix transform;

    public OverlayFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        this.addParameter(new UriParameter("ImageUri", LocaleManager.getString2(context, 431), Uri.parse("file://")));
        this.addParameter(new IntRangeParameter("PositionX", LocaleManager.getString2(context, 99)+"(X)", -500, 500, 0));
        this.addParameter(new IntRangeParameter("PositionY", LocaleManager.getString2(context, 99)+"(Y)", -500, 500, 0));
        this.addParameter(new IntRangeParameter("Opacity", LocaleManager.getString2(context, 86), 0, 255, 255));
        paint = createPaint();
        transform = new Matrix();
        imageUri = Uri.parse("file://");
        bitmap = null;
        reset();
    }

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    protected void onInit() {
        imageUri = Uri.parse("file://");
        if(bitmap != null) {
            bitmap = BitmapUtils.recycleBitmap(bitmap);
            BitmapUtils.clearCache();
            bitmap = null;
        }
    }

    private void loadImage(Uri uri, final int width, final int height, final boolean fillOrFit) throws CodedException {
        InputStream stream = null;
        // Cleared before reading so a failed read falls back to the default orientation instead of
        // keeping the previous image's.
        imageInfo = null;
        try {
            stream = getContext().getContentResolver().openInputStream(uri);
            imageInfo = ExifOrientation.readFromStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(imageInfo == null) {
            imageInfo = ExifOrientation.getDefault();
        }

        // The callback sets inSampleSize from outWidth and outHeight and then clears
        // inJustDecodeBounds, so it relies on bounds being read before the full decode.
        BitmapFactory.Options options = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
        this.bitmap = BitmapUtils.decodeUri(getContext(), uri, options,
                true, false, new BitmapUtils.OptionsCallback() {
                    @Override
                    public void onOptionsDecoded(BitmapFactory.Options options) {
                        // Rotated by 90 or 270 degrees: width and height are swapped
                        if(imageInfo.rotation/90 % 2 == 0) {
                            options.inSampleSize = BitmapUtils.computeSampleSize(options.outWidth,
                                    options.outHeight, width, height, fillOrFit);
                        } else {
                            // Example: rotation 270 gives 3 % 2 = 1, so the stored height is
                            // compared with the target width.
                            options.inSampleSize = BitmapUtils.computeSampleSize(options.outHeight,
                                    options.outWidth, width, height, fillOrFit);
                        }
                        options.inJustDecodeBounds = false;
                    }
                });
    }

    private void setImageUri(Uri uri, int width, int height) throws CodedException {
        if(uri.equals(imageUri)) return;
        this.imageUri = uri;
        if(bitmap != null) {
            bitmap = BitmapUtils.recycleBitmap(bitmap);
            BitmapUtils.clearCache();
            bitmap = null;
        }
        if(!"file://".equals(imageUri.toString())) {
            loadImage(uri, width, height, false);
        }
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        UriParameter uriParam = ((UriParameter)this.getParameter(0));
        IntRangeParameter offsetXParam = (IntRangeParameter)this.getParameter(1);
        IntRangeParameter offsetYParam = (IntRangeParameter)this.getParameter(2);
        IntRangeParameter opacityParam = (IntRangeParameter)this.getParameter(3);
        Uri imageUri = uriParam.getValue();
        int offsetX = offsetXParam.getValue();
        int offsetY = offsetYParam.getValue();
        int opacity = opacityParam.getValue();
        Canvas canvas = new Canvas(dst);
        // Clearing is needed because the preview draws at half alpha and a missing overlay draws
        // nothing at all.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        if(preview) {
            paint.setAlpha(128);
            BitmapUtils.drawBitmapAt(canvas, src, 0.0f, 0.0f, paint, false);
        } else {
            final int width = dst.getWidth();
            final int height = dst.getHeight();
            try {
                setImageUri(imageUri, width, height);
            } catch (CodedException e) {
                e.printStackTrace();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                // The source is drawn first so it shows through the overlay where the overlay is
                // see-through or moved aside.
                paint.setAlpha(255);
                BitmapUtils.drawBitmapAt(canvas, src, 0, 0, paint, false);
                // Offsets are thousandths of the dst size; example: offsetX 500 on an 800-pixel
                // width moves the overlay 400 pixels right, and the -500 to 500 range allows up to
                // half the size either way.
                float translateX = (float) width * offsetX / 1000.0f;
                float translateY = (float) height * offsetY / 1000.0f;
                // The canvas is translated after the source is drawn, so only the overlay moves.
                canvas.translate(translateX, translateY);

                int scaledWidth = bitmap.getWidth();
                int scaledHeight = bitmap.getHeight();
                transform.reset();
                float scaleX, scaleY;
                // Each axis is scaled on its own so the rotated overlay fills dst exactly;
                // example: a 400x300 bitmap rotated 90 into 800x600 gets scaleX 800/300 and scaleY
                // 600/400.
                if(imageInfo.rotation/90%2 == 0) {
                    scaleX = width / (float) scaledWidth;
                    scaleY = height / (float) scaledHeight;
                } else {
                    scaleX = width / (float)scaledHeight;
                    scaleY = height / (float)scaledWidth;
                }
                // The order matters: rotate about the bitmap center, move that center to the dst
                // center, then scale and mirror about the dst center; reordering would shift the
                // pivots.
                transform.postRotate(imageInfo.rotation, scaledWidth/2.f, scaledHeight/2.f);
                transform.postTranslate(width/2.f - (scaledWidth)/2.f, height/2.f - (scaledHeight)/2.f);
                transform.postScale((imageInfo.mirrored)?-scaleX:scaleX, scaleY, width/2.f, height/2.f);
                // The opacity applies only to the overlay, because the source was drawn at full
                // alpha.
                paint.setAlpha(opacity);
                BitmapUtils.drawBitmapMatrix(canvas, bitmap, transform, paint, false);
            }
        }
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
