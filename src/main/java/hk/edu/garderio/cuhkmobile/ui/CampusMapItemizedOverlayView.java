/*
 * Campus map markers whose balloon opens the placemark's detail in the in-app browser. The base
 * overlay passes a balloon tap to onBalloonTap with the tapped item. That method builds a
 * webbrowser intent from the item's title and from the text that map_osm.GetDetail returns for its
 * uid.
 */
package hk.edu.garderio.cuhkmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import hk.edu.garderio.cuhkmobile.map_osm;
import hk.edu.garderio.cuhkmobile.objects.CampusMapOverlayItem;
import hk.edu.garderio.cuhkmobile.webbrowser;

import java.util.List;

import org.osmdroid.views.MapView;

/**
 * Campus map markers. A balloon tap opens the placemark's detail page in the browser, for items
 * that have a uid.
 */
public class CampusMapItemizedOverlayView<Item extends CampusMapOverlayItem> extends OSMBalloonItemizedOverlay<Item> {
    private final Context context;

    public CampusMapItemizedOverlayView(List<Item> pList, Drawable pDefaultMarker, MapView pMapView) {
        super(pList, pDefaultMarker, pMapView);
        context = pMapView.getContext();
    }

    @Override
    protected boolean onBalloonTap(int index, Item item) {
        // Items without a uid have no detail page. Returning false leaves the tap unhandled and
        // starts nothing.
        if (item.getUid() == null) {
            return false;
        }
        Intent intent = new Intent(context, webbrowser.class);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("content", map_osm.GetDetail(item.getUid()));
        context.startActivity(intent);
        return true;
    }
}
