/*
 * Unbounded int parameter whose default comes from the constructor's min, plus a bit field of
 * flags that is queried one bit at a time.
 */
package lib.image.filter;

public class IntParameter extends Parameter {

    private int defaultValue;
    private int value;
    private int flags;

    public IntParameter(String name, String description, int min, int flags) {
        super(name, description);
        defaultValue = min;
        value = min;
        this.flags = flags;
    }


    public int getValue() {
        return value;
    }

    /**
     * Stores the value as given, with no clamping.
     */
    public void setValue(int value) {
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


    /**
     * Each hasFlag method tests one bit: flags 5 makes hasFlag1 and hasFlag4 true and the other
     * two false.
     */
    public boolean hasFlag1() {
        return (flags & 0x00000001) != 0;
    }

    public boolean hasFlag2() {
        return (flags & 0x00000002) != 0;
    }

    public boolean hasFlag4() {
        return (flags & 0x00000004) != 0;
    }

    public boolean hasFlag8() {
        return (flags & 0x00000008) != 0;
    }
}
