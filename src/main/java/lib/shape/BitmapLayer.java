/*
 * Draws a bitmap as an editable layer that can keep the image's aspect ratio and cast a drop
 * shadow. The image lives in maskBuffer. When a shadow is on, renderShadow copies it, with any
 * content flip applied, into the ALPHA_8 contentBuffer, and drawInner casts the shadow from that
 * copy before drawing the image itself. Any call that turns the shadow on or off or changes a flip
 * must re-render contentBuffer so the copy keeps matching the image. saveState, restoreState and
 * isStateChanged carry the aspect lock and whether a bitmap is present through ParamStore.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

import lib.error.CodedException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.ToastHelper;

public class BitmapLayer
	extends EditableItem
{
	/**
	 * At 100% distance the shadow offset is this fraction of the bitmap diagonal; at 100% blur the
	 * blur radius is the next fraction of the shorter bitmap side.
	 */
	final float shadowOffsetScale = 0.2f;	// 반경의 최대 20%	
	final float shadowBlurScale = 0.1f;		// 짧은 변의 최대 10%
	
	private boolean aspectLocked = true;
	private final Paint paint;
	private BitmapHolder maskBuffer, contentBuffer;
	/**
	 * Weakly held source, so refreshMask can reload maskBuffer only while the bitmap is still
	 * reachable elsewhere; get() yields null once it has been collected.
	 */
	private WeakReference<Bitmap> bitmapRef;
	
	public BitmapLayer(Context context)
	{
		super(context);
		
		maskBuffer = new BitmapHolder(context);
		contentBuffer = new BitmapHolder(context);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setColor(Color.WHITE);
		p.setStyle(Style.STROKE);
		p.setStrokeJoin(Join.ROUND);
		p.setStrokeCap(Cap.ROUND);
		p.setStrokeWidth(0);	// hairline, 최소선굵기
		// The style set last wins, so the paint fills.
		p.setStyle(Style.FILL);
		this.paint = p;
	}

	@Override
	public void clearProperties()
	{
		resetMask();
	}

	@Override
	public EditableItem createNew(Context context)
	{
		BitmapLayer newItem = new BitmapLayer(context);
		newItem.copyFrom(this);
		// copyFrom brings over the image but not the shadow copy, so this rebuilds contentBuffer
		// for the new item.
		newItem.invalidateLayer();
		return newItem;
	}
	
	public void copyFrom(BitmapLayer src)
	{
		super.copyFrom(src);
		aspectLocked = src.aspectLocked;
		// Points the new buffer at the source's bitmap; the weak source reference and the shadow
		// copy are not carried over.
		maskBuffer.setBitmap(src.maskBuffer.getBitmap());
	}

	@Override
	public boolean isAspectFixed()
	{
		return aspectLocked;
	}
	
	@Override
	public void resetLockRatio(boolean flag)
	{
		super.resetLockRatio(flag);
		
		// Nothing changes if the lock state is unchanged; turning the lock on reshapes the bounds
		// to the image ratio through fitBounds.
		if(flag == aspectLocked) return;
		aspectLocked = flag;
		
		if(aspectLocked) fitBounds();
	}

	@Override
	public float applyLockRatio(float s, boolean flag)
	{
		if(aspectLocked)
		{
			float imageWidth = maskBuffer.getWidth();
			float imageHeight = maskBuffer.getHeight();
			
			// With no image yet, s passes through unchanged. Otherwise flag true maps a width to a
			// height: a 200x100 image turns s=80 into 40, and flag false turns 80 into 160.
			if(imageWidth <= 0 || imageHeight <= 0) return s;
			
			if(flag)
				return imageHeight * s / imageWidth;
			return imageWidth * s / imageHeight;
		}

		return super.applyLockRatio(s, flag);
	}

	public void setBitmap(Bitmap bitmap)
	{
		bitmapRef = new WeakReference<Bitmap>(bitmap);
		refreshMask();
	}
	
	private void refreshMask()
	{
		clearContent();
		if(bitmapRef != null) 
			maskBuffer.setBitmap(bitmapRef.get());
	}
	
	private void resetMask()
	{
		clearContent();
		maskBuffer.takeBitmap();
	}

	@Override
	public void setShadowDistance(int percent)
	{
		boolean hadShadow = hasShadow();
		// The shadow copy is re-rendered only when the shadow switches on or off; force lets
		// renderShadow allocate the buffer if it does not exist yet.
		super.setShadowDistance(percent);
		if(hasShadow() != hadShadow) 
			renderShadow(true);
	}

	@Override
	public void setShadowBlur(int percent)
	{
		boolean hadShadow = hasShadow();
		super.setShadowBlur(percent);
		if(hasShadow() != hadShadow) 
			renderShadow(true);
	}

	@Override public boolean supportsFlip()
	{
		return true;
	}

	@Override
	public void setFlipContentX(boolean flip)
	{
		boolean hadFlip = isContentFlipX();
		super.setFlipContentX(flip);
		// The shadow copy has the flips baked in, so it is redrawn when a flip changes; force is
		// false, so no buffer is allocated here.
		if(hasShadow() && (hadFlip != flip)) renderShadow(false);
	}

	@Override
	public void setFlipContentY(boolean flip)
	{
		boolean hadFlip = isContentFlipY();
		super.setFlipContentY(flip);
		if(hasShadow() && (hadFlip != flip)) renderShadow(false);
	}

	@Override
	public void onSelectedChanged(boolean selected)
	{
		// Bitmap filtering is on only while the item is selected.
		paint.setFilterBitmap(selected);
	}

	/**
	 * 내용 마스크를 적용할 것인가?
	 * 
	 * 모든 처리가 일반적이어야 마스크를 적용할 필요가 없다.
	 * @return 마스크필요 여부
	 */
	public boolean applyHandleMask()
	{
		// Returns false only when the blend is normal, there is no perspective, the bounds start
		// at the origin and end at the offset, the angle is a multiple of 360, alpha is 255 and
		// neither flip is set; every other case needs the mask.
		if("normal".equals(getBlendMode().getModeName())
			&& getPerspective().isIdentity())
		{
			RectF clipRect = new RectF();
			copyBounds(clipRect);
			if((clipRect.left == 0) && (clipRect.top == 0)
				&& (clipRect.right == getOffsetX()) 
				&& (clipRect.bottom == getOffsetY()))
			{
				if((getAngle() % 360) == 0)
				{
					if(getAlpha() == 255 
						&& !isContentFlipX() && !isContentFlipY())
						return false;
				}
			}
		}

		return true;	
	}

	// 비트맵의 가로세로비에 맞게 크기를 조정한다.
	private void fitBounds()
	{
		float imageWidth = maskBuffer.getWidth();
		float imageHeight = maskBuffer.getHeight();
		float rectw = getWidth();
		float recth = getHeight();
		
		if((imageWidth <= 0) || (imageHeight <= 0)) 
			return;
		if((rectw <= 0) || (recth <= 0))
			return;
		
		if(aspectLocked)
		{
			// Shrinks one side so the box fits inside the current one at the image ratio: a
			// 400x400 box with a 200x100 image gives scales 2 and 4, so the height becomes
			// 100*400/200 = 200 and the size 400x200.
			if((rectw / imageWidth) < (recth / imageHeight))
				recth = imageHeight * rectw / imageWidth;
			else
				rectw = imageWidth * recth / imageHeight;
			setSize(rectw, recth);
		}
	}

	@Override
	public void onFinish()
	{
		super.onFinish();
		
		float imageWidth = maskBuffer.getWidth();
		float imageHeight = maskBuffer.getHeight();
		float rectw = getWidth();
		float recth = getHeight();
		
		if((imageWidth <= 0) || (imageHeight <= 0)) 
			return;
		if((rectw <= 0) || (recth <= 0))
			return;
		
		if(aspectLocked)
		{
			// Keeps the box diagonal and reshapes the box to the image ratio: a 300x400 box
			// (diagonal 500) with a 200x100 image (diagonal about 223.6) gives a scale of about
			// 2.236 and a size of about 447x224.
			float rectsize = (float)Math.sqrt(rectw*rectw + recth*recth);
			float imagesize = (float)Math.sqrt(imageWidth*imageWidth + imageHeight*imageHeight);
			float scale = rectsize / imagesize;
			rectw = scale * imageWidth;
			recth = scale * imageHeight;
			setSize(rectw, recth);
		}
	}

	/**
	 * 내용마스크를 없앤다.
	 */
	private void clearContent()
	{
		contentBuffer.normalizeBitmap();
	}
	
	/**
	 * 내용 마스크를 갱신한다.
	 */
	public void invalidateLayer()
	{
		renderShadow(true);
	}
	
	/**
	 * 내용 마스크를 생성한다.
	 * @param force : 내용마스크기억기가 없을 때 새로 할당할지 여부.
	 */
	private void renderShadow(boolean force)
	{
		// 그림자가 없는 경우에는 내용마스크를 적용할 필요 없다.
		if(!hasShadow()) 
			clearContent();
		else
		{
			// 내용마스크기억기가 이미 할당되였다.
			if(contentBuffer.isAvailable())
			{}
			else
			{
				// Without force, a missing buffer means no shadow copy is made; drawInner then
				// falls back to a rectangular shadow.
				if(!force) return;
				// The buffer is ALPHA_8 at the image's pixel size, so it is drawn in the same
				// scaled coordinates as maskBuffer.
				try
				{
					// 내용마스크기억기 할당
					contentBuffer.setBitmap(
						BitmapUtils.createBitmap(
							maskBuffer.getWidth(), maskBuffer.getHeight(), 
							Bitmap.Config.ALPHA_8));
				}
				catch(CodedException e)
				{
					// On allocation failure no shadow copy is made, and a short message is shown
					// instead.
					e.printStackTrace();
					
					// 기억기가 모자란다. 그림자를 적용하지 않는다.
					new ToastHelper(getContext()).showShort(563);
					return;
				}
			}

			Bitmap contentMask = contentBuffer.getBitmap();
			
			// 내용마스크 그리기
			Canvas canvas = new Canvas(contentMask);
			// Cleared first so no earlier image or flip state remains in the copy.
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			paint.setAlpha(255);
			paint.setXfermode(null);
			float sx = isContentFlipX() ? -1.0f : 1.0f;
			float sy = isContentFlipY() ? -1.0f : 1.0f;
			// Mirrors around the bitmap centre so a flipped image stays in place.
			canvas.scale(sx, sy, 
				maskBuffer.getWidth() / 2.0f, 
				maskBuffer.getHeight() / 2.0f);
			BitmapUtils.drawBitmapAt(canvas, maskBuffer.getBitmap(), 0, 0, 
				paint, true);
			paint.setAlpha(255);
			BitmapUtils.releaseCanvas(canvas);
		}
	}
	
	@Override
	protected void drawInner(Canvas canvas)
	{
		super.drawInner(canvas);
		
		if(!maskBuffer.isAvailable()) return;

		float iw = getWidth(), ih = getHeight();
		float iwf = maskBuffer.getWidth(), ihf = maskBuffer.getHeight();
		int imgw = maskBuffer.getWidth(), imgh = maskBuffer.getHeight();
		
		int alpha = getAlpha();
		// 비스듬히 놓일 때 혼합이 처리되도록 약한 살결(antialiasing)을 적용한다
		boolean antialiasing = (getAngle() % 90) != 0;
		
		// From here on drawing is in bitmap pixels: the canvas maps the image size onto the item
		// size.
		float sw = iw / iwf, sh = ih / ihf;
		canvas.scale(sw, sh);

		// 그림자
		if(hasShadow())
		{
			// 그림자길이
			float radius = (float)Math.sqrt(
					iwf*iwf + ihf*ihf) * shadowOffsetScale;
			// Offset length: a 300x400 image has a diagonal of 500, giving 100 at 100% distance
			// and 50 at 50%.
			radius = radius * getShadowDistance() / 100.0f;
			float dx, dy;
			float angle = getShadowRadians();
			dx = (float)(radius * Math.cos(angle));
			dy = (float)(radius * Math.sin(angle));
			
			float theta = getAngle();
			if(theta != 0)
			{
				// Rotates the offset by the negative of the item angle, in radians; an angle of 90
				// turns an offset of (10,0) into (0,-10).
				theta = (float)(-theta * Math.PI / 180);
				float sin = (float)Math.sin(theta);
				float cos = (float)Math.cos(theta);
				float tx = dx, ty = dy;
				dx = tx * cos - ty * sin;
				dy = ty * cos + tx * sin;
			}
			
			// The offset is also mirrored for each flipped side.
			if(isFlippedLeft()) dx = -dx;
			if(isFlippedTop()) dy = -dy;

			// 그림자 블러
			float sb = shadowBlurScale;
			if(imgw < imgh)
				sb *= (float)imgw;
			else
				sb *= (float)imgh;

			// 그림자 흐림 반경
			radius = sb * getShadowBlur() / 100;
			// Blur radius: a 300x400 image gives 0.1*300 = 30 at 100% blur and 15 at 50%, and the
			// radius is never below 1.
			radius = Math.max(radius, 1);
			
			if(contentBuffer.isAvailable())
			{
				paint.setShadowLayer(radius, dx, dy, 
						getShadowColorWithAlpha(alpha)); //그림자색
				// Paint alpha is 0 while the shadow layer is set, so this pass lays down the
				// shadow; the image itself is drawn afterwards.
				paint.setAlpha(0);
				paint.setXfermode(getBlendMode().getXfermode());
				BitmapUtils.drawBitmapAt(canvas, contentBuffer.getBitmap(), 
						0, 0, paint, antialiasing);
				paint.setAlpha(255);
				paint.clearShadowLayer();
			}
			else
			{
				paint.setShadowLayer(radius, dx, dy, 
						getShadowColorWithAlpha(alpha));
				paint.setAlpha(0);
				paint.setXfermode(getBlendMode().getXfermode());
				// Without the shadow copy, the shadow is cast from a rectangle the size of the
				// image.
				canvas.drawRect(0, 0, imgw, imgh, paint);
				paint.setAlpha(255);
				paint.clearShadowLayer();
			}
		}
		
		// 내용물
		paint.setAlpha(alpha);
		float mirrorX = isContentFlipX() ? -1.0f : 1.0f;
		float mirrorY = isContentFlipY() ? -1.0f : 1.0f;
		// Mirrors only when a flip is set, around the bitmap centre, as the shadow copy does.
		if(mirrorX != 1.0f || mirrorY != 1.0f)
			canvas.scale(mirrorX, mirrorY, maskBuffer.getWidth() / 2.0f, 
					maskBuffer.getHeight() / 2.0f);
		
		paint.setXfermode(getBlendMode().getXfermode());
		BitmapUtils.drawBitmapAt(canvas, maskBuffer.getBitmap(), 0, 0, 
				paint, antialiasing);

		paint.setAlpha(255);
	}

	/* EditableItem overrides */
	@Override
	protected void saveState(ParamStore store)
	{
		super.saveState(store);
		store.setBoolean("keepAspectRatio", aspectLocked);
		// Only whether a bitmap is present is stored, not its pixels.
		store.setBoolean("bitmapValid", maskBuffer.isAvailable());
	}

	/* EditableItem overrides */
	@Override
	protected void restoreState(ParamStore store)
	{
		super.restoreState(store);
		aspectLocked = store.getBoolean("keepAspectRatio", aspectLocked);
		boolean bitmapValid = store.getBoolean("bitmapValid", maskBuffer.isAvailable());
		if(bitmapValid)
		{
			// Reloads from the weak reference only when the saved state had a bitmap and the layer
			// has none now; drops the image when the saved state had none.
			if(!maskBuffer.isAvailable())
				refreshMask();
		}
		else
		{
			if(maskBuffer.isAvailable())
				resetMask();
		}
	}
	
	@Override
	protected boolean isStateChanged(ParamStore store)
	{
		if(super.isStateChanged(store)) return true;
		
		// Only the aspect lock is compared here; bitmap presence is not.
		boolean keepAspectRatio = store.getBoolean("keepAspectRatio", aspectLocked);
		if(aspectLocked != keepAspectRatio) return true;
		
		return false;
	}
	
	@Override
	protected void constrainLockedAspect(RectF src, RectF dst, 
		int constrainDir, boolean keepInitialSize)
	{	
		if(!aspectLocked)
		{
			super.constrainLockedAspect(src, dst, constrainDir, keepInitialSize);
			return;
		}
		
		float imageWidth = maskBuffer.getWidth();
		float imageHeight = maskBuffer.getHeight();
		// With no image, dst is left unchanged.
		if((imageWidth <= 0) || (imageHeight <= 0)) return;
		
		constrainAspect(src, dst, constrainDir, 
				imageWidth, imageHeight);
	}
}
