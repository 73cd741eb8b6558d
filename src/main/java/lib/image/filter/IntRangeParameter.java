/*
 * Int parameter clamped to min..max. It can carry an optional second value, and its display
 * formatter falls back to a percentage of a scale that starts out equal to max.
 */
package lib.image.filter;

public class IntRangeParameter extends Parameter {

    private int minimum, unsetValue, maximum;
    private int value, defaultValue;
    private int scale;
    private IntFormatter formatter;

    public IntRangeParameter(String name, String description, int min, int unsetValue, int max, int current) {
        super(name, description);
        this.minimum = min;
        this.unsetValue = unsetValue;
        this.maximum = max;
        this.defaultValue = current;
        value = current;
        scale = max;
        formatter = null;
    }

    public IntRangeParameter(String name, String description, int min, int max, int current) {
        // Integer.MIN_VALUE marks that there is no second value, which is what hasSecondValue
        // tests for.
        this(name, description, min, Integer.MIN_VALUE, max, current);
    }

    public void setFormatter(IntFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Changes only the percentage denominator used by format, not the clamping range.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }
    public int getMinimum() {
        return minimum;
    }

    public boolean hasSecondValue() {
        return unsetValue != Integer.MIN_VALUE;
    }

    public int getSecondValue() {
        return unsetValue;
    }
    public int getMaximum() {
        return maximum;
    }

    public int getValue() {
        return value;
    }

    /**
     * Clamps into range: with min 0 and max 100, 150 stores 100.
     */
    public void setValue(int value) {
        if (value < minimum) {
            value = minimum;
        } else if (value > maximum) {
            value = maximum;
        }
        this.value = value;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public String format(int value) {
        if (formatter != null) {
            return formatter.format(value);
        } else {
            // Integer math keeps one decimal by multiplying by 1000 and then dividing by 10: value
            // 37 with scale 200 gives 185, shown as 18.5%. A scale of 0 throws
            // ArithmeticException.
            return (value * 1000 / scale) / 10f + "%";
        }
    }

    @Override
    public void reset() {
        value = defaultValue;
    }

    @Override
    public boolean isChanged() {
        return value != defaultValue;
    }

    public interface IntFormatter {
        String format(int value);
    }
}
