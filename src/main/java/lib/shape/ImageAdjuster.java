/*
 * Builds one Android color filter from seven independent color adjustments. Each setter converts
 * its int value into a 4x5 ColorMatrix and writes it to its own slot. rebuildFilter then
 * multiplies all slots into combined and wraps the result in a new ColorMatrixColorFilter. Finally
 * the listener receives the parameter name and the raw value. Every setter, reset and getFilter is
 * synchronized on the instance. getFilter returns null until a setter has run, and again after
 * reset.
 */
package lib.shape;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

@SuppressWarnings("unused")
public class ImageAdjuster {

    /**
     * Called after each setter with its parameter name and the unconverted int it received.
     */
    public interface Listener {
        void onAdjusted(String param, int value);
    }

    /**
     * Scratch product of all slots, rebuilt from identity on every change.
     */
    private final ColorMatrix combined = new ColorMatrix();
    // one matrix per adjustment: 0 exposure, 1 brightness, 2 contrast, 3 saturation, 4 temperature, 5 tint, 6 hue
    private final ColorMatrix[] matrices = new ColorMatrix[7];
    /**
     * Null until the first setter runs; reset sets it back to null.
     */
    private ColorMatrixColorFilter filter;
    private Listener listener;

    public ImageAdjuster() {
        // A new ColorMatrix is the identity, so any adjustment that is never set leaves colors
        // unchanged.
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = new ColorMatrix();
        }
    }

    public void setListener(Listener value) {
        listener = value;
    }

    public synchronized void reset() {
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].reset();
        }
        combined.reset();
        // Callers get null here rather than an identity filter, so they must handle null.
        filter = null;
    }

    public synchronized ColorMatrixColorFilter getFilter() {
        return filter;
    }

    private void rebuildFilter() {
        combined.reset();
        for (int i = 0; i < matrices.length; i++) {
            // postConcat makes combined = matrices[i] x combined, so exposure in slot 0 applies to
            // a pixel first and hue in slot 6 applies last.
            combined.postConcat(matrices[i]);
        }
        filter = new ColorMatrixColorFilter(combined);
    }

    private void notifyListener(String param, int val) {
        if (listener != null) {
            // A throwing listener is caught and printed, so the rebuilt filter stays in place and
            // the setter returns normally.
            try {
                listener.onAdjusted(param, val);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * value is an angle in degrees, rotated about the luminance axis using the weights 0.2126,
     * 0.7152 and 0.0722. At 0 degrees cos is 1 and sin is 0, so the first row becomes r+(1-r)=1,
     * g-g=0, b-b=0, and the matrix is the identity.
     */
    public synchronized void setHue(int value) {
        float r = 0.2126f;
        float g = 0.7152f;
        float b = 0.0722f;
        float rad = (float)((float)value*Math.PI/180.0);
        float costh = (float)Math.cos(rad);
        float sinth = (float)Math.sin(rad);
        float[] mat = new float[] {
                (r + (1.0f - r) * costh) + (-r * sinth), (g + (-g * costh)) + (-g * sinth), (b + (-b * costh)) + (1.0f - b) * sinth, 0, 0,
                (r + (-r * costh)) + 0.143f * sinth, (g + (1.0f - g) * costh) + 0.14f * sinth, (b + (-b * costh)) + (-0.283f * sinth), 0, 0,
                (r + (-r * costh)) + (-(1.0f - r) * sinth), (g + (-g * costh)) + (g * sinth), (b + (1.0f - b) * costh) + (b * sinth), 0, 0,
                0, 0, 0, 1f, 0,
        };
        matrices[6].set(mat);
        rebuildFilter();
        notifyListener("hue", value);
    }

    public synchronized void setSaturation(int value) {
        // value is a percentage: 100 gives x=1 and the identity, while 0 makes every row (0.2126,
        // 0.7152, 0.0722), so each channel becomes the same luminance gray.
        float x = (float)value/100f;
        float r = 0.2126f;
        float g = 0.7152f;
        float b = 0.0722f;
        float v1 = (1.0f - x) * r;
        float v2 = (1.0f - x) * g;
        float v3 = (1.0f - x) * b;
        float[] mat = new float[] {
                v1 + x, v2, v3, 0, 0,
                v1, v2 + x, v3, 0, 0,
                v1, v2, v3 + x, 0, 0,
                0, 0, 0, 1f, 0,
        };
        matrices[3].set(mat);
        rebuildFilter();
        notifyListener("saturation", value);
    }

    public synchronized void setContrast(int value) {
        // Scale 1+v with offset -128v keeps 128 fixed: value 127 gives scale 2 and offset -128, so
        // 128 maps to 128 and 200 maps to 272. Value -127 maps every level to 128, and 0 gives the
        // identity.
        float v = (float)value/127f;
        float o = -128f*v;
        float[] mat = new float[] {
                v+1,   0,   0,   0, o,
                0, v+1,   0,   0, o,
                0,   0, v+1,   0, o,
                0,   0,   0,   1, 0,
        };
        matrices[2].set(mat);
        rebuildFilter();
        notifyListener("contrast", value);
    }

    public synchronized void setExposure(int value) {
        // Gain is 2^(value/127): 127 doubles each channel, -127 halves it, and 0 leaves it
        // unchanged.
        float x = (float)value/127f;
        float v = (float)Math.pow(2f, x);
        float[] mat = new float[] {
                v,   0,   0,   0, 0,
                0, v,   0,   0, 0,
                0,   0, v,   0, 0,
                0,   0,   0,   1, 0,
        };
        matrices[0].set(mat);
        rebuildFilter();
        notifyListener("exposure", value);
    }

    public synchronized void setBrightness(int value) {
        float b, o;
        // x = value/254. Negative values scale toward black with no offset. Positive values blend
        // toward white: 127 gives x=0.5, scale 0.5 and offset 127.5, so 0 maps to 127.5 and 255
        // stays 255.
        float x = (float)value/127f/2f;
        if (x < 0f) {
            b = 1f + x;
            o = 0f;
        }
        else {
            b = 1f - x;
            o = x*255f;
        }
        float[] mat = new float[] {
                b,   0,   0,   0, o,
                0, b,   0,   0, o,
                0,   0, b,   0, o,
                0,   0,   0,   1, 0,
        };
        matrices[1].set(mat);
        rebuildFilter();
        notifyListener("brightness", value);
    }

    // approximates the RGB color of a black body at the given temperature in Kelvin
    private int temperatureToColor(int temperature) {
        // Input is clamped to 1000..40000 K and divided by 100, and each channel is clamped to
        // 0..255. Example: 6600 K gives temp 66, so red is 255, green is (int)(99.47*ln 66 -
        // 161.12) = 255, and blue is 255, which is white.
        float temp = (float)(temperature < 1000 ? 1000 : temperature);
        if (temp > 40000f) {
            temp = 40000f;
        }
        temp = temp / 100f;
        int red;
        int green;
        int blue;
        if (temp <= 66f) {
            red = 255;
            green = (int) (99.4708025861 * Math.log(temp) - 161.1195681661);
            green = Math.max(green, 0);
            green = Math.min(green, 255);
        }
        else {
            red = (int) (329.698727446 * Math.pow((temp - 60f), -0.1332047592));
            red = Math.max(red, 0);
            red = Math.min(red, 255);
            green = (int) (288.1221695283 * Math.pow((temp - 60f), -0.0755148492));
            green = Math.max(green, 0);
            green = Math.min(green, 255);
        }
        if (temp >= 66f) {
            blue = 255;
        }
        else if (temp <= 19f) {
            blue = 0;
        }
        else {
            blue = (int) (138.5177312231 * Math.log(temp - 10f) - 305.0447927307);
            blue = Math.max(blue, 0);
            blue = Math.min(blue, 255);
        }
        return(Color.argb(255, red, green, blue));
    }

    public synchronized void setTemperature(int temperature) {
        int rgb = temperatureToColor(temperature);
        // Near 6500 K the color is forced to white: then rr, gg and bb are all 1, every gain comes
        // out 1, and the slot is the identity.
        if (Math.abs(temperature - 6500) < 10) {
            rgb = 0xffffffff;
        }
        int red = Color.red(rgb);
        int grn = Color.green(rgb);
        int blu = Color.blue(rgb);
        float rr = (float)red/255f;
        float gg = (float)grn/255f;
        float bb = (float)blu/255f;
        // Gains are normalized to green; green is then lowered in proportion to the stronger side,
        // and red and blue are multiplied by it. Example: 3000 K gives (255,177,109), so r=1.441
        // and b=0.616; rr>gg gives g=1-0.441*0.213/0.715=0.869, making the diagonal about (1.25,
        // 0.87, 0.54).
        float r = rr/gg;
        float g = 1f;
        float b = bb/gg;
        if (rr > gg) {
            g = 1f - (r - 1f)*0.213f/0.715f;
            r *= g;
            b *= g;
        }
        else {
            g = 1f - (b - 1f)*0.072f/0.715f;
            r *= g;
            b *= g;
        }
        float[] mat = new float[] {
                r, 0, 0, 0, 0,
                0, g, 0, 0, 0,
                0, 0, b, 0, 0,
                0, 0, 0, 1, 0,
        };
        matrices[4].set(mat);
        rebuildFilter();
        notifyListener("temperature", temperature);
    }

    public synchronized void setTintGreen(int value) {
        // value/4 is added to green as a constant offset, and red and blue each get
        // -v*0.7152/0.2848/2. For example, value 20 gives +5 on green and about -6.28 on red and
        // blue.
        float v = (float)value/4f;
        float r = 1f;
        float g = 1f;
        float b = 1f;
        float o1 = -v*0.7152f/(1f - 0.7152f)/2f;
        float o2 = v;
        float o3 = -v*0.7152f/(1f - 0.7152f)/2f;
        float[] mat = new float[] {
                r, 0, 0, 0, o1,
                0, g, 0, 0, o2,
                0, 0, b, 0, o3,
                0, 0, 0, 1, 0,
        };
        matrices[5].set(mat);
        rebuildFilter();
        notifyListener("tintGreen", value);
    }
}
