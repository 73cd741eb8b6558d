package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase;
import app.locale.LocaleManager;

/**
 * Zone d'affichage pour la courbe des couleurs.
 */
public class ColorCurveView extends Layer {
    /** Canal en cours de paramétrage. */
    private int channel;
    /** Paramètres des courbes lissées. */
    private final LevelCurveUtils.BezierCurve[] curves = new LevelCurveUtils.BezierCurve[4];
    /** Index du point en cours de modification (-1 si aucun). */
    private int dragIndex = -1;
    /** Position sauvegardée avant modification du point. */
    private final PointF savedPoint = new PointF();
    /** Position du toucher le plus récent. */
    private final PointF lastTouch = new PointF();
    /** Décalage du toucher par rapport au point. */
    private final PointF touchOffset = new PointF();
    /** Rayon des boutons de déplacement des points. */
    private final int knobRadius;
    /** Couleur de remplissage d'un bouton. */
    private final int knobInColor;
    /** Couleur de bordure d'un bouton. */
    private final int knobOutColor;
    /** Couleur de remplissage d'un bord. */
    private final int boundInColor;
    /** Couleur de bordure d'un bord. */
    private final int boundOutColor;
    /** Epaisseur du trait intérieur des dessins. */
    private final int innerStrokeWidth;
    /** Epaisseur du trait extérieur des dessins. */
    private final int outerStrokeWidth;

    /** Tracé de la courbe. */
    private final Path curvePath;
    /** Pinceau utilisé pour dessiner la courbe. */
    private final Paint strokePaint;
    /** Pinceau utilisé pour dessiner les points. */
    private final Paint fillPaint;
    /** Pinceau utilisé pour dessiner le bord. */
    private final Paint dashPaint;
    /** Icône de bascule de l'affichage. */
    private Drawable icon;
    /** Taille de l'icône. */
    private final int iconSize;

    /**
     * Constructeur.
     * @param parent Panneau d'affichage parent.
     */
    public ColorCurveView(CropView parent) {
        super(parent);
        Context ctx = parent.getContext();

        // Four curves, one per channel 0 to 3; channel 3 is the one selected by reset and drawn
        // with the knob border color.
        final int count = LevelCurveUtils.getParamCount();
        curves[0] = new LevelCurveUtils.BezierCurve(count);
        curves[1] = new LevelCurveUtils.BezierCurve(count);
        curves[2] = new LevelCurveUtils.BezierCurve(count);
        curves[3] = new LevelCurveUtils.BezierCurve(count);
        // reset runs before the knob radius and paints are set, so it must not depend on them.
        reset();

        knobRadius = LocaleManager.getDimensionPx(
                ctx, R.dimen.photo_view_knob_radius);
        knobInColor = LocaleManager.getColor(ctx, R.color.knob_in);
        knobOutColor = LocaleManager.getColor(ctx, R.color.knob_out);
        boundInColor = LocaleManager.getColor(ctx, R.color.bound_in);
        boundOutColor = LocaleManager.getColor(ctx, R.color.bound_out);
        innerStrokeWidth = LocaleManager.getDensityBucket(ctx);
        outerStrokeWidth = LocaleManager.getDensityBucketAlt(ctx);

        curvePath = new Path();
        Paint pen;

        pen = new Paint();
        pen.setAntiAlias(true);
        pen.setDither(false);
        pen.setFilterBitmap(true);
        pen.setColor(0xffffffff);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(0);
        strokePaint = pen;

        pen = new Paint();
        pen.setAntiAlias(true);
        pen.setDither(false);
        pen.setFilterBitmap(true);
        pen.setStyle(Paint.Style.FILL);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(0);
        fillPaint = pen;

        pen = new Paint();
        pen.setAntiAlias(true);
        pen.setDither(false);
        pen.setFilterBitmap(true);
        pen.setColor(0xffffffff);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(0);
        final int dashSize = LocaleManager.dpToPx(ctx, 6);
        pen.setPathEffect(new DashPathEffect(
                new float[]{dashSize, dashSize}, 0));
        dashPaint = pen;

        // Icône changement d'affichage
        Drawable drawable;
        // A failure to load the icon leaves it null; every later use checks for null.
        try {
            drawable = LocaleManager.getDrawable(parent.getContext(), R.drawable.ic_onoff);
        } catch (Exception ignored) {
            drawable = null;
        }
        icon = drawable;
        iconSize = LocaleManager.dpToPx(parent.getContext(), 48);
        // The icon sits at the top-left corner, iconSize by iconSize, which is also the hit area
        // tested in onTouch.
        if (icon != null) icon.setBounds(0, 0, iconSize, iconSize);
    }

