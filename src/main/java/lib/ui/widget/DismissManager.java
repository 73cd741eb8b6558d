/*
 * Tracks open popups and dialogs so they can be closed in groups. Each registrant is stored with a
 * flag: dismissFlagged closes those registered with true, dismissAll closes every one, and
 * dismissNonModal closes those whose isModal is false. Entries leave the map before their dismiss
 * runs, so the unregister call a registrant makes while closing finds nothing.
 * requestDismissNonModal acts at once while paused; otherwise it only sets pending, and the next
 * pause() performs the deferred non-modal dismissal.
 */
package lib.ui.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DismissManager {

	private boolean paused = false;
	private boolean pending = false;

	private HashMap<Dismissible, Boolean> entries = new HashMap<Dismissible, Boolean>();

	synchronized public void register(Dismissible sender, boolean flag) {
		sender.setDismissManager(this);
		entries.put(sender, flag);
	}

	synchronized public void unregister(Dismissible sender) {
		try {
			if (entries.containsKey(sender)) {
				entries.remove(sender);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Matches are collected first and removed in a second loop, because removing from the map
	 * while iterating its entry set would throw.
	 */
	synchronized private void removeAndDismiss(boolean all) {
		ArrayList<Dismissible> list = new ArrayList<Dismissible>();

		for (Map.Entry<Dismissible, Boolean> e : entries.entrySet()) {
			Dismissible sender = e.getKey();
			boolean flag = e.getValue();

			if (flag || all) {
				list.add(sender);
			}
		}

		for (Dismissible sender : list) {
			entries.remove(sender);
			sender.dismiss();
		}
	}

	synchronized public void requestDismissNonModal() {
		if (paused) {
			pending = false;
			dismissNonModal();
		} else {
			pending = true;
		}
	}

	synchronized public void dismissNonModal() {
		ArrayList<Dismissible> list = new ArrayList<Dismissible>();

		for (Map.Entry<Dismissible, Boolean> e : entries.entrySet()) {
			Dismissible sender = e.getKey();

			if (!sender.isModal()) {
				list.add(sender);
			}
		}

		for (Dismissible sender : list) {
			entries.remove(sender);
			sender.dismiss();
		}
	}

	public void dismissFlagged() {
		removeAndDismiss(false);
	}

	public void pause() {
		paused = true;
		if (pending) {
			pending = false;
			dismissNonModal();
		}
	}

	public void resume() {
		paused = false;
	}

	public void dismissAll() {
		removeAndDismiss(true);
	}
}
