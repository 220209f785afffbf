/*
 * Loads the current shop's notes from the server once, when the screen is created, and shows each
 * note's date and text in a list. The activity and its adapter share one list: the service
 * callback refills it in place and then tells the adapter to redraw. A loading indicator covers
 * the content until the first reply arrives, and is then replaced by either the list or a no-notes
 * message.
 */
package com.taltevik.sale.activity.note;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.NoteItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the current shop's notes, as the server returns them.
 */
public class NoteActivity extends BasicActivity {
    /**
     * The adapter holds this same instance, so the list must be refilled in place and never
     * swapped for a new one, or the screen would keep showing the old list.
     */
    private ArrayList<NoteItem> itemList = new ArrayList<NoteItem>();

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView itemListView;
    private NoteListAdapter itemListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.noteContentContainer),
                getLayoutInflater()
        );

        itemListView = findViewById(R.id.noteListView);
        // The list is still empty here; it is filled only when the server replies.
        itemListAdapter = new NoteListAdapter(itemList);
        itemListView.setAdapter(itemListAdapter);

        // Shown before the request goes out; the completion callback always replaces it, on
        // success and on failure alike.
        loadingIndicatorHelper.showLoadingIndicator();

        loadItems();
    }

    private void loadItems() {
        new ServiceAdapter("note/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                if (status.equals("SUCCESS")) {
                    try {
                        // If the reply has no "return_data" or "notes", this throws before the
                        // clear below, so the list keeps whatever it held before.
                        JSONArray noteArray = returnData.getJSONObject("return_data").getJSONArray("notes");
                        // Cleared only after the notes array has been found, so a reload replaces
                        // the old notes rather than adding to them.
                        itemList.clear();
                        for (int i = 0; i < noteArray.length(); i++) {
                            itemList.add(new NoteItem(noteArray.getJSONObject(i)));
                        }
                        // Without this call the ListView would not redraw after the list has been
                        // refilled.
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception err) {
                        // A reply that is marked successful but cannot be parsed gets the same
                        // message as a failed request.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }

                // The spinner is replaced by the list or, when there is nothing to show, a message.
                if (itemList.size() > 0) {
                    loadingIndicatorHelper.hideLoadingIndicator();
                } else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.note_no_notes));
                }
            }
        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * A read-only view over the list it is given; the count and items are read live from that list
     * on each call.
     */
    public class NoteListAdapter extends BaseAdapter {
        private ArrayList<NoteItem> mList;

        public NoteListAdapter(ArrayList<NoteItem> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids stay stable only while the list order is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused when one is offered; both texts are set on every call, so
            // a reused cell never shows the previous note's text.
            View cellView = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.listview_note_cell, parent, false);

            TextView dateText = cellView.findViewById(R.id.noteCellDateText);
            TextView contentText = cellView.findViewById(R.id.noteCellContentText);

            NoteItem item = (NoteItem) getItem(position);
            dateText.setText(item.getNoteDate());
            contentText.setText(item.getContent());

            return cellView;
        }
    }

    public void backButtonPress(View view) {
        finish();
    }
}
