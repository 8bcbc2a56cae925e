/*
 * Wraps one writable SQLite database for the app's screens. open() builds a DBhelper, takes its
 * writable database and hands it to check_db. Every other method then runs against that database,
 * so open() must come first and close() last. insert, select, update and delete pass table names
 * and raw where clauses straight through, while set_rule and get_rule keep a title-to-status
 * setting in the regeln table on top of them.
 */
package pelteren.fragtsich;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SQLController {
		 
	  private DBhelper dbHelper;
	 
	  private Context ourcontext;
	 
	  private SQLiteDatabase database;
	 
	  public SQLController(Context c){
	    ourcontext = c;
	  }
	 
	  /**
	   * Returns this so a caller can write new SQLController(ctx).open() in one expression; the
	   * database field stays null until this runs.
	   */
	  public SQLController open() throws SQLException {
	    dbHelper = new DBhelper(ourcontext);
	    database = dbHelper.getWritableDatabase();
	    dbHelper.check_db(database);
	    return this;
	  }
	 
	  public void close() {
	    dbHelper.close();
	  }
	  
	  public void insert(String table,ContentValues values) throws SQLException{	  
		  database.insert(table, null, values);		 
	  }
	  
	  public Cursor select(String sql) throws SQLException{
		  Cursor cursor = database.rawQuery(sql, null);
		  return cursor;
		  }
	  /**
	   * id is a complete where clause, for example "_id=7", not a bare key.
	   */
	  public void update(String table,ContentValues values, String id){
		  		  
		  database.update(table,values,id, null);
	  }
	  
	  public void delete(String table,String where) throws SQLException{
		  database.delete(table, where, null);
	  }
	  
	  public void set_rule(String title,int status) throws SQLException{
		  // Upsert by title: a new title gets a row, and a known one has its status overwritten.
		  // With duplicate titles the DESC order picks the newest row, the same row get_rule
		  // reads.
		  Cursor cursor = database.rawQuery("SELECT * FROM regeln WHERE title=? ORDER BY _ID DESC", new String[]{title}); 
		  if(cursor.getCount() == 0){
			  ContentValues insert_cv = new ContentValues();
			  insert_cv.put("title", title);
			  insert_cv.put("status", status);
			  insert("regeln", insert_cv);
		  }else{
			  cursor.moveToFirst(); 
			  ContentValues update_cv = new ContentValues();
			  update_cv.put("title", title);
			  update_cv.put("status", status);			 
			  update("regeln",update_cv,"_id=" + cursor.getString(cursor.getColumnIndex("_id")));
		  }
		  cursor.close();
	  }
	  /**
	   * A title with no row yields 0, so an unset rule and one stored as 0 read the same.
	   */
	  public int get_rule(String title) throws SQLException{
		  Cursor cursor = database.rawQuery("SELECT * FROM regeln WHERE title=? ORDER BY _ID DESC", new String[]{title});
		  if(cursor.getCount() == 0){
			  cursor.close();
			  return 0;
		  }else{
			  cursor.moveToFirst();
			  int status = cursor.getInt(cursor.getColumnIndex("status"));
			  cursor.close();
			  return status;
			  }
	  }
}
