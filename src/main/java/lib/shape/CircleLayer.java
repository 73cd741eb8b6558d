/*
 * Draws a circle whose bounds are kept square: setRect, drag constraints and onFinish each force
 * equal sides, and the aspect lock stays on whatever flag is passed.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class CircleLayer extends ShapeView
{
	public CircleLayer(Context context)
	{
		super(context);
	}
	
	@Override
	public EditableItem createNew(Context context)
	{
		CircleLayer newItem = new CircleLayer(context);
		newItem.copyShapeFrom(this);
		return newItem;
	}
	
	@Override public String getShapeType(){return "Circle";}
	@Override
	protected void fillShapePath(Path path, RectF bounds)
	{
		float cx = bounds.centerX(), cy = bounds.centerY();
		// Width and height are equal here, so half the width is the radius.
		float radius = bounds.width() / 2;
		path.addCircle(cx, cy, radius, Path.Direction.CW);
	}
	
	@Override
	public void setRect(int x1, int y1, int x2, int y2)
	{
		super.setRect(x1, y1, x2, y2);
		// Cuts the longer side down to the shorter one.
		float size = Math.min(getWidth(), getHeight());
		setSize(size, size);
	}
	
	@Override
	public void resetLockRatio(boolean flag)
	{
		super.resetLockRatio(true);	// CircleLayer는 항상 가로세로비가 고정된다.
	}
	
	@Override
	public boolean isAspectFixed()
	{
		return true;
	}
	
	@Override
	public float applyLockRatio(float s, boolean flag)
	{
		return s;
	}
	
	@Override
	public boolean isFreeAspect()
	{
		return false;
	}
	
	@Override
	protected void constrainLockedAspect(RectF src, RectF dst, 
		int constrainDir, boolean keepInitialSize)
	{
		// A direction of 0 picks which side to grow: a wider box becomes -1 and a taller one
		// becomes 1.
		if(constrainDir == 0)
		{
			float diff = dst.width() - dst.height();
			if(diff > 0) 
				constrainDir = -1;
			else if(diff < 0)
				constrainDir = 1;
			else
				constrainDir = 0;
		}
		
		if(constrainDir < 0)
		{
			// Grows the height equally above and below: a 100x60 box gives h=20 and ends up
			// 100x100.
			float h = dst.width() - dst.height();
			h /= 2;
			dst.top = dst.top - h;
			dst.bottom = dst.bottom + h;
		}
		else if(constrainDir > 0)
		{
			float w = dst.height() - dst.width();
			w /= 2;
			dst.left = dst.left - w;
			dst.right = dst.right + w;
		}
	}
	
	private final Rect bounds10 = new Rect();
	
	@Override public void onFinish(){
		super.onFinish();
		
		getSortedRect(bounds10);
		float size = Math.min(bounds10.width(), bounds10.height());
		// cx and cy are twice the centre; bounds 10..110 by 20..80 give size 60 and cx 120, so x
		// runs 30..90 and y stays 20..80.
		float cx = bounds10.left + bounds10.right, cy = bounds10.top + bounds10.bottom;
		float x1 = (cx - size) / 2, y1 = (cy - size) / 2, x2 = x1 + size, y2 = y1 + size;
		setBounds(x1, y1, x2, y2);
	}
}
