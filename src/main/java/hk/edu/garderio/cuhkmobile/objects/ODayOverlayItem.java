package hk.edu.garderio.cuhkmobile.objects;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * An open day map marker: a building that has events, found again by its building code.
 */
public class ODayOverlayItem extends OverlayItem {
	private String buildingCode;

	public ODayOverlayItem(GeoPoint point, String title, String snippet, String buildingCode) {
		super(title, snippet, point);
		this.buildingCode = buildingCode;
	}

	public String getBuildingCode() {
		return buildingCode;
	}
}
