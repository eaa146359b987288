package hk.edu.garderio.cuhkmobile.objects;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A campus map marker. The uid (getUid) is the placemark's uid, or null when the placemark has no
 * detail page.
 */
public class CampusMapOverlayItem extends OverlayItem {

	public CampusMapOverlayItem(GeoPoint point, String title, String snippet, String uid) {
		super(uid, title, snippet, point);
	}
}
