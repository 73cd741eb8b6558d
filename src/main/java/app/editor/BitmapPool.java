/*
 * Keeps twelve numbered bitmap slots, ids 1 to 12, as an undo/redo history, moving each slot among
 * three lists: used, recycled and available. The used list holds the newest slot at index 0.
 * acquire stores a new bitmap in a free slot. release steps back by loading the slot at used index
 * 1 and moving the current one to recycled. restore moves the newest recycled slot back to the
 * front of used. Every method is synchronized, and each one except getMode and setMode does
 * nothing while BitmapHolder reports the mode as invalid.
 */
package app.editor;

import android.graphics.Bitmap;

import java.util.ArrayList;

import lib.image.bitmap.BitmapHolder;

//
// Holds used, recycled, or available bitmap slots.
//   - recycled slots can be restored to used slots
//   - recycled slots become available when a new bitmap is acquired
//
public class BitmapPool {

    private static class Slot {
        int slotId;
        Bitmap.Config config;
        boolean hasAlpha;
    }

    // used: currently used bitmaps
    // recycled: bitmaps removed by undo operations
    // available: reusable bitmap slots
    private ArrayList<Slot> used = new ArrayList<Slot>();
    private ArrayList<Slot> recycled = new ArrayList<Slot>();
    private ArrayList<Slot> available = new ArrayList<Slot>();

    private int mode;

    public BitmapPool() {
        this.mode = 1;

        for (int i = 0; i < 12; i++) {
            Slot slot = new Slot();
            slot.slotId = i + 1;
            slot.config = Bitmap.Config.ARGB_8888;
            slot.hasAlpha = true;
            this.available.add(slot);
        }
    }

    // make all slots available
    public synchronized void recycleAll() {
        available.addAll(used);
        available.addAll(recycled);
        used.clear();
        recycled.clear();
    }

    public synchronized int getMode() {
        return this.mode;
    }

    /**
     * Returns the previous mode. All slots are freed only when the change flips the mode between
     * valid and invalid. A change between two valid modes keeps the history.
     */
    public synchronized int setMode(int mode) {
        int prevMode = this.mode;
        if(this.mode != mode) {
            this.mode = mode;
            if(BitmapHolder.isValidMode(prevMode) !=
                BitmapHolder.isValidMode(this.mode)) {
                recycleAll();
            }
        }
        return prevMode;
    }

    // create next used bitmap
    public synchronized boolean acquire(BitmapHolder holder) {

        if(!BitmapHolder.isValidMode(this.mode)) {
            return false;
        }
        else if(!holder.isAvailable()) {
            return false;
        }

        // The list stays non-empty here: the twelve slots never leave the three lists, and every
        // acquire caps used at eleven and empties recycled.
        Slot slot = available.get(0);
        slot.config = holder.getConfig();
        // Only ARGB_8888 is treated as having alpha, so any other config the holder reports is
        // stored without it.
        slot.hasAlpha = (slot.config == Bitmap.Config.ARGB_8888);

        // If the holder cannot store the entry, the lists are left unchanged and the call fails.
        if(!holder.loadEntry(slot.slotId, slot.hasAlpha, this.mode, RecentImages.getStamp())) {
            return false;
        }

        available.remove(slot);
        used.add(0, slot);

        // move outdated slots to available
        for(int i = used.size() - 1; i >= 11; i--) {
            available.add(used.remove(i));
        }

        // discarded recycled slots become reusable
        available.addAll(recycled);
        recycled.clear();

        return true;
    }

    // release current used bitmap
    public synchronized boolean release(BitmapHolder holder) {
        // At least two used slots are needed, because undo shows the previous one and the current
        // one must remain to be restored.
        if(!BitmapHolder.isValidMode(this.mode) || used.size() <= 1) {
            return false;
        }

        Slot slot = used.get(1);
        if(!holder.loadStored(slot.slotId, slot.config, slot.hasAlpha, RecentImages.getStamp())) {
            return false;
        }

        // Put first in recycled so that restore brings back the most recently undone slot first.
        recycled.add(0, used.remove(0));
        return true;
    }

    // resurrect previous bitmap
    public synchronized boolean restore(BitmapHolder holder) {
        if(!BitmapHolder.isValidMode(this.mode) || recycled.size() <= 0) {
            return false;
        }

        Slot slot = recycled.get(0);
        if(!holder.loadStored(slot.slotId, slot.config, slot.hasAlpha, RecentImages.getStamp())) {
            return false;
        }

        recycled.remove(0);
        used.add(0, slot);
        return true;
    }

    /**
     * Returns the position of the oldest used slot, never below 0, and 0 when the mode is invalid.
     */
    public synchronized int getLastIndex() {
        int index = 0;
        if(BitmapHolder.isValidMode(this.mode)) {
            index = used.size() - 1;
            if(index < 0) {
                index = 0;
            }
        }
        return index;
    }

    public synchronized int getRecycledCount() {
        return (BitmapHolder.isValidMode(this.mode))? recycled.size() : 0;
    }
}
