/*
 * Uri parameter holding a current and a default Uri, either of which may be null; reset copies the
 * default back.
 */
package lib.image.filter;

import android.net.Uri;

public class UriParameter extends Parameter {

    private Uri value, defaultValue;

    public UriParameter(String name, String description, Uri value) {
        super(name, description);
        this.defaultValue = value;
        this.value = this.defaultValue;
    }

    public Uri getValue() {
        return value;
    }

    /**
     * Accepts null, which isChanged treats as unchanged only when the default is also null.
     */
    public void setValue(Uri value) {
        this.value = value;
    }

    @Override
    public void reset() {
        this.value = this.defaultValue;
    }

    @Override
    public boolean isChanged() {
        // A null current value counts as changed only if the default is not null.
        return this.value == null ? this.defaultValue != null : !(this.value.equals(this.defaultValue));
    }
}
