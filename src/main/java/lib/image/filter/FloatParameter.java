/*
 * Float parameter clamped to a min..max range. It carries a step count for slider-style controls
 * and a pluggable formatter that defaults to a percentage of max.
 */
package lib.image.filter;

public class FloatParameter extends Parameter {

    private int stepCount;
    private float currentValue, defaultValue, minimum, maximum;
    private FloatFormatter formatter;

    public FloatParameter(String name, String description, float min, float max, float current) {
        super(name, description);
        this.minimum = min;
        this.maximum = max;
        currentValue = current;
        defaultValue = current;
        formatter = new PercentFormatter(max);
    }

    public void setFormatter(FloatFormatter formatter) {
        this.formatter = formatter;
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public float getCurrentValue() {
        return currentValue;
    }

    /**
     * An explicit positive step count wins. Otherwise the count is 100000 divided by the larger
     * magnitude of min and max, and at least 1: min -1 and max 2 give 50000, max 0 gives 1, and
     * max 200000 gives 1.
     */
    public int getStepCount() {
        if (stepCount > 0) {
            return stepCount;
        } else {
            float max = Math.max(Math.abs(minimum), Math.abs(maximum));
            int step = 1;
            if (max > 0)
                step = (int) Math.max(100000f / max, 1);
            return step;
        }
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public String formatValue(float value) {
        String s;
        if (formatter != null) {
            // Passes the stored stepCount field, which is 0 until setStepCount is called, not the
            // count derived in getStepCount.
            s = formatter.format(value, stepCount);
        } else {
            s = "" + value;
        }
        return s;
    }

    /**
     * Clamps into range: with min 0 and max 1, 1.5 stores 1 and -0.2 stores 0.
     */
    public void setCurrentValue(float value) {
        if (value < minimum) {
            value = minimum;
        } else if (value > maximum) {
            value = maximum;
        }
        this.currentValue = value;
    }

    @Override
    public void reset() {
        currentValue = defaultValue;
    }

    @Override
    public boolean isChanged() {
        // Uses exact float comparison, so any difference counts as a change.
        return currentValue != defaultValue;
    }

    public interface FloatFormatter {
        String format(float value, int stepCount);
    }

    public static class PercentFormatter implements FloatFormatter {

        private float base;

        public PercentFormatter(float base) {
            this.base = base;
        }

        @Override
        public String format(float value, int stepCount) {
            // Tenths of a percent, truncated toward zero: 0.3333 over a base of 1 gives 333, shown
            // as 33.3%.
            int numValue = (int) (1000 * value / base);
            return (numValue / 10.0) + "%";
        }
    }
}
