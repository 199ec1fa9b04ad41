/*
 * Sets or clears the favorite and reminder flags on an item through the star endpoint, and returns
 * the flags it sent. The first constructor takes the kind as an index into SlickList.TYPE_NAMES
 * and keeps a content resolver, so on success a thread item (kind 0) is also updated in the local
 * SlickThread table. The second constructor takes the kind name directly and never touches local
 * data.
 */
package net.evlaro.android.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import net.evlaro.android.data.SlickList;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

public class StarRequest extends SlickRequest<StarRequest.StarResult> {
	
	private ContentResolver resolver;
	private int kind, id;
	private boolean fav, remind;
	
	public StarRequest(Context context, int kind, int id, boolean favorite, boolean reminder, SlickResults<StarResult> listener) {
		super("https://api.dealsapp.example/api/1/star.json", true, listener);

		append("id", id);
		// kind must be a valid index into TYPE_NAMES, or this throws
		// ArrayIndexOutOfBoundsException.
		append("kind", SlickList.TYPE_NAMES[kind]);
		append("remindmelater", reminder ? "1" : "0");
		append("favorite", favorite ? "1" : "0");
		
		this.remind = reminder;
		this.fav = favorite;
		resolver = context.getContentResolver();
		this.id = id;
		this.kind = kind;
	}


	/**
	 * resolver stays null and kind stays 0, so processData skips the local update.
	 */
	public StarRequest(String kind, int id, boolean favorite, boolean reminder, SlickResults<StarResult> listener) {
		super("https://api.dealsapp.example/api/1/star.json", true, listener);

		append("id", id);
		append("kind", kind);
		append("remindmelater", reminder ? "1" : "0");
		append("favorite", favorite ? "1" : "0");
		
		this.remind = reminder;
		this.fav = favorite;
		this.id = id;
	}



	@Override
	protected StarResult processData(JSONObject response) throws Exception {
		if (resolver != null) {
			ContentValues data = new ContentValues();
			switch(kind) {
				case 0:
					data.put("slick_thread_isfavorite", fav);
					data.put("slick_thread_hasreminder", remind);
					// Selects the row whose _id equals the item id; for example, id 42 updates the
					// row with _id 42.
					resolver.update(SlickThread.CONTENT_URI, data, "_id=?", SlickUtils.i2StrA(id));
					break;
			}
		}
			
		return new StarResult(fav, remind);
	}
	
	
	public static class StarResult {
		
		public final boolean favorite;
		public final boolean reminder;
		
		public StarResult(boolean fav, boolean remind) {
			this.favorite = fav;
			this.reminder = remind;

		}
		
		
	}
	
	
}
