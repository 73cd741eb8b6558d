/*
 * Adapter for the layer list of a LayerStack, showing the topmost layer first and one extra footer
 * row of text whenever any layer exists. A row position maps to a stack index as (count - 1 -
 * position), and layer rows offer visibility and lock buttons, a thumbnail that selects, and a
 * drag handle with view id 1000. Reordering by drag happens in canMove, which edits the host's
 * list in place and moves all selected layers together; onDragStart and onDragEnd push history
 * only when the drag position changed. Each click handler updates the layer, then notifies the
 * host listener.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.storage.ScreenUtils;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.WidgetUtils;

import java.util.ArrayList;

public class LayerListAdapter extends SortableAdapter {

    /**
     * When true, thumbnail taps toggle a layer in the multi-selection; otherwise they select that
     * layer alone.
     */
    private boolean selectionMode = false;
    private final LayerStack host;
    private int savedPosition;

    public LayerListAdapter(LayerStack context) {
        host = context;
    }

    public void refreshSelectionMode() {
        // Selection mode follows the host: on only while more than one layer is selected.
        selectionMode = host.getSelectedCount() > 1;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean enabled) {
        if (enabled != this.selectionMode) {
            this.selectionMode = enabled;
            // Turning the mode off passes null to setSelectedLayer and notifies the host; turning
            // it on does nothing more.
            if (!this.selectionMode) {
                host.setSelectedLayer(null, true);
                host.notifyStackListener();
            }
        }
    }

    public int findSelectedIndex() {
        int count = host.getLayerCount();
        int max = count - 1;
        int idx = host.findTopSelectedIndex();
        // Reverses the index into a row position, e.g. 5 layers with top selected index 1 gives
        // row 3; -1 when nothing is selected or the index is out of range.
        return (idx >= 0 && idx <= max) ? max - idx : -1;
    }

    @Override
    public int getCount() {
        // One row per layer plus the footer; an empty stack shows no rows at all, not even the
        // footer.
        return host.getLayerCount() > 0 ? host.getLayerCount() + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        int max = host.getLayerCount() - 1;
        // Rows are reversed, e.g. with 3 layers position 0 is index 2; the footer position returns
        // null.
        return (position >= 0 && position <= max) ? host.getLayers().get(max - position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The footer row at the last position is neither enabled nor draggable.
        return position < host.getLayerCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a layer row and type 1 the footer, matching the two view types below.
        return position < host.getLayerCount() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    // View id of the drag handle set in getView
    @Override
    public int getHandleId() {
        return 1000;
    }

    @Override
    public boolean isDraggable(int position) {
        return position < host.getLayerCount();
    }

    @Override
    public boolean canMove(int oldPos, int newPos) {
        // Both positions must be layer rows; they are then turned into stack indices.
        int max = host.getLayerCount() - 1;
        if (oldPos < 0 || oldPos > max) return false;
        if (newPos < 0 || newPos > max) return false;

        oldPos = max - oldPos;
        newPos = max - newPos;
        ArrayList<EditableItem> items = host.getLayers();
        int size = items.size();

        // Dragging an unselected layer swaps just the two entries, leaving any selection in place.
        if (!items.get(oldPos).isSelected()) {
            EditableItem tmp = items.get(oldPos);
            items.set(oldPos, items.get(newPos));
            items.set(newPos, tmp);
            host.notifyStackListener();
            return true;
        }
        // Moving toward index 0: every selected layer shifts down by the same amount, scanning
        // upward so a moved layer is never swapped again.
        if (oldPos > newPos) {
            int moveAmount = oldPos - newPos;
            int loop = 0;
            for (int i = 0; i < size; i++) {
                if (items.get(i).isSelected()) {
                    // If the lowest selected layer would pass index 0 the shift shrinks to fit,
                    // e.g. selected 1 and 3 with oldPos 3, newPos 0 shift by 1 to 0 and 2; a
                    // selected layer already at 0 blocks the move.
                    if (loop == 0 && i < moveAmount) {
                        if (i <= 0) return false;
                        moveAmount = i;
                    }
                    loop++;
                    int dst = i - moveAmount;
                    EditableItem tmp = items.get(i);
                    items.set(i, items.get(dst));
                    items.set(dst, tmp);
                }
            }
            host.notifyStackListener();
            return true;
        }
        // Moving toward the end mirrors the case above, scanning downward so moved layers are not
        // revisited.
        if (oldPos < newPos) {
            int moveAmount = newPos - oldPos;
            int loop = 0;
            for (int i = size - 1; i >= 0; i--) {
                if (items.get(i).isSelected()) {
                    if (loop == 0 && i + moveAmount >= size) {
                        // The shift is limited by the highest selected layer; if it is already
                        // last the move is refused.
                        moveAmount = size - 1 - i;
                        if (moveAmount <= 0) return false;
                    }
                    loop++;
                    int dst = i + moveAmount;
                    EditableItem tmp = items.get(i);
                    items.set(i, items.get(dst));
                    items.set(dst, tmp);
                }
            }
            host.notifyStackListener();
            return true;
        }
        return false;
    }

    @Override
    public void onDragStart() {
        // Remembered so onDragEnd can tell whether the drag changed anything.
        savedPosition = getDragPosition();
    }

    @Override
    public void onDragEnd() {
        // A drag that ends where it started adds no history entry.
        if (getDragPosition() != savedPosition) {
            host.pushHistory();
        }
    }

    /**
     * Uses the same sizes as getView's layer row, e.g. at density 1 on a small screen 64 + 48 + 48
     * + 4 = 164 px.
     */
    public int getRowHeight(Context context) {
        int buttonW, buttonH, thumbSize;
        if (ScreenUtils.getSizeClass(context) >= 3) {
            buttonW = LocaleManager.dpToPx(context, 64);
            buttonH = LocaleManager.dpToPx(context, 64);
            thumbSize = LocaleManager.dpToPx(context, 100);
        } else {
            buttonW = LocaleManager.dpToPx(context, 48);
            buttonH = LocaleManager.dpToPx(context, 48);
            thumbSize = LocaleManager.dpToPx(context, 64);
        }
        return thumbSize + buttonH + buttonW + LocaleManager.dpToPx(context, 4);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int type = getItemViewType(position);
        RowHolder holder;
        // Views are built once per recycled row and found again through the RowHolder tag.
        if (convertView == null) {
            View container;
            if (type == 0) {
                LinearLayout outerLayer = new LinearLayout(context);
                outerLayer.setOrientation(LinearLayout.HORIZONTAL);
                outerLayer.setGravity(Gravity.CENTER_VERTICAL);
                container = outerLayer;

                LinearLayout buttonContainer = new LinearLayout(context);
                buttonContainer.setOrientation(LinearLayout.VERTICAL);
                outerLayer.addView(buttonContainer);
                int buttonW, buttonH, thumbSize;
                if (ScreenUtils.getSizeClass(context) >= 3) {
                    buttonW = LocaleManager.dpToPx(context, 64);
                    buttonH = LocaleManager.dpToPx(context, 64);
                    thumbSize = LocaleManager.dpToPx(context, 100);
                } else {
                    buttonW = LocaleManager.dpToPx(context, 48);
                    buttonH = LocaleManager.dpToPx(context, 48);
                    thumbSize = LocaleManager.dpToPx(context, 64);
                }

                ImageButton visibilityButton = new ImageButton(context);
                visibilityButton.setMinimumWidth(buttonW);
                visibilityButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_visibility_on));
                // The listener reads the layer from the button tag, which is set each time the row
                // is bound.
                visibilityButton.setOnClickListener(visibilityListener);
                buttonContainer.addView(visibilityButton);
                trackView(visibilityButton);

                ImageButton lockButton = new ImageButton(context);
                lockButton.setMinimumWidth(buttonW);
                lockButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_lock));
                lockButton.setOnClickListener(lockListener);
                buttonContainer.addView(lockButton);
                trackView(lockButton);

                LinearLayout ltmLayer = new LinearLayout(context);
                ltmLayer.setOrientation(LinearLayout.VERTICAL);
                ltmLayer.setGravity(Gravity.CENTER_HORIZONTAL);
                int ltpad = LocaleManager.dpToPx(context, 2);
                ltmLayer.setPadding(0, ltpad, 0, ltpad);
                LinearLayout.LayoutParams ltmSizing = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Weight 1 lets the thumbnail column take the width left over by the buttons and
                // handle.
                ltmSizing.weight = 1.0f;
                outerLayer.addView(ltmLayer, ltmSizing);

                ThumbView thumbView = new ThumbView(context);
                thumbView.setOnClickListener(selectListener);
                ltmLayer.addView(thumbView, new LinearLayout.LayoutParams(thumbSize, thumbSize));

                ImageView handleView = new ImageView(context);
                // Must equal getHandleId so the sortable list knows which view starts a drag.
                handleView.setId(1000);
                handleView.setScaleType(ImageView.ScaleType.CENTER);
                handleView.setBackgroundColor(LocaleManager.getColor(context, R.color.common_dnd_handle_bg));
                handleView.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_move_handle));
                outerLayer.addView(handleView, new LinearLayout.LayoutParams(buttonH, ViewGroup.LayoutParams.MATCH_PARENT));
                trackView(handleView);

                holder = new RowHolder();
                holder.visibilityButton = visibilityButton;
                holder.lockButton = lockButton;
                holder.thumbView = thumbView;
            } else {
                TextView textView = new TextView(context);
                container = textView;
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                int dimPadding = LocaleManager.dpToPx(context, 4);
                textView.setPadding(dimPadding, dimPadding * 2, dimPadding, dimPadding);
                textView.setText(LocaleManager.getString2(context, 153));
                // The footer holder stays empty; getItem returns null for the footer, so its
                // fields are never used.
                holder = new RowHolder();
            }
            container.setTag(holder);
            convertView = container;
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        EditableItem layer = (EditableItem) getItem(position);
        // Skipped for the footer, which has no layer.
        if (layer != null) {
            holder.visibilityButton.setTag(layer);
            holder.visibilityButton.setImageDrawable(LocaleManager.getTintedIcon(context, layer.isVisible() ?
                    R.drawable.ic_visibility_on : R.drawable.ic_visibility_off));
            holder.lockButton.setTag(layer);
            holder.lockButton.setSelected(layer.isLocked());
            // The icon is chosen from the selected state set just above.
            holder.lockButton.setImageDrawable(LocaleManager.getTintedIcon(context, holder.lockButton.isSelected() ?
                    R.drawable.ic_lock : R.drawable.ic_unlock));
            holder.thumbView.setLayer(layer);
            // Highlights the row that is being dragged.
            convertView.setBackgroundColor(position == getDragPosition() ?
                    LocaleManager.getColor(context, R.color.widget_item_bg_sel) :
                    LocaleManager.getColor(context, R.color.widget_item_bg_nor));
        }
        return convertView;
    }

    private View.OnClickListener visibilityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditableItem layer = (EditableItem) v.getTag();
            if (layer != null) {
                layer.setVisible(!layer.isVisible());
                notifyDataSetChanged();
                host.notifyStackListener();
                // A visibility change is recorded in history; the lock toggle below is not.
                host.pushHistory();
            }
        }
    };

    private View.OnClickListener lockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditableItem layer = (EditableItem) v.getTag();
            if (layer != null) {
                layer.setLocked(!layer.isLocked());
                notifyDataSetChanged();
                host.notifyStackListener();
            }
        }
    };

    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The layer comes from the thumbnail, set in getView.
            EditableItem layer = ((ThumbView) v).getLayer();
            if (layer != null)
                if (selectionMode) {
                    // In selection mode the tap toggles the layer; otherwise it selects only this
                    // layer.
                    host.toggleLayer(layer, true);
                    host.notifyStackListener();
                } else {
                    host.setSelectedLayer(layer, true);
                    host.notifyStackListener();
                }
        }
    };

    private static class RowHolder {
        public ImageButton visibilityButton;
        public ImageButton lockButton;
        public ThumbView thumbView;
    }

    /**
     * Thumbnail that draws its layer fitted inside the padding, with a border in the accent color
     * when the layer is selected and a mask color otherwise.
     */
    private static class ThumbView extends View {
        private final Paint borderPaint;
        private final int maskColor;
        private final int accentColor;
        private final int borderWidth;
        private final int padding;
        private final RectF bounds;
        private EditableItem layer;

        public ThumbView(Context context) {
            super(context);

            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setDither(false);
            borderPaint.setFilterBitmap(true);

            maskColor = LocaleManager.getColor(context, R.color.common_mask_medium);
            accentColor = LocaleManager.getThemeColor(context, R.attr.colorAccent);
            borderWidth = LocaleManager.dpToPx(context, 3);
            padding = LocaleManager.dpToPx(context, 4);

            bounds = new RectF();
        }

        public EditableItem getLayer() {
            return layer;
        }

        public void setLayer(EditableItem layer) {
            this.layer = layer;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int vw = getWidth();
            int vh = getHeight();
            canvas.save();
            int pw = vw - padding * 2;
            int ph = vh - padding * 2;
            canvas.translate(padding, padding);
            layer.getSortedBounds(bounds);
            // Per-axis scale factors; max(...,1) avoids dividing by zero for flat bounds.
            float dx = pw / Math.max(bounds.width(), 1.0f);
            float dy = ph / Math.max(bounds.height(), 1.0f);
            // Line shapes keep their proportions and are centred; all other layers are stretched
            // to fill the thumbnail.
            if (layer instanceof BaseLineShape) {
                float d = Math.min(dx, dy);
                canvas.translate((pw - bounds.width() * d) / 2, (ph - bounds.height() * d) / 2);
                canvas.scale(d, d);
            } else {
                canvas.scale(dx, dy);
            }
            canvas.translate(-bounds.left, -bounds.top);
            canvas.rotate(-layer.getAngle(), layer.getCenterX(), layer.getCenterY());
            layer.drawWithTransform(canvas);
            canvas.restore();
            borderPaint.setColor(layer.isSelected() ? accentColor : maskColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            // Insets by half the border so the stroke stays within the view.
            int borderHalf = borderWidth / 2;
            canvas.drawRect(borderHalf, borderHalf, vw - borderHalf, vh - borderHalf, borderPaint);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            WidgetUtils.useSoftwareLayerIfAccelerated(this);
        }
    }
}
