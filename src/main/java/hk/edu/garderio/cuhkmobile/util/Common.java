/*
 * Groups static helpers that other classes call without creating an instance: lookups under the
 * app's external files directory, removal of cached offline map tiles at most once a day per
 * language, rendering text into bitmap drawables, MD5 hex digests of strings and files, device
 * registration with a notification server, and refreshing downloaded or bundled files. Many
 * helpers reach Android resources through CUHKMobileApp.GetContext, so that context must be
 * available before they run. Map deletion and static content refresh read and write timestamps
 * held by SettingsManager.
 */
package hk.edu.garderio.cuhkmobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;
import hk.edu.garderio.cuhkmobile.exception.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;

/**
 * Static helpers shared by the app: external storage paths, asset copies, offline map tiles,
 * text-on-image drawables, MD5 and notification registration.
 */
public class Common {
    
    /**
     * In this file EN selects the English map folder and any other value selects the TC folder.
     */
    public enum ApplicationLanguage
    {
        EN, TC;
    }
    
    /**
     * Placement used by DrawTextonImage: Left and Right widen the bitmap to make room for the
     * text, while Center writes the text over the image.
     */
    public enum DrawPos 
    {
        Left, Right, Center;
    }
    
    public enum CalendarEventType
    {
        Unknown, Course, SpecialEvents, Holiday, Exam, Term, Score;
    }
    
    /**
     * These names become the last segment of the offline tile folder path built in
     * getOfflineMapFolder.
     */
    public static final String MAP_NAME_EN = "CUHK_Map_EN";
    public static final String MAP_NAME_TC = "CUHK_Map_TC";
    
    /**
     * Of these tags, only the zh-TW one is compared in this file, in RegtoNotiServer.
     */
    public static final String ENGLISH_STRING = "en";
    public static final String TRADITIONAL_CHINESE_HK_STRING = "zh-HK";
    public static final String TRADITIONAL_CHINESE_TW_STRING = "zh-TW";
    public static final String TRANDITIONAL_CHINESE_STRING = "zh";
    
    /**
     * Check whether the external storage is mounted and writable
     * @return true if the external storage is mounted and writable
     * @see StorageException
     */
    public static boolean CheckExternalStorageStatus() {
        // Only the fully mounted state counts, so a read-only mount also returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Throws StorageException when storage is not mounted, and creates the directory if it is
     * missing; the result of mkdirs is not checked.
     */
    public static File GetExternalStorageRootFolder() throws StorageException
    {
        if(!Common.CheckExternalStorageStatus())
            throw new StorageException();
        Context context = CUHKMobileApp.GetContext();
        String strRootFolder = context.getExternalFilesDir(null).toString();
        File rootfolder = new File(strRootFolder);
        if(!rootfolder.exists())
            rootfolder.mkdirs();
        return rootfolder;
    }
    
    private static File getOfflineMapFolder(ApplicationLanguage language)
    {
        Context context = CUHKMobileApp.GetContext();
        // The path is <external files dir>/osmdroid/tiles/<map name>. Storage state is not checked
        // here, so callers check it first.
        String strMapDataFolder = String.format( "%s/osmdroid/tiles/%s", context.getExternalFilesDir(null).toString(), language == ApplicationLanguage.EN ? MAP_NAME_EN : MAP_NAME_TC);
	return new File(strMapDataFolder);
    }

    /**
     * Returns true only when storage is mounted and the tile folder exists. An unmounted card
     * throws StorageException, which is caught, logged and turned into false, as is any other
     * exception.
     */
    public static boolean CheckOfflineMapData(ApplicationLanguage language)
    {
        try{
            if(! Common.CheckExternalStorageStatus())
                throw new StorageException();
            File MapDataFolder = getOfflineMapFolder(language);
            return MapDataFolder.exists();
        }
        catch(Exception e){
            Log.e("Map Data", e.getMessage() + "\r\n"  + e.getStackTrace());
            return false;
        }
    }
    
    public static void DeleteOfflineMapData(ApplicationLanguage language){
   
        long prevtime = SettingsManager.GetSettingManager().GetMapLastUpdateTime(language);
        long curtime = Calendar.getInstance().getTimeInMillis();
        // Math.abs makes a clock set backwards count as elapsed time. Example: a stored time 25
        // hours ago gives 90,000,000 ms, which is over 86,400,000, so the tiles are deleted; 23
        // hours gives 82,800,000, so they are kept.
        long diff = Math.abs(curtime - prevtime) ; //millisecond diff, compared with a day below
        if(diff > 1000 * 60 * 60 * 24){
            // The new time is stored before deleting, so the next deletion for this language waits
            // at least another day.
            SettingsManager.GetSettingManager().SetMapLastUpdateTime(language, curtime);
            DeleteFolder(getOfflineMapFolder(language));
        }
    }
    
    /**
     * Deletes depth-first: files and subfolders go before their parent. The results of delete are
     * ignored, so a file that cannot be removed is skipped silently.
     */
    public static void DeleteFolder(File file){
        if (file.exists()) {
            File list[] = file.listFiles();
            for( int i=0; i< list.length; i++){
                if( list[i].isDirectory()){
                    DeleteFolder(list[i]);
                }
                else{
                    list[i].delete();
                }
            }
            // A directory can only be deleted once it is empty, which is why this runs after the
            // loop.
            file.delete();
        }
    }
    
    /**
     * Decodes the resource and draws str in red at 16 scaled by display density. For Left or
     * Right, the image sits in the middle of a bitmap widened on both sides, so its centre does
     * not move.
     */
    public static Drawable DrawTextonImage(int ResourceID, String str, DrawPos pos)
    {
        Resources resource = CUHKMobileApp.GetContext().getResources(); 
        float scale = resource.getDisplayMetrics().density;
        Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setTextSize(16*scale);
        paint.setStrokeWidth(1.5f);
        Rect textbounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), textbounds);
        
