/*
 * A mutable record of an editor change: a type code, a target name, an optional bitmap with its
 * size, and one spare int, float and Object argument whose meaning depends on the type.
 */
package app.editor;

import android.graphics.Bitmap;

public class ChangeEvent {

    /**
     * Indexed by the type code, so the position of each name is its code: 0 is None and 21 is Tap.
     */
    private static final String[] typeNames = {
        "None", "ModeIn", "ModeOut", "BitmapLoaded", "BitmapChanged", "ZoomChanged",
        "ColorChanged", "FilterChanged", "FilterModeChanged", "FilterShapeChanged",
        "FilterBrushChanged",  "OverlayController", "OverlayGraphicObjectChanged", "DrawingChanged",
        "PixelChanged", "CloneChanged", "ObjectChanged", "RotationChanged", "CropChanged",
        "ResizeChanged",  "ColorPickerChanged", "Tap" };

    public int type, width, height;
    public Bitmap bitmap;
    public Object argObject;
    public float argFloat;
    public int argInt;
    public String target;

    public ChangeEvent(int type, String target, Bitmap bitmap, int width, int height, int argInt, float argFloat, Object argObject) {
        this.type = type;
        this.target = target;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.argInt = argInt;
        this.argFloat = argFloat;
        this.argObject = argObject;
    }

    @Override
    public String toString() { 
        // Type must lie between 0 and 21, since it indexes typeNames directly.
        return typeNames[this.type] + ": target=" + this.target + 
                ",width=" + this.width + ",height=" + this.height + ",bitmap=" + this.bitmap + 
                ",argInt=" + this.argInt + ",argFloat=" + this.argFloat + ",argObject=" + this.argObject;          
    }
}
