/*
 * Models one sticker pack, either empty or filled from a JSON object. The JSON constructor reads
 * the ids, titles and URLs, and then derives state from the purchased, active and promoted flags.
 * If any parse fails, it is logged, and fields not yet set keep their defaults.
 */
package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.StickerAttachment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPack{
	public int id;
	public String title;
	public String downloadLink;
	public List<Integer> ids;
	public String author;
	public String description;
	public String thumb;
	public ArrayList<String> previews;
	public String price;
	public String baseURL;
	public String stickersBaseURL;
	public String storeID;
	public ArrayList<StickerAttachment> stickers;
	public int count;
	public int state;

	public boolean isNew;
	public static final int STATE_NOT_OWNED=0, STATE_PAID=1, STATE_CONFIRMED=2, STATE_OWNED=3, STATE_DOWNLOADED=4, STATE_INACTIVE=5, STATE_PROMOTED=6, STATE_UNAVAILABLE=7;
	public StickerPack(){
	}
	public StickerPack(JSONObject obj){
		try{
			id=obj.getInt("id");
			title=obj.getString("title");
			// No separator is added, so base_url "a/b/" gives "a/b/content.zip".
			downloadLink=obj.getString("base_url")+"content.zip";
			ids=new ArrayList<Integer>();
			JSONArray arr=obj.getJSONObject("stickers").getJSONArray("sticker_ids");
			count=arr.length();
			for(int i=0;i<arr.length();i++){
				ids.add(arr.getInt(i));
			}
			boolean purchased=obj.getInt("purchased")==1;
			boolean active=obj.getInt("active")==1;
			// optInt returns 0 when "promoted" is absent, but a missing "purchased" or "active"
			// makes getInt throw.
			boolean promoted=obj.optInt("promoted")==1;
			baseURL=obj.getString("base_url");
			stickersBaseURL=obj.getJSONObject("stickers").getString("base_url");
			// Purchased and active keeps STATE_DOWNLOADED, or else becomes STATE_OWNED. Purchased
			// but inactive gives STATE_INACTIVE. Otherwise promoted gives STATE_PROMOTED, and
			// anything else stays 0, STATE_NOT_OWNED.
			if(purchased){
				if(active){
					state=Stickers.getPackState(id);
					if(state!=STATE_DOWNLOADED)
						state=STATE_OWNED;
				}else
					state=STATE_INACTIVE;
			}else if(promoted){
				state=STATE_PROMOTED;
			}
			Log.i("vk", title+", state="+state);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
}
