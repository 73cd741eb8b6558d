/*
 * Models a straight line whose start point is the bounds' left/top corner and whose end point is
 * the bounds' right/bottom corner, with thickness supplied by subclasses through getThickness.
 * Rotation is not stored: it is derived from the endpoint vector with atan2, and setRotation turns
 * both endpoints about the midpoint. Touch handling is a sequence: onTouchDownWithMode saves the
 * endpoints into handles and sets dragHandle, onTouchMove applies the finger delta to those saved
 * points, and onTouchUp or cancelInteraction ends the drag. workBounds and dragPoint are shared
 * scratch objects that most methods overwrite. Cap, pattern, interval and snap settings are stored
 * per getShapeType() key.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 2点で定義される線状図形の基底クラス
 * 回転・反転・端点ドラッグ操作を共通化する
 */
public abstract class BaseLineShape extends ShapeView {
    /** 輪郭パス作業用 */
    private final Path outlinePath = new Path();
    /** 作業用矩形 */
    private final RectF workBounds = new RectF();
    /** 端点ドラッグ時に水平・垂直へスナップするか */
    private boolean snapEnabled = true;
    /** 線種プリセット */
    private DashPattern pattern = new DashPattern();

    public BaseLineShape(Context ctx) {
        super(ctx);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        String c = getShapeType();
        // "Square" is written only for a non-round cap; on reading back, any other value,
        // including a missing key, gives a round cap.
        ShapeSettings.setString(c + ".LineCap", isLineCapRound() ? "Round" : "Square");
        ShapeSettings.setString(c + ".LinePattern", getLinePattern());
        ShapeSettings.setInt(c + ".LinePatternInterval", getLinePatternInterval());
        ShapeSettings.setBoolean(c + ".SnapAngle", snapEnabled);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        String c = getShapeType();
        setLineCapRound(!"Square".equals(ShapeSettings.getString(c + ".LineCap", "Round")));
        setLinePattern(ShapeSettings.getString(c + ".LinePattern", ""));
        setLinePatternInterval(ShapeSettings.getInt(c + ".LinePatternInterval", 100));
        snapEnabled = ShapeSettings.getBoolean(c + ".SnapAngle", true);
    }

    /**
     * サイズから線幅を自動設定
     */
    private void updateStrokeWidth(boolean force) {
        // Thickness is the larger side divided by 15, clamped to 1..200. For example, a 300-wide
        // line gets 20 and a 6000-wide line gets 200. setRect forces this, while onFinish only
        // fills in a thickness that is zero or negative.
        if (force || getLineThickness() <= 0) {
            setLineThickness((int)Math.min(Math.max(Math.max(getWidth(), getHeight()) / 15f, 1f), 200f));
        }
    }

    /** 線種プリセットを返す */
    protected final DashPattern getPattern() {
        return pattern;
    }

    @Override
    public boolean applyHandleMask() {
        return true;
    }

    @Override
    public boolean supportsFlip() {
        return false;
    }