    /** @return Identifiant de cet élément. */
    @Override
    public String getName() {
        return "ColorCurve";
    }

    /**
     * Remet à zéro la courbe.
     */
    @Override
    synchronized public void reset() {
        // reset selects channel 3 but does not call rebuildLut, so no change event is posted.
        channel = 3;
        for (int i = 0; i < curves.length; i++)
            curves[i].resetPoints();
    }

    /**
     * Remet à zéro la courbe du canal spécifié.
     * @param channel Le canal à réinitialiser (0 à 3).
     */
    synchronized public void resetChannel(int channel) {
        // Out-of-range channels are ignored here, while getPointCount and addPoint index the array
        // without a check.
        if (channel < 0 || channel >= 4) return;
        curves[channel].resetPoints();
        rebuildLut();
    }

    /**
     * Remet à zéro les courbes.
     */
    synchronized public void resetAll() {
        for (int i = 0; i < curves.length; i++)
            curves[i].resetPoints();
        rebuildLut();
    }

    /**
     * Retourne le nombre de points sur la courbe.
     * @param channel Le canal à paramétrer (0 à 3).
     * @return Le nombre de points.
     */
    synchronized public int getPointCount(int channel) {
        return curves[channel].getPoints().length;
    }

    /**
     * Définit le nombre de points de la courbe.
     * @param channel Le canal à paramétrer (0 à 3).
     * @param count Nombre de points sur la courbe.
     * @return <code>true</code> si le paramétrage a été effectué.
     */
    synchronized public boolean addPoint(int channel, int count) {
        if (LevelCurveUtils.setCurvePointCount(curves, channel, count)) {
            rebuildLut();
            return true;
        }
        return false;
    }

    /**
     * Retourne le <code>y</code> du dernier point de la courbe.
     * @return Valeur <code>y</code> du dernier point.
     */
    synchronized public float getLastY() {
        final PointF[] points = curves[channel].getPoints();
        // An empty point array returns 0 instead of throwing.
        return points.length <= 0 ? 0 : points[points.length - 1].y;
    }

    /**
     * @return Grille de coordonnées des points de la courbe.
     */
    synchronized public String getCurveData() {
        return LevelCurveUtils.formatPointCounts(curves);
    }

    /**
     * Enregistre la grille de coordonnées des points de la courbe.
     * @param data Grille de coordonnées.
     */
    synchronized public void setCurveData(String data) {
        LevelCurveUtils.applyCountSpec(curves, data);
        rebuildLut();
    }

    /**
     * Spécifie le canal à paramétrer.
     * @param channel Le canal à paramétrer (0 à 3).
     */
    synchronized public void setChannel(int channel) {
        // Clamped to 0 to 3, e.g. -2 becomes 0 and 7 becomes 3.
        this.channel = Math.min(Math.max(0, channel), 3);
        redrawAsync();
    }

    /** @return Le canal à paramétrer (0 à 3). */
    public int getChannel() {
        return channel;
    }

    /** @return Courbes exportées. */
    public AppDatabase.Preset getCurve() {
        return LevelCurveUtils.exportCurves(curves);
    }

    /**
     * Importe les courbes spécifiées.
     * @param preset Courbes à importer.
     */
    public void setCurve(AppDatabase.Preset preset) {
        LevelCurveUtils.importCurves(curves, preset);
        rebuildLut();
    }

    /**
     * Charge les courbes depuis la chaîne spécifiée.
     * @param data Données des courbes.
     * @return <code>true</code> si les courbes ont été chargées.
     */
    public boolean loadCurveData(String data) {
        if (LevelCurveUtils.loadCurves(curves, data)) {
            rebuildLut();
            return true;
        }
        return false;
    }

    /**
     * Reconstruit la table des couleurs et signale le changement.
     */
    private void rebuildLut() {
        // The table holds one LUT per curve, in channel order, and is passed as the payload of
        // event 0.
        int[][] lut = new int[4][];
        for (int i = 0; i < curves.length; i++)
            lut[i] = curves[i].getLut();
        // Signale le changement
        postEvent(0, lut);
    }

    /** @return Largeur du dessin. */
    @Override
    public int getWidth() {
        // Width and height leave a margin of knobRadius + 1 on each side so knobs at the edges are
        // drawn in full; draw translates by the same amount.
        return super.getWidth() - (knobRadius + 1) * 2;
    }

