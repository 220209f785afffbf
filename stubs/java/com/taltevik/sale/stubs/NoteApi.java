// Stand-in for the sales API server, which can't be had here: the "note" actions.
package com.taltevik.sale.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteApi {
    public static void register(ApiServer server) {
        // params: shop_id; return_data {"notes": [{note_id, content, note_date}]}
        server.post("note/load", true, request -> {
            String shopId = request.param("shop_id");
            JSONArray all = server.seed().getJSONArray("notes");
            JSONArray notes = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject note = all.getJSONObject(i);
                if (note.getString("shop_id").equals(shopId)) {
                    notes.put(new JSONObject()
                            .put("note_id", note.getString("note_id"))
                            .put("content", note.getString("content"))
                            .put("note_date", note.getString("note_date")));
                }
            }
            return new JSONObject().put("notes", notes);
        });
    }
}
