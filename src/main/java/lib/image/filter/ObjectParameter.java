package lib.image.filter;

import lib.shape.FontEntry;

public class ObjectParameter extends Parameter {

    private FontEntry value, defaultValue;

    public ObjectParameter(String name, String description, FontEntry value) {
        super(name, description);
        this.defaultValue = value;
        this.value = this.defaultValue;
    }

    public FontEntry getValue() {
        return value;
    }

    public void setValue(FontEntry value) {
        this.value = value;
    }

    @Override
    public void reset() {
        this.value = this.defaultValue;
    }

    @Override
    public boolean isChanged() {
        // Throws NullPointerException if the current value is null, which it is after
        // setValue(null) or when the default is null.
        return !(this.value.equals(this.defaultValue));
    }
}
