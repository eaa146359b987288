package hk.edu.garderio.cuhkmobile.ui;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.R;

import java.util.List;

import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Markers that open a balloon (title and snippet) over the tapped item. A tap on a marker reaches
 * onTap through ItemizedOverlay.onSingleTapConfirmed; a tap on the open balloon calls onBalloonTap.
 * The balloon is osmdroid's bubble layout, added to the MapView at the item's point.
 */
public abstract class OSMBalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final List<Item> items;
    private final MapView mapView;
    private View balloonView;
    private TextView tvTitle, tvSnippet;
    private int balloonIndex;

    public OSMBalloonItemizedOverlay(List<Item> pList, Drawable pDefaultMarker, MapView pMapView) {
        super(pDefaultMarker);
        items = pList;
        mapView = pMapView;
        populate();
    }

    /**
     * Called with the item whose balloon was tapped.
     */
    protected abstract boolean onBalloonTap(int index, Item item);

    @Override
    protected Item createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Markers do not snap: a zoom keeps its own focus point, as with osmdroid's ItemizedIconOverlay.
     */
    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView pMapView) {
        return false;
    }

    /**
     * Opens the balloon of the item at index, just above its marker. Balloons of the other
     * balloon overlays on the map are closed first, so one balloon shows at a time.
     */
    @Override
    public boolean onTap(int index) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay != this && overlay instanceof OSMBalloonItemizedOverlay) {
                ((OSMBalloonItemizedOverlay<?>)overlay).hideBalloon();
            }
        }
        if (balloonView == null) {
            balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.bonuspack_bubble, null);
            tvTitle = (TextView)balloonView.findViewById(R.id.bubble_title);
            tvSnippet = (TextView)balloonView.findViewById(R.id.bubble_description);
            balloonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBalloonTap(balloonIndex, getItem(balloonIndex));
                }
            });
        }
        balloonIndex = index;
        Item item = getItem(index);
        tvTitle.setText(item.getTitle());
        String snippet = item.getSnippet();
        tvSnippet.setText(snippet);
        tvSnippet.setVisibility(snippet == null || snippet.length() == 0 ? View.GONE : View.VISIBLE);

        // Markers hang from their point (bottom centre), so the balloon's bottom sits one marker
        // height above the point.
        MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
                0, -mDefaultMarker.getIntrinsicHeight());
        if (balloonView.getParent() == null) {
            mapView.addView(balloonView, params);
        } else {
            balloonView.setLayoutParams(params);
        }
        return true;
    }

    public void hideBalloon() {
        if (balloonView != null && balloonView.getParent() != null) {
            mapView.removeView(balloonView);
        }
    }
}
