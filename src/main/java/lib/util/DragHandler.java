/*
 * An Android Handler that forwards each message to a callback held only through a weak reference,
 * so the handler does not keep the callback reachable. Once the callback is collected or release
 * clears it, messages are dropped.
 */
package lib.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class DragHandler extends Handler {
	
	public static interface HandlerCallback {
		void handleMessage(DragHandler handler, Message msg);
	}
	
	private final WeakReference<HandlerCallback> listenerRef;
	
	public DragHandler(HandlerCallback listener) {
		listenerRef = new WeakReference<HandlerCallback>(listener);
	}
	
	@Override
	public final void handleMessage(Message msg) {
		HandlerCallback listener = listenerRef.get();
		if (listener != null)
			listener.handleMessage(this, msg);
	}
	
	public final void release() {
		listenerRef.clear();
	}
}
