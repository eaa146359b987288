package hk.edu.garderio.cuhkmobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the network: the connection state and plain HTTP GETs. Each fetch waits at
 * most the connection timeout from the settings, and reports a failure by its return value
 * instead of throwing.
 */
public class NetworkManager {
    
    /**
     * true when the device has an active network that is connected
     */
    public static boolean hasNetworkConnection()
    {
        ConnectivityManager manager = (ConnectivityManager) CUHKMobileApp.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
    
    /**
     * Returns the body as UTF-8 text, or "" when the fetch fails.
     */
    public static String GetContentOfURL(String url)
    {
        byte[] content = GetImageContentFromURL(url);
        return content == null ? "" : new String(content, StandardCharsets.UTF_8);
    }
    
    /**
     * Returns the body bytes (an empty body gives an empty array), or null when the fetch fails.
     */
    public static byte[] GetImageContentFromURL(String url)
    {
        HttpURLConnection connection = null;
        try {
            int timeout = SettingsManager.GetSettingManager().GetNetworkConnectionTimeout();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            
            // getInputStream throws for an error status, so only a successful body is returned.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int numRead;
            while ((numRead = is.read(buffer)) != -1)
                bos.write(buffer, 0, numRead);
            is.close();
            
            return bos.toByteArray();
        } catch (Exception e) {
            Log.e("NetworkManager", url + ": " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
    
    /**
     * Returns the body parsed as a JSON array, or null when the fetch or the parsing fails.
     */
    public static JSONArray GetJSONFromURL(String url)
    {
        try {
            return new JSONArray(GetContentOfURL(url));
        } catch (JSONException e) {
            Log.e("NetworkManager", url + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Returns the body parsed as a JSON object, or null when the fetch or the parsing fails.
     */
    public static JSONObject GetJSONObjectFromURL(String url)
    {
        try {
            return new JSONObject(GetContentOfURL(url));
        } catch (JSONException e) {
            Log.e("NetworkManager", url + ": " + e.getMessage());
            return null;
        }
    }
}
