/*
 * Key-value store where every typed setter turns its value into a String and each getter parses it
 * back. Getters return the default when the key is absent, and most also return it when parsing
 * fails, after printing the error. serialize and load use "k=v" pairs joined by '&'. serializeTo
 * and loadPair write and read one pair per line, and the caller splits the lines. encodeText and
 * decodeText escape the separators so they survive inside keys and values. Pair order follows
 * HashMap iteration and is unspecified.
 */
package lib.shape;

import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ParamStore {

    /**
     * Declared as Object, but every setter stores a String; the instanceof checks elsewhere skip
     * anything else.
     */
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public void clear() {
        values.clear();
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, value ? "1" : "0");
    }

    public boolean getBoolean(String key, boolean defval) {
        boolean ret = defval;
        Object value = values.get(key);
        if (value != null) {
            try {
                // Setters write "1" or "0", and any positive integer also reads as true.
                // Non-numeric text such as "true" keeps the default.
                ret = (Integer.parseInt((String) value) > 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return (ret);
    }

    public void setInt(String key, int value) {
        values.put(key, "" + value);
    }

    public int getInt(String key, int defval) {
        int ret = defval;
        Object value = values.get(key);
        if (value != null) {
            try {
                ret = Integer.parseInt((String) value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return (ret);
    }

    public void setFloat(String key, float value) {
        // Float's decimal text reads back to the same float through parseFloat, e.g. 0.5f is
        // stored as "0.5".
        values.put(key, "" + value);
    }

    public float getFloat(String key, float defval) {
        float ret = defval;
        Object value = values.get(key);
        if (value != null) {
            try {
                ret = Float.parseFloat((String) value);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return(ret);
    }

    public void setString(String key, String value) {
        // Null is stored as "", so getString then returns "" rather than the default.
        values.put(key, (value != null ? value : ""));
    }

    public String getString(String key, String defval) {
        String ret = defval;
        Object value = values.get(key);
        if (value != null && value instanceof String) {
            ret = (String) value;
        }
        return (ret);
    }

    /**
     * Nests a whole map in one value as escaped "k=v&k=v", skipping entries whose key or value is
     * null. When the store is serialized the value is escaped again: "&" becomes "%26" and then
     * "%2526". load decodes it once and getMap decodes it again, restoring the original.
     */
    public void setMap(String key, Map<String, String> value) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, String> e : value.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k == null || v == null) {
                continue;
            }
            if (index > 0) {
                sb.append("&");
            }
            sb.append(encodeText(k));
            sb.append("=");
            sb.append(encodeText(v));
            index++;
        }
        values.put(key, sb.toString());
    }

    public Map<String, String> getMap(String key, Map<String, String> defval) {
        // When the key is present, a new map is returned even if no pair parses. Pairs without '='
        // or with an empty key are skipped, and keys and values are trimmed.
        Map<String, String> ret = defval;
        Object value = values.get(key);
        if (value != null && value instanceof String) {
            ret = new HashMap<String, String>();
            String[] list = ((String) value).split("&");
            for (String item : list) {
                item = item.trim();
                if (item.length() > 0) {
                    int equalPos = item.indexOf("=");
                    if (equalPos > 0) {
                        String k = decodeText(item.substring(0, equalPos).trim());
                        String v = decodeText(item.substring(equalPos + 1).trim());
                        ret.put(k, v);
                    }
                }
            }
        }
        return (ret);
    }

    public void setRect(String key, Rect value) {
        // Written as "left,top,right,bottom", e.g. "0,0,10,20".
        values.put(key, "" + value.left + "," + value.top + "," + value.right + "," + value.bottom);
    }

    public Rect getRect(String key, Rect defval) {
        Rect ret = defval;
        Object value = values.get(key);
        if (value != null) {
            try {
                String[] list = ((String) value).split(",");
                // Fewer than four fields keeps the default and extra fields are ignored; a
                // non-integer field throws, the error is caught, and the default is kept.
                if (list.length >= 4) {
                    ret = new Rect(Integer.parseInt(list[0]), Integer.parseInt(list[1]), Integer.parseInt(list[2]), Integer.parseInt(list[3]));
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return(ret);
    }

    public void setRectF(String key, RectF value) {
        values.put(key, "" + value.left + "," + value.top + "," + value.right + "," + value.bottom);
    }

    public RectF getRectF(String key, RectF defval) {
        RectF ret = defval;
        Object value = values.get(key);
        if (value != null) {
            try {
                String[] list = ((String) value).split(",");
                // Same layout as getRect, parsed as floats; any parse failure keeps the default.
                if (list.length >= 4) {
                    ret = new RectF(Float.parseFloat(list[0]), Float.parseFloat(list[1]), Float.parseFloat(list[2]), Float.parseFloat(list[3]));
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return(ret);
    }

    public void setUri(String key, Uri value) {
        // Null is stored as "", so a later getUri returns Uri.parse("") rather than the default.
        values.put(key, value != null ? value.toString() : "");
    }
    public Uri getUri(String key, Uri defval) {
        Uri ret = defval;
        Object value = values.get(key);
        if (value != null) {
            try {
                ret = Uri.parse((String) value);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return(ret);
    }

    public void setValue(String key, FontEntry value) {
        // Only the font's path is stored; getValue resolves it back through FontEntry.findByPath.
        values.put(key, value.getPath());
    }
    public FontEntry getValue(String key, FontEntry defval) {
        FontEntry ret = defval;
        Object value = values.get(key);
        if (value != null && value instanceof String) {
            try {
                ret = FontEntry.findByPath((String) value);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return (ret);
    }

    /**
     * Example: a="1" and b="x=y" produce "a=1&b=x%3dy", with the pairs in HashMap order.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (!(v instanceof String)) {
                continue;
            }
            if (index > 0) {
                sb.append('&');
            }
            sb.append(encodeText(k));
            sb.append("=");
            sb.append(encodeText((String) v));
            index++;
        }
        return (sb.toString());
    }

    public void load(String data) {
        // Clearing first means earlier keys do not survive a load.
        values.clear();
        // Splitting "" yields one empty item, which is skipped, so load("") leaves an empty store.
        String[] list = data.split("&");
        for (String item : list) {
            item = item.trim();
            if (item.length() > 0) {
                // The first '=' is the separator, because any '=' inside a key or value was
                // escaped as %3d.
                int equalPos = item.indexOf("=");
                if (equalPos > 0) {
                    String k = decodeText(item.substring(0, equalPos).trim());
                    String v = decodeText(item.substring(equalPos + 1).trim());
                    values.put(k, v);
                }
            }
        }
    }

    /**
     * Appends to the caller's builder without clearing it: pairs are separated by '\n', with
     * nothing before the first pair and no trailing newline. Raw newlines in values are escaped as
     * %0a, so each pair stays on one line.
     */
    public void serializeTo(StringBuilder sb) {
        int index = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String k =e. getKey();
            Object v = e.getValue();
            if (!(v instanceof String)) {
                continue;
            }
            if (index > 0) {
                sb.append('\n');
            }
            sb.append(encodeText(k));
            sb.append("=");
            sb.append(encodeText((String) v));
            index++;
        }
    }

    /**
     * Adds one line to the store without clearing it, so repeated calls accumulate. Returns false
     * for an empty line or one whose '=' is missing or comes first.
     */
    public boolean loadPair(String data) {
        boolean ret = false;
        if (data.length() > 0) {
            int equalPos = data.indexOf("=");
            if (equalPos > 0) {
                String k = decodeText(data.substring(0, equalPos).trim());
                String v = decodeText(data.substring(equalPos + 1).trim());
                values.put(k, v);
                ret = true;
            }
        }
        return(ret);
    }

    // escapes the characters used as separators in the serialized form
    private static String encodeText(String str) {
        // '%' is escaped first so the escapes added afterwards are not escaped a second time, e.g.
        // "50%&" becomes "50%25%26".
        return (str
                .replace("%", "%25")
                .replace("&", "%26")
                .replace("=", "%3d")
                .replace("\r", "%0d")
                .replace("\n", "%0a")
        );
    }

    private static String decodeText(String str) {
        // "%25" is undone last, so "%2526" becomes "%26" and not "&", matching one level of
        // encodeText. Only the lowercase forms are recognized.
        return (str
                .replace("%0a", "\n")
                .replace("%0d", "\r")
                .replace("%3d", "=")
                .replace("%26", "&")
                .replace("%25", "%")
        );
    }
}
