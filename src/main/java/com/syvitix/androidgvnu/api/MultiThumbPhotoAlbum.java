package com.syvitix.androidgvnu.api;

import android.os.Parcel;
import android.util.Log;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiThumbPhotoAlbum extends PhotoAlbum {
	public ArrayList<String> thumbs = new ArrayList<String>();
	public MultiThumbPhotoAlbum() {
	}

	public MultiThumbPhotoAlbum(Parcel p) {
		super(p);
	}

	public MultiThumbPhotoAlbum(JSONObject ja) {
		super(ja);
		// thumbnail size depends on screen density
		char size='m';
		// Worked thresholds: density 3.0 gives 'q', 2.0 gives 'p', 1.0 gives 'o', 0.75 gives 'm'.
		if(Global.displayDensity>2.0f)
			size='q';
		else if(Global.displayDensity>1.5f)
			size='p';
		else if(Global.displayDensity>=1)
			size='o';
		// A missing "last_photos" or a bad entry ends the loop; thumbs added before it stay, and
		// the album is still built.
		try{
			JSONArray xthumbs = ja.getJSONArray("last_photos");
			for(int i = 0; i < xthumbs.length(); i++){
				Photo photo = new Photo(xthumbs.getJSONObject(i));
				thumbs.add(photo.getImage(size,'m').url);
			}
		}catch(Exception x){
			Log.w("vk", "Error parsing ext thumbs", x);
		}		
	}
}
