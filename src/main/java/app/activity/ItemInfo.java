/*
 * Mutable record of an item's width, height and label, plus a selection flag that starts false.
 */
package app.activity;

public class ItemInfo {
    public String label;
    public int height;
    public int width;
    public boolean selected;

    public ItemInfo(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
        this.selected = false;
    }
}
