/*
 * Abstract base that gives each filter parameter a name and description, leaving reset and
 * isChanged to subclasses; BaseFilter calls these two across its whole parameter list.
 */
package lib.image.filter;

public abstract class Parameter {

    private final String name;
    private final String description;

    public Parameter(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    public abstract void reset();

    public abstract boolean isChanged();
}
