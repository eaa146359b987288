package hk.edu.garderio.cuhkmobile.util;

import org.json.JSONObject;

/**
 * JSON fetch for the course screens.
 */
public class JSONfunctions {
    
    /**
     * Never returns null: a failed fetch or a body that is not a JSON object gives an empty
     * object, so the caller lists nothing.
     */
    public static JSONObject getJSONfromURL(String url)
    {
        JSONObject json = NetworkManager.GetJSONObjectFromURL(url);
        return json == null ? new JSONObject() : json;
    }
}
