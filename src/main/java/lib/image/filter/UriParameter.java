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

    public void setValue(Uri value) {
        this.value = value;
    }

    @Override
    public void reset() {
        this.value = this.defaultValue;
    }

    @Override
    public boolean isChanged() {
        // Throws NullPointerException if the current value is null.
        return !(this.value.equals(this.defaultValue));
    }
}
