/*
 * Stores press releases, feature stories and events in one SQLite database, each table keeping
 * English, traditional and simplified Chinese text in separate columns. GetDBManager returns one
 * shared instance and opens or reopens the writable database, so the other methods must be called
 * on the object it returns, because the db field stays null until then. Callers insert, update or
 * delete rows, then read back one language's columns as Press, FeatureStory or Events arrays.
 * close releases the helper's connection, and the next GetDBManager call sees the closed database
 * and opens it again.
 */
package hk.edu.garderio.cuhkmobile.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;
import hk.edu.garderio.cuhkmobile.objects.Events;
import hk.edu.garderio.cuhkmobile.objects.FeatureStory;
import hk.edu.garderio.cuhkmobile.objects.Press;

public class DBManager {
    private static final String DATABASE_NAME = "CUHKMobile";
    /**
     * onUpgrade is empty, so raising this number would leave existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    
    private static final String PRESS_TABLE_NAME = "Press";
    private static final String STORY_TABLE_NAME = "Feature";
    private static final String EVENT_TABLE_NAME = "Event";
    
    /**
     * Press and Feature reuse the same title column names, which is valid because they are
     * separate tables.
     */
    private static final String COL_NEWS_ID = "NewsID";
    private static final String COL_NEWS_TITLE_E = "Title_E";
    private static final String COL_NEWS_TITLE_TC = "Title_TC";
    private static final String COL_NEWS_TITLE_SC = "Title_SC";
    private static final String COL_NEWS_IMAGE = "Image";
    private static final String COL_NEWS_PUBDATE = "PubDate";
    
    private static final String COL_STORY_ID = "StoryID";
    private static final String COL_STORY_TITLE_E = "Title_E";
    private static final String COL_STORY_TITLE_TC = "Title_TC";
    private static final String COL_STORY_TITLE_SC = "Title_SC";
    private static final String COL_STORY_IMAGE = "Image";
    private static final String COL_STORY_ORIGINALURL = "OriginalURL";
    private static final String COL_STORY_ORDER = "SortOrder";
    
    private static final String COL_EVENT_ID = "EventID";
    private static final String COL_EVENT_NAME_E = "Name_E";
    private static final String COL_EVENT_NAME_TC = "Name_TC";
    private static final String COL_EVENT_NAME_SC = "Name_SC";
    private static final String COL_EVENT_TIME_E = "Time_E";
    private static final String COL_EVENT_TIME_TC = "Time_TC";
    private static final String COL_EVENT_TIME_SC = "Time_SC";
    private static final String COL_EVENT_FROM = "Start";
    private static final String COL_EVENT_TO = "End";
    
