package lib.image.filter;

import java.util.Objects;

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
        // The current value is null after setValue(null) or when the default is null;
        // the comparison handles that case.
        return !Objects.equals(this.value, this.defaultValue);
    }
}
