/*
 * Draws one polyline through a list of geo points, in list order. Every point is projected to
 * screen pixels again on each draw, so the line follows the map as it pans and zooms. The stroke
 * is translucent blue, 4 dp wide, with round joins and caps.
 */
package hk.edu.garderio.cuhkmobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * A route line drawn through the points in their order.
 */
public class OSMLineItemizedOverlay extends Overlay {
    private final ArrayList<GeoPoint> points;
    private final Paint paint;

    public OSMLineItemizedOverlay(ArrayList<GeoPoint> points, Context context) {
        super();
        // The list is kept by reference and read at each draw, so points added to it later show at
        // the next draw.
        this.points = points;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLUE);
        paint.setAlpha(160);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp wide
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing. A list of fewer than two points also draws nothing, since
        // it makes no segment.
        if (shadow || points.size() < 2) {
            return;
        }
        Projection projection = mapView.getProjection();
        Path path = new Path();
        Point screen = new Point();
        for (int i = 0; i < points.size(); i++) {
            projection.toPixels(points.get(i), screen);
            if (i == 0) {
                path.moveTo(screen.x, screen.y);
            } else {
                path.lineTo(screen.x, screen.y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
