/*
 * SQLite helper for the app database, holding the messages, RULES and regeln tables plus a
 * db_version marker table. onCreate builds all four tables and seeds the marker with "1.1".
 * onUpgrade drops every table and calls onCreate, so each upgrade, and each rebuild from check_db,
 * erases all stored data.
 */
package pelteren.fragtsich;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBhelper extends SQLiteOpenHelper {
    private static final String DATABASE_CREATE_MESSAGES = "create table messages (_id integer primary key autoincrement, timestamp text,schlagwort text,stichwort text,strasse text,ort text,objekt text,kreuzung text,station text,bemerkung text,einsatzmittel text,gps_x text,gps_y text,rueckgemeldet text,objekt_id text,einsatz_token text,seen integer);";
    private static final String DATABASE_CREATE_RULES = "create table RULES (_id integer primary key autoincrement, title text not null, local_enabled integer not null, use_global_notification integer not null, vibrate integer not null, toast integer not null, ringtone integer not null, custom_ringtone text not null, led_flash integer not null, overwritesystem integer not null,searchText text not null,startTime text not null,stopTime text not null,priority integer not null,speak_message integer not null, open integer not null,db_version text,unlock integer not null);";
    private static final String DATABASE_CREATE_RULES1 = "create table regeln (_id integer primary key autoincrement, title text, text1 text, status integer null );";
    private static final String DATABASE_CREATE_db_version = "create table db_version (_id integer primary key autoincrement, version text);";
    static final String DB_NAME = "JAVATECHIG_TODOS.DB";
    /**
     * SQLiteOpenHelper calls onUpgrade when this is raised above the on-disk version, which wipes
     * all tables.
     */
    static final int DB_VERSION = 2;
    public static final String TABLE_NAME = "TODOS";
    public static final String TODO_DESC = "description";
    public static final String TODO_SUBJECT = "subject";
    public static final String _ID = "_id";

    public DBhelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // Recreates all tables when the version table is missing or holds another version than 1.1
    public String check_db(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // Fails when the table is missing, which triggers a full rebuild.
            c = db.rawQuery("SELECT * FROM db_version  ORDER BY _id DESC", null);
        } catch (Exception e) {
            // After this rebuild c stays null, so the version check below is skipped.
            onUpgrade(db, 0, 0);
        }
        // A db_version table that exists but is empty does not trigger a rebuild.
        if (!(c == null || c.getCount() == 0)) {
            c.moveToFirst();
            // Only the newest row (highest _id) is compared with the "1.1" written by
            // create_db_version.
            if (!c.getString(c.getColumnIndex("version")).equals("1.1")) {
                onUpgrade(db, 0, 0);
                Log.e("DB", "Datenbank wird neu erstellt");
            }
        }
        if (c != null) c.close();
        // Always returns an empty string; callers get nothing from the result.
        return "";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_MESSAGES);
        db.execSQL(DATABASE_CREATE_RULES);
        db.execSQL(DATABASE_CREATE_RULES1);
        create_db_version(db);
    }

    public void create_db_version(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_db_version);
        // This value must match the "1.1" that check_db expects, or every check_db call rebuilds
        // the database.
        db.execSQL("INSERT INTO db_version (version) VALUES('1.1') ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS RULES");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS regeln");
        db.execSQL("DROP TABLE IF EXISTS db_version");
        onCreate(db);
    }
}
