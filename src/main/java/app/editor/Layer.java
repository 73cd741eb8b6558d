/*
 * Base for a tool layer drawn over a CropView. Subclasses supply a name, drawing, touch handling
 * and reset. The base gives them the view's size less a 4-pixel margin, redraw requests, a
 * visibility flag, and a way to send ToolEvents to one listener on the view's UI thread.
 */
package app.editor;

import android.graphics.Canvas;

public abstract class Layer {
    
    private final CropView view;
    private Listener listener;
    private boolean visible;
    
    public abstract String getName();
    abstract void draw(Canvas canvas);
    abstract boolean onTouch(int action, float x, float y);
    abstract void reset();

    public static interface Listener {
        public abstract void onEvent(ToolEvent event);
    }    
    
    public static class ToolEvent {
        
        private final String name;
        private final int code;
        private final Object payload;
        
        public ToolEvent(String name, int code, Object payload) {
            this.name = name;
            this.code = code;
            this.payload = payload;
        }

        public int getCode() {
            return this.code;
        }
        
        public Object getPayload() {
            return this.payload;
        }       
    }   
    
    public Layer(CropView view) {
        this.view = view;
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public int getWidth() {
        // Reports 4 pixels less than the view, and 0 when there is no view, so a 100-pixel-wide
        // view gives 96.
        return (this.view == null)? 0 : this.view.getWidth() - 4;
    }
    
    public int getHeight() {
        return (this.view == null)? 0 : this.view.getHeight() - 4;
    }

    /**
     * The event is dropped if there is no listener or no view. Otherwise it is queued on the
     * view's thread and tagged with getName. An exception from the listener is printed and does
     * not reach the caller.
     */
    protected void postEvent(final int code, final Object obj) {
        if(this.listener != null && this.view != null) {
            this.view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the listener field when the task runs, so a listener set after
                        // posting but before the run gets the event.
                        listener.onEvent(new ToolEvent(getName(), code, obj));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    public void redraw() {
        if(this.view != null) {
            // invalidate must be called on the UI thread. Use redrawAsync from other threads.
            this.view.invalidate();
        }
    }
    
    public void redrawAsync() {
        if(this.view != null) {
            this.view.postInvalidate();
        }
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Uses postInvalidate so visibility can be changed from any thread.
        redrawAsync();
    }
    
    public boolean isVisible() {
        return this.visible;
    }
}
