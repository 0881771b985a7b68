/*
 * Pulls cover pictures out of saved tracks' ID3 tags into a "covers" folder beside them, then
 * announces each new cover with a broadcast. It reads covers back as square bitmaps at one of two
 * sizes, either on the caller's thread or on a background thread through ImageLoadCallback. A
 * cover exists only after saveCoversFromFile has run for a track already saved by AudioCache.
 */
package com.syvitix.androidgvnu.cache;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvitix.androidgvnu.APIController;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.VKApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The covers of the saved tracks: the picture in a track's ID3 tag, kept beside the track in the
 * cache's folder "covers". Size 0 is the notification's and the widget's, 1 the list's panel's.
 */
public class AlbumArtRetriever {
	public interface ImageLoadCallback{
		void onImageLoaded(Bitmap bmp, int oid, int aid);
		void notAvailable(int oid, int aid);
	}

	private static File coverFile(int oid, int aid){
		// The folder sits inside AudioCache's track folder. mkdirs runs on every call so the path
		// exists before any write.
		File dir=new File(AudioCache.getFile(oid, aid).getParentFile(), "covers");
		dir.mkdirs();
		return new File(dir, oid+"_"+aid);
	}

	/**
	 * Saves the cover of a saved track from its tag (on a background thread), and tells the
	 * player and the lists (ALBUM_ART_AVAILABLE with its aid and oid).
	 */
	public static void saveCoversFromFile(final int oid, final int aid){
		APIController.runInBg(new Runnable(){
			@Override
			public void run(){
				// A cover already on disk is not rewritten, and no broadcast is sent again.
				if(coverFile(oid, aid).exists())
					return;
				// A track with no ID3 tag, or a tag without a picture, gets no cover file.
				ID3Parser tag=AudioCache.readTag(oid, aid);
				if(tag==null || tag.getAlbumArt()==null)
					return;
				try{
					FileOutputStream out=new FileOutputStream(coverFile(oid, aid));
					out.write(tag.getAlbumArt());
					out.close();
				}catch(Exception x){
					Log.w("vk", x);
					return;
				}
				// The broadcast goes out only after the cover was written without error.
				VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.ALBUM_ART_AVAILABLE").putExtra("aid", aid).putExtra("oid", oid));
			}
		});
	}

	/**
	 * The cover, scaled for its place; null when the track has none.
	 */
	public static Bitmap getCoverImage(int aid, int oid, int size){
		// The arguments come in as aid, oid, the reverse of coverFile's order.
		File f=coverFile(oid, aid);
		Bitmap bmp=f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
		if(bmp==null)
			return null;
		// Size 0 uses 130 and any other value uses 48, both passed through Global.scale.
		int side=Global.scale(size==0 ? 130 : 48);
		// The bitmap is stretched to a square whatever its original shape.
		return Bitmap.createScaledBitmap(bmp, side, side, true);
	}

	/**
	 * The cover, read on a background thread; the callback comes on that thread.
	 */
	public static void getCoverImage(final int aid, final int oid, final int size, final ImageLoadCallback cb){
		APIController.runInBg(new Runnable(){
			@Override
			public void run(){
				Bitmap bmp=getCoverImage(aid, oid, size);
				// Exactly one of the two callbacks runs for each call.
				if(bmp!=null)
					cb.onImageLoaded(bmp, oid, aid);
				else
					cb.notAvailable(oid, aid);
			}
		});
	}
}