        int posModifier = 5; //horizontal width between bitmap and text in pixel
        // Example: at density 2.0 the 5 unit gap becomes 10 pixels.
        posModifier = Math.round(posModifier * scale); //convert to user specific pixel.
        
        Bitmap oriMapBitmap = BitmapFactory.decodeResource(resource, ResourceID);
        Bitmap newMapBitmap;
        if(pos == DrawPos.Center)
        {
            newMapBitmap = Bitmap.createBitmap(oriMapBitmap.getWidth(), oriMapBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        else
        {
            // Example: image 40 px wide, text 30 px, gap 10 px gives 40 + 2 * (30 + 10) = 120 px,
            // with the image drawn at x = 40.
            newMapBitmap = Bitmap.createBitmap(oriMapBitmap.getWidth() + 2 * (textbounds.width() + posModifier), oriMapBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        }
        
        Canvas canvas = new Canvas(newMapBitmap);
        if(pos == DrawPos.Center){
            canvas.drawBitmap(oriMapBitmap, 0, 0, null);
        }
        else
        {
            canvas.drawBitmap(oriMapBitmap, (textbounds.width() + posModifier), 0, null);
        }
        
        // Text baseline sits at three quarters of the height plus 2 density units. For a height of
        // 40 and scale 2, that is 30 + 4 = 34.
        int y = (int) (newMapBitmap.getHeight() * 0.75);
        y += Math.round (2 * scale); //center the text to the image
        
        // Center starts the text a quarter of the way into the image. Right starts it just past
        // the image's right edge. Left starts it 2 density units into the left band.
        int x = 0;
        if(pos == DrawPos.Center)
            x = (int) (oriMapBitmap.getWidth() * 0.25);
        else
            if(pos == DrawPos.Right )
                x = textbounds.width() + posModifier + oriMapBitmap.getWidth();
            else
                x = Math.round (2 * scale);

        canvas.drawText(str, x, y, paint);
        return new BitmapDrawable(resource, newMapBitmap);
    }
    
    /**
     * Wraps text in black at 13 scaled units inside a 90 density unit column. The bitmap is
     * exactly as tall as the wrapped lines need.
     */
    public static Drawable GenImageFromText(String text) {
        Resources resource = CUHKMobileApp.GetContext().getResources();
        float scale = resource.getDisplayMetrics().density;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(13*scale);
        textPaint.setStrokeWidth(1.5f);
        Rect textbounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textbounds);
        
        int width  = (int) (90 * scale);
        // Example: at density 3 the column is 270 px. Arguments after the alignment are line
        // spacing multiplier 1, 1 px extra spacing, and no font padding.
        StaticLayout textView = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
        Bitmap textBitmap = Bitmap.createBitmap(width, textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(textBitmap);
        myCanvas.save();
        myCanvas.translate(0, 0);
        textView.draw(myCanvas);
        myCanvas.restore();

        return new BitmapDrawable(resource,textBitmap);
    }
    
    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters. On any exception it prints the trace and returns an empty string.
     */
    public static String MD5(String md5) {
	try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(md5.getBytes());
            StringBuilder hexString = new StringBuilder();
            byte[] result = md.digest();
            for (byte b : result) {
                // Pads single-digit bytes: 0x0A becomes "0a" rather than "a", so every byte takes
                // two characters.
                if ((0xFF & b) < 0x10)
                {
                    hexString.append('0');
                }
		hexString.append(Integer.toHexString(0xFF & b));
            }
            return hexString.toString();
        } catch (Exception e) {
		e.printStackTrace();
        }
	return "";
}

    /**
     * Register the device token with the notification server
     * @param deviceToken 
     */
    public static void RegtoNotiServer(String deviceToken)
    {
        //appid_verificationCode_pid_deviceToken_salt_cid 
        int appId = 2;
        int pid = 2;
        String salt = "SALT_PLACEHOLDER";
        String cid ="";
        // The six placeholders are filled in order with appid, pid, device token, hash, language
        // code and cid.
        String apiUrl = "http://notify.example/MAP/notification/DeviceSubscription.aspx?appid=%s&pid=%s&dt=%s&vc=%s&lang=%s&cid=%s";
        
        //Get Verification Code
        String verificationCode = NetworkManager.GetContentOfURL("http://notify.example/MAP/notification/RequrestVToken.aspx");

        // Joins the fields with underscores in the order of the comment above. With the empty cid,
        // the string ends in a trailing underscore.
        String md5String = String.format("%s_%s_%s_%s_%s_%s", appId, verificationCode.trim(), pid, deviceToken, salt, cid);
        // Only this digest goes into the URL, so the salt itself is never sent.
        md5String = MD5(md5String).trim();

        String lang;
        // Language code 2 is sent only for zh-TW; en, zh-HK and zh all send 1.
        if (Common.TRADITIONAL_CHINESE_TW_STRING.equals(SettingsManager.GetSettingManager().GetLanguage()))
            lang = "2";
        else
            lang = "1";

        String url = String.format(apiUrl, appId, pid, deviceToken, md5String, lang, cid); 
        // The server's reply is ignored.
        NetworkManager.GetContentOfURL(url);
    }
    
    /**
     * Update static content from web server
     * @param fileName
     * @param directoryName
     */
    public static void UpdateStaticContent(String fileName, String directoryName) throws StorageException, FileNotFoundException, IOException
    {
        // The time is in seconds and is taken before the download starts, so it marks when the
        // request was made.
        long currentUnixTime = System.currentTimeMillis() / 1000L;
        // FileOutputStream does not create parent folders, so directoryName must already exist
        // under the root.
        String strFilePath = GetExternalStorageRootFolder().getAbsolutePath() + "/" + directoryName + "/" + fileName;
        // The URL template from settings receives the file name and the last stored timestamp for
        // that file.
        String strUpdateURL = String.format(SettingsManager.GetSettingManager().GetStaticContentUpdateURL(), fileName, SettingsManager.GetSettingManager().GetStaticContentTimestamp(fileName));
        
        Log.d("Common", "Path: " + strFilePath);
        byte[] imagecontent = NetworkManager.GetImageContentFromURL(strUpdateURL);
        // An empty reply leaves both the file and its timestamp untouched, so the next call asks
        // again with the old timestamp.
        if(imagecontent.length > 0)
        {
            // The file is overwritten whole. If the write throws, the timestamp below is not
            // updated.
            try (FileOutputStream fos = new FileOutputStream(strFilePath)) {
                fos.write(imagecontent);
            }
            SettingsManager.GetSettingManager().SetStaticContentTimestamp(fileName, currentUnixTime);
        }
    }
    
    /**
     * Copies an asset to a file, reading to its end (available() and one read may give less than
     * the whole asset). A copy that fails is deleted, so no partial file is taken for the whole.
     */
    public static void CopyAsset(String assetName, File file) throws IOException
    {
        // Try-with-resources closes both streams before the catch block runs, so the output file
        // is already closed when it is deleted.
        try (InputStream input = CUHKMobileApp.GetContext().getAssets().open(assetName);
             OutputStream output = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            // read blocks until it returns at least one byte, or -1 at the end, so the loop stops
            // only at the end of the asset.
            for (int n; (n = input.read(buffer)) > 0; )
                output.write(buffer, 0, n);
        }
        catch (IOException e)
        {
            file.delete();
            throw e;
        }
    }

    /**
     * Streams the file in 1 KB chunks and returns the same 32-character lowercase hex form as
     * MD5(String). Any Throwable, such as a missing file, yields an empty string.
     */
    public static String GetMd5OfFile(String filePath)
    {
        String returnVal = "";
        try 
        {
            InputStream   input   =   new   FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            try
            {
                // numRead starts at 0 so the loop is entered, and it ends after read returns -1.
                while (numRead != -1) 
                {
                        numRead = input.read(buffer);
                        if (numRead > 0)
                                md5Hash.update(buffer, 0, numRead);
                }
            }
            finally
            {
                // Closes the stream even when read throws.
                input.close();
            }

            byte [] md5Bytes = md5Hash.digest();  
            
            for (int i=0; i < md5Bytes.length; i++)
            {
                    // Adding 0x100 and dropping the first character pads to two digits: 0x0A
                    // becomes 0x10A, then "10a", then "0a".
                    returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
        }
        catch(Throwable t) {t.printStackTrace(); }
        
        return returnVal;
    }
    
   
}