    /**
     * Created lazily and reused by GetDBManager. The private constructor and the clone override
     * keep it the only instance.
     */
    private static DBManager singletonObject;

    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // In Press the image is the only nullable column. Feature requires its image. The
            // column names are passed in the same order as the placeholders.
            String sql1 = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s BLOB);",
                    PRESS_TABLE_NAME, COL_NEWS_ID, COL_NEWS_TITLE_E, COL_NEWS_TITLE_TC, COL_NEWS_TITLE_SC, COL_NEWS_PUBDATE, COL_NEWS_IMAGE);
            String sql2 = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s BLOB NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL ); ",
                    STORY_TABLE_NAME, COL_STORY_ID, COL_STORY_TITLE_E, COL_STORY_TITLE_TC, COL_STORY_TITLE_SC, COL_STORY_IMAGE, COL_STORY_ORIGINALURL, COL_STORY_ORDER);
            // Start and End are TEXT, so the range filter in GetCurrentEventsByLang compares
            // strings, not dates.
            String sql3 = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL ); ",
                    EVENT_TABLE_NAME, COL_EVENT_ID, COL_EVENT_FROM, COL_EVENT_TO, COL_EVENT_NAME_E, COL_EVENT_NAME_TC, COL_EVENT_NAME_SC, COL_EVENT_TIME_E, COL_EVENT_TIME_TC, COL_EVENT_TIME_SC);
            db.execSQL(sql1);
            db.execSQL(sql2);
            db.execSQL(sql3);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
        }
    }
    /**
     * Null until GetDBManager opens it. Every query method uses it directly.
     */
    private SQLiteDatabase db = null;
    private DatabaseHelper helper;
    
    /**
     * Only builds the helper; the database is opened later by GetDBManager.
     */
    private DBManager() {
        helper = new DatabaseHelper(CUHKMobileApp.GetContext());
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); //this is the insurance that no other instance can create a cloned object
    }
    
    public void close(){
        // Closes the helper's database but keeps the db reference. GetDBManager reopens it because
        // isOpen then returns false.
        helper.close();
    }
    
    public void DeleteOutdatedPress(String date)
    {
        // PubDate is compared as text, so this matches calendar order only when both sides use the
        // same zero-padded, year-first layout.
        this.db.delete(PRESS_TABLE_NAME, COL_NEWS_PUBDATE + " <= '" + date + "'" , null);
    }
    
    /**
     * insertOrThrow throws SQLException on a NewsID that already exists or a null title. Use
     * isPressExist or UpdatePress for known IDs.
     */
    public void InsertPress(int ID, String TitleE, String TitleTC, String TitleSC, String PubDate, byte [] bytesOfImage)
    {
        ContentValues values = new ContentValues();

        values.put(COL_NEWS_ID, ID);
        values.put(COL_NEWS_TITLE_E, TitleE);
        values.put(COL_NEWS_TITLE_TC, TitleTC);
        values.put(COL_NEWS_TITLE_SC, TitleSC);
        values.put(COL_NEWS_PUBDATE, PubDate);
        values.put(COL_NEWS_IMAGE, bytesOfImage);

        this.db.insertOrThrow(PRESS_TABLE_NAME, null, values); 
    }
    
    /**
     * Rewrites every column except the ID for the matching row. An unknown ID changes nothing and
     * raises no error.
     */
    public void UpdatePress(int ID, String TitleE, String TitleTC, String TitleSC, String PubDate, byte [] bytesOfImage)
    {
        ContentValues values = new ContentValues();

        values.put(COL_NEWS_TITLE_E, TitleE);
        values.put(COL_NEWS_TITLE_TC, TitleTC);
        values.put(COL_NEWS_TITLE_SC, TitleSC);
        values.put(COL_NEWS_PUBDATE, PubDate);
        values.put(COL_NEWS_IMAGE, bytesOfImage);

        String whereClause = COL_NEWS_ID + " = ?";
        this.db.update(PRESS_TABLE_NAME, values, whereClause, new String[]{ID + ""});
    }
    
    /**
     * Returns the ID of the row with the greatest PubDate in text order, or -1 when the table is
     * empty.
     */
    public int GetIDofLatestPress()
    {
        int returnValue = -1;
        String query = String.format("SELECT %s FROM %s ORDER BY %s DESC LIMIT 0, 1", COL_NEWS_ID, PRESS_TABLE_NAME, COL_NEWS_PUBDATE);
        Cursor c = this.db.rawQuery(query, null);
        if(c.moveToFirst())
            returnValue = c.getInt(0);
        c.close();
        return returnValue;
    }
    
    /**
     * The integer ID is formatted straight into the query, and the result is true when any row
     * matches.
     */
    public boolean isPressExist(int id)
    {
        boolean bReturn = false;
        String query = String.format("SELECT %1$s FROM %2$s WHERE %1$s = %3$d", COL_NEWS_ID, PRESS_TABLE_NAME, id);
        Cursor c = this.db.rawQuery(query, null);
        if(c.moveToFirst())
            bReturn = true;
        c.close();
        return bReturn;
    }

    /**
     * Substring match on the chosen language's title. Rows come newest first, then by ascending
     * ID. Returns null, not an empty array, when nothing matches. Percent or underscore characters
     * in the keywords act as LIKE wildcards.
     */
    public Press [] SearchPressByLangKeywords(Common.ApplicationLanguage lang, String strKeywords)
    {
        Press [] returnValue = null;
        String [] param = null;
        String selection = "";
        String [] selectionArgs = null;
        if(lang == Common.ApplicationLanguage.EN)
        {
            selection = String.format("%s LIKE ?", COL_NEWS_TITLE_E);
            selectionArgs = new String[] {"%" + strKeywords + "%"};
            // The column order (id, title, date, image) must match the getter indexes used below.
            param = new String[] {COL_NEWS_ID, COL_NEWS_TITLE_E, COL_NEWS_PUBDATE, COL_NEWS_IMAGE};
        }
        else if(lang == Common.ApplicationLanguage.TC){
            selection = String.format("%s LIKE ?", COL_NEWS_TITLE_TC);
            selectionArgs = new String[] {"%" + strKeywords + "%"};
            param = new String[] {COL_NEWS_ID, COL_NEWS_TITLE_TC, COL_NEWS_PUBDATE, COL_NEWS_IMAGE};
        }
        Cursor c = this.db.query(PRESS_TABLE_NAME, param, selection, selectionArgs, null, null, "PubDate DESC, NewsID ASC");
        if(c.moveToFirst())
        {
            int length = c.getCount();
            returnValue = new Press[length];
            // Reads exactly getCount rows, advancing the cursor after each one.
            for( int i = 0; i < length; i++)
            {
                returnValue[i] = new Press(c.getInt(0), c.getString(1), c.getString(2), c.getBlob(3), "");
                c.moveToNext();
            }
        }
        c.close();
        return returnValue;
    }

    public void DeleteStoryByID(int id)
    {
        this.db.delete(STORY_TABLE_NAME, COL_STORY_ID + " = " + id , null);
    }
    
    /**
     * insertOrThrow throws on a StoryID that already exists or on a null image or URL, since those
     * columns are NOT NULL.
     */
    public void InsertStory(int ID, String TitleE, String TitleTC, String TitleSC, byte []Image, String OriginalURL, int SortOrder)
    {
        ContentValues values = new ContentValues();

        values.put(COL_STORY_ID, ID);
        values.put(COL_STORY_TITLE_E, TitleE);
        values.put(COL_STORY_TITLE_TC, TitleTC);
        values.put(COL_STORY_TITLE_SC, TitleSC);
        values.put(COL_STORY_IMAGE, Image);
        values.put(COL_STORY_ORIGINALURL, OriginalURL);
        values.put(COL_STORY_ORDER, SortOrder);

        this.db.insertOrThrow(STORY_TABLE_NAME, null, values); 
    }
    
    /**
     * Rows come in descending SortOrder. Returns null when the table is empty.
     */
    public FeatureStory [] GetAllStoriesByLang(Common.ApplicationLanguage lang)
    {
        FeatureStory [] returnValue = null;
        String [] param = null;
        if(lang == Common.ApplicationLanguage.EN)
        {
            param = new String[] {COL_STORY_ID, COL_STORY_TITLE_E, COL_STORY_IMAGE, COL_STORY_ORIGINALURL};
        }
        else if(lang == Common.ApplicationLanguage.TC){
            param = new String[] {COL_STORY_ID, COL_STORY_TITLE_TC, COL_STORY_IMAGE, COL_STORY_ORIGINALURL};
        }
        Cursor c = this.db.query(STORY_TABLE_NAME, param, null, null, null, null, COL_STORY_ORDER + " DESC" );
        if(c.moveToFirst())
        {
            int length = c.getCount();
            returnValue = new FeatureStory[length];
            for( int i = 0; i < length; i++)
            {
                returnValue[i] = new FeatureStory(c.getInt(0), c.getString(1), c.getBlob(2), c.getString(3));
                c.moveToNext();
            }
        }
        c.close();
        return returnValue;
    }
    
    /**
     * Empties the event table, for example before events are inserted again through InsertEvent.
     */
    public void DeleteAllEvent()
    {
        this.db.delete(EVENT_TABLE_NAME, null, null);
    }
    
    public void InsertEvent(int ID, String Start, String End, String NameE, String NameTC, String NameSC, String TimeE, String TimeTC, String TimeSC)
    {
        ContentValues values = new ContentValues();

        values.put(COL_EVENT_ID, ID);
        values.put(COL_EVENT_FROM, Start);
        values.put(COL_EVENT_TO, End);
        values.put(COL_EVENT_NAME_E, NameE);
        values.put(COL_EVENT_NAME_TC, NameTC);
        values.put(COL_EVENT_NAME_SC, NameSC);
        values.put(COL_EVENT_TIME_E, TimeE);
        values.put(COL_EVENT_TIME_TC, TimeTC);
        values.put(COL_EVENT_TIME_SC, TimeSC);

        this.db.insertOrThrow(EVENT_TABLE_NAME, null, values); 
    }
    
    /**
     * Returns events that started strictly before from and end strictly after to, oldest start
     * first, or null when none match. Example: passing the same day for both excludes an event
     * that starts or ends on that day.
     */
    public Events [] GetCurrentEventsByLang(Common.ApplicationLanguage lang, String from, String to)
    {
        Events [] returnValue = null;
        String [] param = null;
        if(lang == Common.ApplicationLanguage.EN)
        {
            param = new String[] {COL_EVENT_ID, COL_EVENT_FROM, COL_EVENT_TO, COL_EVENT_NAME_E, COL_EVENT_TIME_E};
        }
        else if(lang == Common.ApplicationLanguage.TC){
            param = new String[] {COL_EVENT_ID, COL_EVENT_FROM, COL_EVENT_TO, COL_EVENT_NAME_TC, COL_EVENT_TIME_TC};
        }
        // Both bounds are compared as text against the stored Start and End strings.
        String selection = COL_EVENT_FROM  + " < '" + from + "' AND " + COL_EVENT_TO + " > '" + to + "'";
        Cursor c = this.db.query(EVENT_TABLE_NAME, param, selection, null, null, null, COL_EVENT_FROM + " ASC");
        if(c.moveToFirst())
        {
            int length = c.getCount();
            returnValue = new Events[length];
            for( int i = 0; i < length; i++)
            {
                returnValue[i] = new Events(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), lang, "");
                c.moveToNext();
            }
        }
        c.close();
        return returnValue;
    }
    
    /**
     * Removes every row from the three tables but keeps the schema.
     */
    public void ClearData()
    {
        this.db.delete(PRESS_TABLE_NAME, null, null);
        this.db.delete(STORY_TABLE_NAME, null, null);
        this.db.delete(EVENT_TABLE_NAME, null, null);
    }
    
    /**
     * The method is synchronized, so concurrent first calls create a single instance and open the
     * database only once.
     */
    public static synchronized DBManager GetDBManager(){
        if(DBManager.singletonObject == null)
        {
            DBManager.singletonObject = new DBManager();
        }
        // Covers the first use, when the database has never been opened.
        if(DBManager.singletonObject.db == null)
        {
            DBManager.singletonObject.db = DBManager.singletonObject.helper.getWritableDatabase();
        }
        // Covers a database closed through close(), which leaves db non-null but not open.
        if(!DBManager.singletonObject.db.isOpen()){
            DBManager.singletonObject.db = DBManager.singletonObject.helper.getWritableDatabase();
        }
        return DBManager.singletonObject;
    }
}
