/*
 * Integer angle parameter that starts at and resets to the constructor's min, and counts as
 * changed whenever its value differs from that start.
 */
package lib.image.filter;

public class AngleParameter extends Parameter {

    private int defaultValue;
    private int value;

    public AngleParameter(String name, String description, int min) {
        super(name, description);
        defaultValue = min;
        value = min;
    }

    public int getValue() {
        return value;
    }

    /**
     * Out-of-range input becomes 0 instead of wrapping, so 360 and -10 both store 0.
     */
    public void setValue(int value) {
        if (value < 0) {
            value = 0;
        } else if (value >= 360){
            value = 0;
        }
        this.value = value;
    }

    @Override
    public void reset() {
        this.value = this.defaultValue;
    }

    @Override
    public boolean isChanged() {
        return this.value != this.defaultValue;
    }
}
