/*
 * Selection among a fixed array of named options, tracked as an index that starts at and resets to
 * a default, and counts as changed whenever it differs from that default.
 */
package lib.image.filter;

public class ChoiceParameter extends Parameter {

    private ChoiceOption[] options;
    private int defaultIndex;
    private int index;

    /**
     * defaultIndex must be a valid index into options for getSelectedOption to work before any
     * selection is made.
     */
    public ChoiceParameter(String name, String description, ChoiceOption[] options, int defaultIndex) {
        super(name, description);
        this.options = options;
        this.defaultIndex = defaultIndex;
        this.index = defaultIndex;
    }

    public ChoiceOption[] getOptions() {
        return options;
    }

    public int getIndex() {
        return index;
    }

    /**
     * There is no range check here; an index outside options makes getSelectedOption throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public ChoiceOption getSelectedOption() {
        return options[index];
    }

    /**
     * Matches the name exactly and is case-sensitive. If no name matches, the index falls back
     * to the default.
     */
    public void selectByName(String name) {
        final int count = options.length;
        for (int i = 0; i < count; i++) {
            // Throws NullPointerException if an option has a null name.
            if (options[i].name.equals(name)) {
                this.index = i;
                return;
            }
        }
        this.index = defaultIndex;
    }

    @Override
    public void reset() {
        this.index = defaultIndex;
    }

    @Override
    public boolean isChanged() {
        return this.index != defaultIndex;
    }

    /**
     * Pairs a name, which selectByName matches against, with a value string; both fields are
     * public and mutable.
     */
    public static class ChoiceOption {
        public String name;
        public String value;

        public ChoiceOption(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