    /** @return Hauteur du dessin. */
    @Override
    public int getHeight() {
        return super.getHeight() - (knobRadius + 1) * 2;
    }

    /**
     * Dessine l'image.
     * @param canvas Cible où dessiner.
     */
    @Override
    synchronized public void draw(Canvas canvas) {
        // The icon is drawn even when the curve is hidden, so the toggle stays reachable.
        if (icon != null) icon.draw(canvas);
        if (!isVisible()) return;
        final int width = getWidth();
        final int height = getHeight();
        canvas.save();

        // Points de la courbe
        final PointF[] points = curves[channel].getPoints();
        final PointF[] pt1 = curves[channel].getControlPoints1();
        final PointF[] pt2 = curves[channel].getControlPoints2();
        // Tracé de la courbe
        canvas.translate(knobRadius + 1, knobRadius + 1);
        // For channels 0 to 2 the border is red, green, then blue: 0xff0000 shifted by 8 bits per
        // channel, e.g. channel 1 gives 0xff00ff00.
        final int rgb = channel >= 3 ? knobOutColor : 0xff000000 | (0x00ff0000 >> (channel * 8));

        // Trace la courbe
        canvas.save();
        curvePath.reset();
        // Points are stored normalized to 0..1 and scaled to pixels here; points[0] assumes the
        // curve has at least one point.
        curvePath.moveTo(points[0].x * width, points[0].y * height);
        for (int i = 1; i < points.length; i++) {
            curvePath.cubicTo(
                    pt1[i - 1].x * width, pt1[i - 1].y * height,
                    pt2[i - 1].x * width, pt2[i - 1].y * height,
                    points[i].x * width, points[i].y * height);
        }
        // Limite le dessin à la zone de la courbe
        canvas.clipRect(0, 0, width, height);
        // Dessine une bordure
        strokePaint.setColor(boundOutColor);
        strokePaint.setStrokeWidth(outerStrokeWidth);
        canvas.drawPath(curvePath, strokePaint);
        // Dessine une bordure intérieure
        strokePaint.setColor(boundInColor);
        strokePaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawPath(curvePath, strokePaint);
        canvas.restore();

        // Dessine les points de la courbe
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(knobInColor);
        for (int i = 0; i < points.length; i++) {
            canvas.drawCircle(
                    points[i].x * width, points[i].y * height, knobRadius, fillPaint);
        }
        // Dessine la bordure des boutons
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(rgb);
        fillPaint.setStrokeWidth(innerStrokeWidth);
        for (int i = 0; i < points.length; i++) {
            canvas.drawCircle(
                    points[i].x * width, points[i].y * height, knobRadius, fillPaint);
        }

        // Dessine le bord de la zone d'affichage
        dashPaint.setColor(boundOutColor);
        dashPaint.setStrokeWidth(outerStrokeWidth);
        canvas.drawRect(0, 0, width, height, dashPaint);
        dashPaint.setColor(boundInColor);
        dashPaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawRect(0, 0, width, height, dashPaint);

        canvas.restore();
    }

    /**
     * Sélectionne le point qui est proche de la position du curseur.
     * @param x Position horizontale du curseur.
     * @param y Position verticale du curseur.
     * @return <code>true</code> si l'événement a été traîté par cet élément.
     */
    private boolean selectPoint(float x, float y) {
        final int width = getWidth();
        final int height = getHeight();
        // The touch is shifted into curve space; only knobRadius is subtracted, not the full
        // knobRadius + 1 margin used in draw.
        x -= knobRadius;
        y -= knobRadius;
        dragIndex = -1;
        // Sélectionne le point qui est sous cette position
        final PointF[] points = curves[channel].getPoints();
        for (int i = 0; i < points.length; i++) {
            final float cx = points[i].x * width;
            final float cy = points[i].y * height;
            // Hit test is a square of side 2*knobRadius around each point; the first match in
            // array order wins.
            if (x > cx - knobRadius && x < cx + knobRadius &&
                    y > cy - knobRadius && y < cy + knobRadius) {
                dragIndex = i;
                savedPoint.set(points[dragIndex]);
                lastTouch.set(x, y);
                // The offset keeps the point from jumping so its center follows the finger at the
                // same relative position.
                touchOffset.set(x - cx, y - cy);
                break;
            }
        }
        return dragIndex != -1;
    }

