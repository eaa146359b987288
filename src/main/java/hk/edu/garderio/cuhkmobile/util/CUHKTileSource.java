package hk.edu.garderio.cuhkmobile.util;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * The campus tiles, fetched as baseUrl + zoom/x/y + ext. The name is also the folder of the
 * source's tiles under osmdroid's tile cache (see Common.CheckOfflineMapData).
 */
public class CUHKTileSource extends OnlineTileSourceBase {

    public CUHKTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels,
            String imageFilenameEnding, String baseUrl) {
        super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, new String[] { baseUrl });
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // For example zoom 17, x 109394, y 57042 gives <baseUrl>17/109394/57042.png.
        return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
                + "/" + MapTileIndex.getY(pMapTileIndex) + mImageFilenameEnding;
    }
}
