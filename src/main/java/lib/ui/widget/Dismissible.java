/*
 * Contract for anything DismissManager can register, close and sort by modality.
 */
package lib.ui.widget;

public interface Dismissible {
	public void setDismissManager(DismissManager manager);

	boolean isModal();

	public void dismiss();
}