    @Override
    public boolean isFreeAspect() {
        return false;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    /** 水平線として設定し線幅を再計算 */
    @Override
    public void setRect(int left, int top, int right, int bottom) {
        // Collapses the rectangle to a horizontal line at its vertical middle; for example, top 10
        // and bottom 30 give y 20.
        int y = (top + bottom) / 2;
        super.setRect(left, y, right, y);
        updateStrokeWidth(true);
    }

    @Override
    public void scaleBounds(float factor) {
        super.scaleBounds(factor);
        // The scaled value is truncated but kept at least 1; for example, 3 × 0.25 truncates to 0
        // and becomes 1.
        setLineThickness(Math.max((int)(getLineThickness() * factor), 1));
    }

    @Override
    public void onFinish() {
        super.onFinish();
        updateStrokeWidth(false);
    }

    /**
     * 長さ・厚み・角度・反転状態から変換行列を生成
     */
    @Override
    protected Matrix getTransformMatrix() {
        float w = getWidth();
        float h = getHeight();
        // The bounds' diagonal is the line's length; for example, w 30 and h 40 give 50.
        float length = (float)Math.sqrt(w * w + h * h);
        float t = getThickness();
        float t2 = t / 2.0f;
        float angle = getRotation();
        // The pre-steps act on a point first: undo the flip, rotate by -angle, and shift by half
        // the thickness. The perspective, scaled to length × thickness, then works in the line's
        // unrotated frame, and the post-steps map the result back.
        Matrix m = getPerspective().getScaledMatrix(0, 0, length, t);
        m.preTranslate(0, t2);
        m.preRotate(-angle);
        m.preScale(isFlippedLeft() ? -1 : 1, isFlippedTop() ? -1 : 1);
        m.postTranslate(0, -t2);
        m.postRotate(angle);
        m.postScale(isFlippedLeft() ? -1 : 1, isFlippedTop() ? -1 : 1);
        return m;
    }

    /**
     * 回転前の外接矩形（長さ×厚み）を計算
     */
    @Override
    public void getRotatedBounds(RectF r) {
        // Keeps the start point and replaces the bounds with a length × thickness box centred on
        // the start's y. For example, (0,0)-(30,40) with thickness 4 becomes (0,-2)-(50,2).
        copyBounds(r);
        float w = r.width();
        float h = r.height();
        float length = (float)Math.sqrt(w * w + h * h);
        float t = getThickness();
        r.top -= t / 2f;
        r.bottom = r.top + t;
        r.right = r.left + length;
    }

    /**
     * 反転と回転をCanvasに適用
     */
    public void applyTransform(Canvas cs, RectF r) {
        float t = getThickness();
        float angle = getRotation();
        cs.scale(isFlippedLeft() ? -1 : 1, isFlippedTop() ? -1 : 1, r.centerX(), r.centerY());
        // Rotates about the left edge at half the thickness below top, which is the start point in
        // the box produced by getRotatedBounds.
        cs.rotate(-angle, r.left, r.top + t / 2f);
    }

    /**
     * 中心線のパスと厚み付きの矩形を返す
     */
    @Override
    public ElementInfo getContent() {
        Path bp = new Path();
        getSortedBounds(workBounds);
        // The rectangle is first flattened to its centre y, so that fillShapePath builds only the
        // centre line. It is then widened to the thickness for the returned extent, whose radius
        // is half the smaller side.
        float centerY = workBounds.centerY();
        workBounds.top = centerY;
        workBounds.bottom = centerY;
        fillShapePath(bp, workBounds);
        float stroke = getThickness();
        workBounds.top = centerY - stroke / 2f;
        workBounds.bottom = centerY + stroke / 2f;
        return new ElementInfo(this, bp, workBounds, Math.min(workBounds.width(), workBounds.height()) / 2f);
    }

    public boolean isSnapEnabled() {
        return snapEnabled;
    }

    public void setSnapEnabled(boolean val) {
        snapEnabled = val;
    }

    /**
     * 角度を境界ベクトルから取得
     */
    @Override
    public float getRotation() {
        copyBounds(workBounds);
        // Angle of the start-to-end vector in degrees before normalizeAngle; for example,
        // (0,0)-(10,10) gives 45.
        return normalizeAngle((float)(
                Math.atan2(workBounds.bottom - workBounds.top, workBounds.right - workBounds.left) * 180.0 / Math.PI));
    }

    /**
     * 中点を中心に指定角度まで回転
     */
    @Override
    public void setRotation(float degrees) {
        copyBounds(workBounds);
        // adj is measured from the raw atan2 angle rather than the normalized one. Rotating both
        // endpoints by adj about the midpoint keeps the length and centre unchanged.
        float adj = degrees -
                (float)(Math.atan2(workBounds.bottom - workBounds.top, workBounds.right - workBounds.left) * 180.0 / Math.PI);
        float cx = workBounds.centerX();
        float cy = workBounds.centerY();
        rotatePoint(workBounds.left, workBounds.top, cx, cy, adj, dragPoint);
        // dragPoint is reused for the second endpoint, so the first result is saved before that
        // call.
        float x1 = dragPoint.x;
        float y1 = dragPoint.y;
        rotatePoint(workBounds.right, workBounds.bottom, cx, cy, adj, dragPoint);
        setBounds(x1, y1, dragPoint.x, dragPoint.y);
    }

    @Override
    public void onShapeCopied(ShapeView src) {
        super.onShapeCopied(src);
        if (src instanceof BaseLineShape) {
            BaseLineShape aca = (BaseLineShape)src;
            snapEnabled = aca.snapEnabled;
        } else {
            // A non-line source is reduced to a horizontal line through the vertical centre of its
            // sorted bounds, keeping its horizontal extent.
            src.getSortedBounds(workBounds);
            workBounds.top = workBounds.bottom = workBounds.centerY();
            setBounds(workBounds.left, workBounds.top, workBounds.right, workBounds.bottom);
        }
        setAngle(0);
    }

    // ========== 状態保存 ==========

    /**
     * 角度スナップ設定を保存
     */
    @Override
    protected void saveState(ParamStore store) {
        super.saveState(store);
        store.setBoolean("snapAngle", snapEnabled);
    }

    /**
     * 角度スナップ設定を復元
     */
    @Override
    protected void restoreState(ParamStore store) {
        super.restoreState(store);
        // The current value is the default, so a store without "snapAngle" leaves the flag
        // unchanged.
        snapEnabled = store.getBoolean("snapAngle", snapEnabled);
    }

    @Override
    protected boolean isStateChanged(ParamStore store) {
        return super.isStateChanged(store);
    }


// ========== 描画 ==========

    /** シェーダ用行列の作業用 */
    private final Matrix snapMatrix = new Matrix();

    /**
     * 2点を結ぶ線の角度と反転状態から行列を生成
     */
    protected Matrix createSnapMatrix(float sx, float sy, float ex, float ey) {
        // Rotates by the start-to-end angle about the midpoint. Beforehand, a vertical mirror
        // about the midpoint is applied when exactly one flip flag is set; two flips cancel out.
        // The returned matrix is the shared snapMatrix, so the next call overwrites it.
        float cx = (sx + ex) / 2f;
        float cy = (sy + ey) / 2f;
        float angle = (float)(Math.atan2(ey - sy, ex - sx) * 180.0 / Math.PI);
        snapMatrix.reset();
        snapMatrix.postRotate(angle, cx, cy);
        int sy2 = 1;
        if (isFlippedLeft())
            sy2 = -sy2;
        if (isFlippedTop())
            sy2 = -sy2;
        snapMatrix.preScale(1, sy2, cx, cy);
        return snapMatrix;
    }

    /**
     * 線の長さと厚みに合わせた塗りのシェーダを生成
     */
    @Override
    protected Shader createFillGradient(RectF r, int alpha, GradientFill gf) {
        float w = r.width();
        float h = r.height();
        float length = (float)Math.sqrt(w * w + h * h);
        float t = getThickness();
        // The shader box is length × thickness, centred in r. For example, w 30, h 40 and t 4 give
        // origin (-10,18) and size 50×4. It is then turned to the diagonal's angle about (15,20).
        Shader sh = gf.getShader((w - length) / 2f, (h - t) / 2f, length, t, alpha);
        sh.setLocalMatrix(createSnapMatrix(0, 0, w, h));
        return sh;
    }

    /** ドラッグ開始時の端点座標 */
    private final PointF[] handles = { new PointF(), new PointF() };
    /** ドラッグ中のハンドラインデックス */
    private int dragHandle = -1;
    /** ドラッグ開始時の指位置 */
    private final PointF dragStart = new PointF();
    /** 座標計算用 */
    private final PointF dragPoint = new PointF();

    /**
     * 厚みを持たせた線の輪郭とハンドルを描画
     */
    @Override
    protected boolean drawCustom(Canvas c, float f, boolean outline) {
        copyBounds(workBounds);
        float radius = scaledKnobRadius(1);
        float dv = scaledMenuGap(1);
        float sx = workBounds.left * f;
        float cy = workBounds.top * f;
        float ex = workBounds.right * f;
        float ey = workBounds.bottom * f;
        float angle = (float)(Math.atan2(workBounds.bottom - workBounds.top, workBounds.right - workBounds.left) * 180 / Math.PI);
        // Half-thickness in screen pixels, raised to at least the knob radius so that thin lines
        // still get a visible outline.
        float t2 = getThickness() * f / 2;
        if (t2 < radius)
            t2 = radius;
        float rad = (float)(angle * Math.PI / 180.0);
        // (dy,-dx) is the line's normal scaled to t2. At angle 0 this gives dx = t2 and dy = 0, so
        // the corners sit t2 above and below each endpoint.
        float dx = (float)(t2 * Math.cos(rad));
        float dy = (float)(t2 * Math.sin(rad));
        outlinePath.reset();
        outlinePath.moveTo(sx + dy, cy - dx);
        outlinePath.lineTo(ex + dy, ey - dx);
        outlinePath.lineTo(ex - dy, ey + dx);
        outlinePath.lineTo(sx - dy, cy + dx);
        outlinePath.close();
        drawBoundPath(c, outlinePath);
        if (!outline) {
            if (!isHandleDisabled(1)) {
                // 端点ハンドル
                drawKnob(c, sx, cy);
                drawKnob(c, ex, ey);
            }
            // オブジェクトメニューのハンドル（十分な長さの場合のみ）
            float w2l = ex - sx;
            float h2l = ey - cy;
            double h2dist = Math.sqrt(w2l * w2l + h2l * h2l);
            // The menu knob sits on the line, 2·radius + gap from the start, and is shown only
            // when the line is at least six radii long.
            if (h2dist >= radius * 6) {
                rotatePoint(sx + radius * 2 + dv, cy, sx, cy, angle, dragPoint);
                drawMenuKnob(c, dragPoint.x, dragPoint.y);
            }
        }

        return true;
    }

    // ========== 接触判定 ==========

    /** 線本体の当たり判定用の閉じた四角形（5点） */
    private PointF[] hitPolygon = {new PointF(), new PointF(), new PointF(), new PointF(), new PointF()};

    /**
     * タッチ開始時の判定（端点ハンドル・オブジェクトメニュー・本体移動）
     */
    @Override
    public boolean onTouchDownWithMode(float f, float x, float y, float px, float py, int mode) {
        dragStart.set(x, y);
        dragHandle = -1;
        copyBounds(workBounds);
        handles[0].x = workBounds.left;
        handles[0].y = workBounds.top;
        handles[1].x = workBounds.right;
        handles[1].y = workBounds.bottom;
        float radius = scaledKnobRadius(f);
        float dv = scaledMenuGap(f);
        float angle = (float)(
                Math.atan2(workBounds.bottom - workBounds.top, workBounds.right - workBounds.left) * 180 / Math.PI);
        // Mode bit 1 enables the endpoint and menu tests, and bit 2 enables the body test. The
        // start point is tested first, so overlapping endpoints pick index 0.
        if ((mode & 1) != 0) {
            // 端点ハンドルの判定
            if (!isHandleDisabled(1)) {
                for (int i = 0; i < 2; i++) {
                    if (Math.abs(handles[i].x - x) < radius && Math.abs(handles[i].y - y) < radius) {
                        dragHandle = i;
                        return true;
                    }
                }
            }
            // オブジェクトメニューのハンドル（十分な長さの場合のみ）
            rotatePoint(workBounds.left + radius * 2 + dv, workBounds.top, workBounds.left, workBounds.top, angle, dragPoint);
            float w2l = workBounds.right - workBounds.left;
            float h2l = workBounds.bottom - workBounds.top;
            double h2dist = Math.sqrt(w2l * w2l + h2l * h2l);
            // A menu tap returns true but leaves dragHandle at -1, so the following moves change
            // nothing.
            if (h2dist >= radius * 6 && Math.abs(dragPoint.x - x) < radius &&
                    Math.abs(dragPoint.y - y) < radius) {
                notifyTextEdit(px, py, "ObjectMenu");
                return true;
            }
        }
        // 線本体（移動）の判定
        if ((mode & 2) != 0) {
            // This is the same rectangle as drawCustom's outline, but in shape coordinates with an
            // f-scaled radius.
            float h = Math.max(getThickness() / 2, radius);
            float rad = (float)(angle * Math.PI / 180.0);
            float dx = (float)(h * Math.cos(rad));
            float dy = (float)(h * Math.sin(rad));
            hitPolygon[0].set(workBounds.left + dy, workBounds.top - dx);
            hitPolygon[1].set(workBounds.right + dy, workBounds.bottom - dx);
            hitPolygon[2].set(workBounds.right - dy, workBounds.bottom + dx);
            hitPolygon[3].set(workBounds.left - dy, workBounds.top + dx);
            hitPolygon[4].set(workBounds.left + dy, workBounds.top - dx);
            if (PolygonUtil.containsPoint(x, y, hitPolygon)) {
                dragHandle = 2;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsPoint(float f, float x, float y) {
        copyBounds(workBounds);
        float radius = scaledKnobRadius(f);
        float angle = (float)(
                Math.atan2(workBounds.bottom - workBounds.top, workBounds.right - workBounds.left) * 180 / Math.PI);
        // Uses the body rectangle with no mode check and no endpoint or menu test.
        float h = getThickness() / 2;
        if (h < radius)
            h = radius;
        float rad = (float)(angle * Math.PI / 180.0);
        float dx = (float)(h * Math.cos(rad));
        float dy = (float)(h * Math.sin(rad));
        hitPolygon[0].set(workBounds.left + dy, workBounds.top - dx);
        hitPolygon[1].set(workBounds.right + dy, workBounds.bottom - dx);
        hitPolygon[2].set(workBounds.right - dy, workBounds.bottom + dx);
        hitPolygon[3].set(workBounds.left - dy, workBounds.top + dx);
        hitPolygon[4].set(workBounds.left + dy, workBounds.top - dx);
        return PolygonUtil.containsPoint(x, y, hitPolygon);
    }

    @Override
    public boolean onTouchMove(float f, float x, float y) {
        boolean ret = false;
        if (dragHandle == 0 || dragHandle == 1) {

            SnapGuides g = getConstraint();
            float tx = x - dragStart.x;
            float ty = y - dragStart.y;
            dragPoint.set(tx + handles[dragHandle].x, ty + handles[dragHandle].y);
            if (snapEnabled) {
                // Snapping aligns the dragged point with the fixed end when it is close on one
                // axis only. For example, with threshold 10, fixed end (100,100) and drag
                // (105,200): dw 5, dh 100, so x becomes 100 and the line turns vertical. When both
                // distances are under the threshold, nothing snaps.
                float threshold = scaledPadding(f);
                float bx, by;
                if (dragHandle == 0) {
                    bx = handles[1].x;
                    by = handles[1].y;
                } else {
                    bx = handles[0].x;
                    by = handles[0].y;
                }
                float dw = Math.abs(bx - dragPoint.x);
                float dh = Math.abs(by - dragPoint.y);
                if (dw < threshold && dh > threshold) {
                    dragPoint.x = bx;
                } else if (dh < threshold && dw > threshold) {
                    dragPoint.y = by;
                }
            }
            // Guides may adjust dragPoint before the bounds are set; a successful relative snap is
            // followed by releaseSnap.
            if (g != null && g.isActive() && g.snapMoveRelative(this, f, dragPoint)) {
                g.releaseSnap(this, true, true);
            }
            if (dragHandle == 0) {
                setBounds(dragPoint.x, dragPoint.y, handles[1].x, handles[1].y);
            } else {
                setBounds(handles[0].x, handles[0].y, dragPoint.x, dragPoint.y);
            }
            ret = true;
        } else if (dragHandle == 2) {
            float tx = x - dragStart.x;
            float ty = y - dragStart.y;
            // The bounds move first, and snapMove then acts on the already moved line.
            setBounds(handles[0].x + tx, handles[0].y + ty, handles[1].x + tx, handles[1].y + ty);
            SnapGuides g = getConstraint();
            ret = true;
            if (g != null && g.isActive())
                g.snapMove(this, f, null);
        }
        return ret;
    }

    @Override
    public boolean onTouchUp(float f, float x, float y) {
        boolean ret = false;
        // Reports true only when a drag or body move was in progress.
        if (dragHandle != -1) {
            dragHandle = -1;
            ret = true;
        }
        return ret;
    }

    @Override
    public void cancelInteraction() {
        if (dragHandle != -1) {
            dragHandle = -1;
        }
    }

    /**
     * Thickness in shape units; it drives the outline, hit test, transform and gradient.
     */
    protected abstract float getThickness();

}
