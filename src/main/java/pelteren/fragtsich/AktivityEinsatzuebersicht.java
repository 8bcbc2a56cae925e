/*
 * Fragment that lists the stored messages rows, newest first, as a two-column table, where tapping
 * a cell opens message_detail for that row. onCreateView inflates the layout, hooks
 * swipe-to-refresh to BuildTable, opens the SQLController, and builds the table once. BuildTable
 * reads every row through dbController.select and rebuilds all table rows from scratch. The table
 * reference is a static field, so BuildTable draws into whichever table was inflated last.
 * BuildTable needs onCreateView to have run first, because it relies on both that table and the
 * opened controller.
 */
package pelteren.fragtsich;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class AktivityEinsatzuebersicht extends Fragment {
    public static final String TABLE_NAME = "messages";
    private static final String TAG = "MainActivity";
    /**
     * Static, so it outlives this instance and is replaced on each onCreateView; BuildTable
     * returns early while it is still null.
     */
    public static TableLayout table_layout;
    private SQLController dbController;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_einsatzuebersicht, container, false);
        this.mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_layout);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the spinner right away; the rebuild below runs synchronously on the UI
                // thread, so there is no later point at which to stop it.
                AktivityEinsatzuebersicht.this.mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(AktivityEinsatzuebersicht.this.getActivity().getApplicationContext(), "Seite wird neu geladen", Toast.LENGTH_LONG).show();
                Log.e(getClass().getSimpleName(), "refresh");
                AktivityEinsatzuebersicht.this.BuildTable();
            }
        });
        table_layout = rootView.findViewById(R.id.tableLayout1);
        this.dbController = new SQLController(getActivity());
        // Must come before BuildTable, which queries through this controller.
        this.dbController.open();
        BuildTable();
        return rootView;
    }

    public void BuildTable() {
        if (table_layout == null) {
            return;
        }
        // Clears the old rows first, so repeated refreshes do not duplicate entries.
        table_layout.removeAllViews();
        Object systemService = null;
        try {
            // getActivity() is null once the fragment is detached; the exception is caught,
            // systemService stays null, and the method returns without drawing.
            systemService = getActivity().getSystemService(Context.WINDOW_SERVICE);
        } catch (Exception e) {
            Log.e("Aktivity Einsatz", "Fehler beim Build Tabel");
        }
        if (systemService == null) {
            return;
        }
        Display display = ((WindowManager) systemService).getDefaultDisplay();
        // Pixel width that is split 70/30 between the columns; e.g. 1080 gives 756 and 324 with
        // integer division.
        int display_width = display.getWidth();
        try {
            // Descending _id puts the most recently inserted message at the top, since _id is
            // autoincrement.
            Cursor cursor = this.dbController.select("SELECT * FROM messages ORDER BY _ID DESC");
            Log.d("Einsatzuebersicht", "Anzahl Datensätze " + cursor.getCount());
            while (cursor.moveToNext()) {
                TableRow tableRow = new TableRow(getActivity());
                tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                // Two passes per record: j == 1 builds the text column and j == 2 builds the
                // timestamp column.
                for (int j = 1; j <= 2; j++) {
                    TextView column = new TextView(getActivity());
                    column.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    column.setPadding(5, 5, 5, 5);
                    column.setTextSize(16.0f);
                    // Falls back to column index 0 when no "_id" column is found.
                    int viewId = 0;
                    if (cursor.getColumnIndex("_id") >= 0) {
                        viewId = cursor.getColumnIndex("_id");
                    }
                    // Both cells of a row get the record's _id as their view id, which is how the
                    // click listener below knows which message was tapped.
                    column.setId(cursor.getInt(viewId));
                    column.setTextColor(Color.parseColor("#000000"));
                    column.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(AktivityEinsatzuebersicht.this.getActivity().getBaseContext(), message_detail.class);
                            // The view id, i.e. the row's _id, is passed on to message_detail as
                            // "messageId".
                            i.putExtra("messageId", v.getId());
                            AktivityEinsatzuebersicht.this.startActivity(i);
                            Log.d(AktivityEinsatzuebersicht.TAG, "Click ID: " + v.getId());
                        }
                    });
                    if (j == 1) {
                        column.setWidth((display_width * 7) / 10);
                        // Three lines, keyword, street and place, joined by newlines in one cell.
                        column.setText(cursor.getString(cursor.getColumnIndex("schlagwort")) + "\n" + cursor.getString(cursor.getColumnIndex("strasse")) + "\n" + cursor.getString(cursor.getColumnIndex("ort")));
                    } else {
                        column.setWidth((display_width * 3) / 10);
                        column.setText(cursor.getString(cursor.getColumnIndex("timestamp")));
                    }
                    tableRow.addView(column);
                }
                table_layout.addView(tableRow);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d(TAG, "Fehler " + e);
        }
    }

    /**
     * Collects the values but stores nothing in this method: MyGcmListenerService has stored the
     * row before it broadcasts "new_einsatz", so BuildTable shows it.
     */
    public void set_einsatz(String strasse, String ort, String schlagwort, String stichwort, String objekt, String bemerkung, String gps_x, String gps_y) {
        ContentValues values = new ContentValues();
        values.put("timestamp", "12345");
        values.put("schlagwort", schlagwort);
        values.put("stichwort", stichwort);
        values.put("strasse", strasse);
        values.put("ort", ort);
        values.put("objekt", objekt);
        values.put("bemerkung", bemerkung);
        values.put("gps_x", gps_x);
        values.put("gps_y", gps_y);
        BuildTable();
        Toast.makeText(getActivity().getApplicationContext(), "Neuen Einsatz eingetragen", Toast.LENGTH_LONG).show();
    }
}
