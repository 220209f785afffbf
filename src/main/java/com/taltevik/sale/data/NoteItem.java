/*
 * Holds a note's id, text and date, all kept as the strings parsed from a JSON object.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class NoteItem implements Serializable {

	private String noteId;
	private String content;
	private String noteDate;

	/**
	 * All three keys are required, and the first missing one is logged and leaves it and the rest
	 * null.
	 */
	public NoteItem(JSONObject jsonObject) {
		try {
			this.setNoteId(jsonObject.getString("note_id"));
			this.setContent(jsonObject.getString("content"));
			this.setNoteDate(jsonObject.getString("note_date"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getContent() {
		return content;
	}

	public String getNoteDate() {
		return noteDate;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNoteDate(String noteDate) {
		this.noteDate = noteDate;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

}