    /**
     * Déplace le point sélectionné vers la position du curseur.
     * @param x Position horizontale du curseur.
     * @param y Position verticale du curseur.
     * @return <code>true</code> si l'événement a été traîté par cet élément.
     */
    private boolean dragPoint(float x, float y) {
        if (dragIndex == -1) return false;
        final int width = getWidth();
        final int height = getHeight();
        x -= knobRadius;
        y -= knobRadius;
        // Si le point de contact a changé
        final float dx = Math.abs(lastTouch.x - x);
        final float dy = Math.abs(lastTouch.y - y);
        // Identical positions are ignored, but the event still counts as handled.
        if (dx > 0 || dy > 0) {
            lastTouch.set(x, y);
            // Déplace le point à la nouvelle position
            x -= touchOffset.x;
            y -= touchOffset.y;

            float minx, miny, maxx, maxy;

            // Points de la courbe
            final PointF[] points = curves[channel].getPoints();
            // Si ce point est entre deux autres points
            if (dragIndex > 0 && dragIndex < points.length - 1) {
                minx = knobRadius + points[dragIndex - 1].x * width;
                maxx = points[dragIndex + 1].x * width - knobRadius;
                miny = 0;
                maxy = height;
            }
            // Si le déplacement horizontal est plus grand que le vertical
            else if (dx > dy) {
                if (dragIndex <= 0) {
                    minx = 0;
                    maxx = points[dragIndex + 1].x * width - knobRadius;
                } else {
                    minx = knobRadius + points[dragIndex - 1].x * width;
                    maxx = width;
                }
                if (y < knobRadius) {
                    miny = 0;
                    maxy = 0;
                } else if (y > height - knobRadius) {
                    miny = height;
                    maxy = height;
                } else return true;
            }
            // Sinon
            else {
                minx = 0;
                maxx = 0;
                miny = 0;
                maxy = height;
                if (dragIndex <= 0) {
                    if (x < knobRadius) {
                        maxx = 0;
                    } else return true;
                } else {
                    if (x > width - knobRadius) {
                        minx = width;
                        maxx = width;
                    } else return true;
                }
            }

            // Déplace le point
            x = Math.min(Math.max(x, minx), maxx);
            y = Math.min(Math.max(y, miny), maxy);
            // Coordinates are stored back as fractions of the drawing area, e.g. x = 150 in a 300
            // px area gives 0.5.
            points[dragIndex].x = x / width;
            points[dragIndex].y = y / height;

            // Signale le changement à la vue
            curves[channel].update();
            // While dragging only the curve is refreshed; the LUT is rebuilt and posted once, in
            // endDrag.
            redraw();
        }
        return true;
    }

    /**
     * Termine le déplacement d'un point.
     * @param x Position horizontale du curseur.
     * @param y Position verticale du curseur.
     * @return <code>true</code> si l'événement a été traîté par cet élément.
     */
    private boolean endDrag(float x, float y) {
        if (dragIndex == -1) return false;
        // Terminé
        dragIndex = -1;
        // Reconstruit la table des couleurs
        rebuildLut();
        return true;
    }

    /**
     * Annule le déplacement d'un point.
     * @param x Position horizontale du curseur.
     * @param y Position verticale du curseur.
     * @return <code>true</code> si l'événement a été traîté par cet élément.
     */
    private boolean revertDrag(float x, float y) {
        if (dragIndex == -1) return false;
        // Remet le point à sa place d'origine
        curves[channel].getPoints()[dragIndex].set(savedPoint);
        curves[channel].update();
        dragIndex = -1;
        redrawAsync();
        return true;
    }

    /**
     * Traîte les événements de l'écran tactile.
     * @param action Type d'action tactile.
     * @param x Position horizontale du curseur.
     * @param y Position verticale du curseur.
     * @return <code>true</code> si l'événement a été traîté par cet élément.
     */
    @Override
    public boolean onTouch(int action, float x, float y) {
        if (isVisible()) switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (selectPoint(x, y)) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPoint(x, y)) return true;
                break;
            case MotionEvent.ACTION_UP:
                if (endDrag(x, y)) return true;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (revertDrag(x, y)) return true;
                break;
        }
        // A touch-down the curve did not handle toggles visibility only inside the icon square;
        // any other position is left for other layers.
        if (action == MotionEvent.ACTION_DOWN) {
            if (x < 0 || x >= iconSize || y < 0 || y >= iconSize) return false;
            setVisible(!isVisible());
            return true;
        }
        return false;
    }
}
