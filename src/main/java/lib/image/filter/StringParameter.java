/*
 * Text parameter with a default value, a current value and a flag that isEditable reports.
 */
package lib.image.filter;

public class StringParameter extends Parameter {

    private String defaultValue;
    private String value;
    private boolean multiline;

    public StringParameter(String name, String description, String value, boolean multiline) {
        super(name, description);
        this.defaultValue = value;
        this.value = this.defaultValue;
        this.multiline = multiline;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void reset() {
        this.value = this.defaultValue;
    }

    @Override
    public boolean isChanged() {
        // Calls equals on the current value, so a null value, from the constructor or from
        // setValue(null), throws NullPointerException.
        return !(this.value.equals(this.defaultValue));
    }

    public boolean isEditable() {
        return multiline;
    }
}
