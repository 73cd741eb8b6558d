/*
 * Abstract callback with one hook that receives a changed EditableItem.
 */
package lib.shape;

public abstract class TextObjectCallback {
	public abstract void onObjectChanged(EditableItem textObj);
}
