/*
 * Callbacks a view receives on show, hide, key press and done.
 */
package lib.ui.widget;

//用户视图回调
public interface ViewCallbacks {
    void onShow();
    void onHide();
    boolean onKey(int keyCode);
    void onDone();
}
