/*
 * Handles share intents carrying one or several images. It makes sure the user is logged in,
 * fetches their albums and asks which album to use, creating a new one when the list is empty. It
 * sends the shared stream(s) through GalleryPickerActivity and starts UploaderService with the
 * returned image URIs and the album id. The screen is a blank view. The chosen aid and title are
 * kept in fields between doSend and onActivityResult. Request code 100 is the login screen and
 * FILTER_RESULT is the picker.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendToAlbumActivity extends Activity {
	private static final int FILTER_RESULT = 101;
	Intent intent;
	private String title;
	private int aid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Disables the transition animation so the blank screen opens without a visible switch.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		intent = getIntent();
		
		setContentView(new View(this));
		
		// uid 0 means no logged-in user; the login result is handled under request code 100 in
		// onActivityResult.
		if (Global.uid == 0)
			startActivityForResult(new Intent(this, LoginActivity.class), 100);
		else
			loadAlbums();
	}

	private void loadAlbums() {
		final ProgressDialog pdlg = new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.getAlbums").handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject response) {
				try{
					JSONArray albums = response.getJSONObject("response").getJSONArray("items");
					// Arrays always hold at least one slot. For example, three albums give length
					// 3, while none gives length 1 for the "new album" entry.
					final String[] atitles = new String[(albums==null || albums.length()<=0 ? 1 : albums.length())];
					final int[] aids = new int[(albums==null || albums.length()<=0 ? 1 : albums.length())];
					if(albums!=null && albums.length()>0){
						for (int i = 0; i < albums.length(); i++) {
							atitles[i]=albums.getJSONObject(i).getString("title");
							aids[i]=albums.getJSONObject(i).getInt("id");
						}
					}else{
						atitles[0]=getResources().getString(R.string.new_album);
						// -1 marks the entry that showDialog turns into createAlbumAndSend.
						aids[0]=-1;
					}
					pdlg.dismiss();
					// The picker dialog is built on the UI thread.
					runOnUiThread(new Runnable() {@Override public void run() {showDialog(atitles, aids);}});
				}catch(Exception x){
					pdlg.dismiss();
					finish();
					Log.w("vk", x);
				}
			}
			// Any request failure closes the screen with an error toast.
			@Override public void fail(int ecode, String emsg) {pdlg.dismiss(); finish(); Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();}
		}).exec(this);
	}

	public void doSend(int aid, final String title){
		// Stored so onActivityResult can use them once the picker returns.
		this.aid=aid;
		this.title=title;
		// Only ACTION_SEND_MULTIPLE and ACTION_SEND start the picker; any other action starts
		// nothing.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            Intent fIntent = new Intent(this, GalleryPickerActivity.class);            
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            fIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            fIntent.putExtra(Intent.EXTRA_STREAM, list);
            startActivityForResult(fIntent, FILTER_RESULT); 
        }
        else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Intent fIntent = new Intent(this, GalleryPickerActivity.class);
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);            
            fIntent.setAction(Intent.ACTION_SEND);
            fIntent.putExtra(Intent.EXTRA_STREAM, uri);            
            startActivityForResult(fIntent, FILTER_RESULT);
        }
	}
	
	@Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode==FILTER_RESULT){
			if (resCode==RESULT_OK) {
				ArrayList<Uri>uris=new ArrayList<Uri>();
				// The picker returns the kept images as strings under "images"; each one is parsed
				// back into a Uri.
				ArrayList<String>files=data.getStringArrayListExtra("images");
				for (String file:files) {
					uris.add(Uri.parse(file));
				}
		
				Intent intent = new Intent(this, UploaderService.class);
				intent.putParcelableArrayListExtra("files", uris);
				HashMap<String, String> params = new HashMap<String, String>();
				// The album id is sent as a decimal string.
				params.put("aid", aid + "");
				intent.putExtra("req_params", params);
				intent.putExtra("info", title);
				intent.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
				startService(intent);
			}
			// Closes after the picker whether it returned OK or not, so cancelling the picker ends
			// the flow.
			finish();
		}
		
		// Login result: on success the albums are loaded, otherwise the screen closes.
		if (reqCode == 100) {
			if (resCode == RESULT_OK)
				loadAlbums();
			else finish();
		}
	}

	public void showDialog(final String[] atitles, final int[] aids) {
		new VKAlertDialog.Builder(this).setTitle(R.string.select_album)
				.setItems(atitles,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
									// which indexes both arrays, since they are filled in the same
									// order.
									if(aids[which]==-1)
										createAlbumAndSend();
									else
										doSend(aids[which],atitles[which]);
								
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the album list ends the share.
								finish();
							}
						}).show();
	}

	
	private void createAlbumAndSend(){
		new APIRequest("photos.createAlbum")
		.param("title", getResources().getString(R.string.new_album_title))
		.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject response) {
				try{
					// The new album's id is used together with the same title resource that was
					// sent to create it.
					int aid = response.getJSONObject("response").getInt("id");
					doSend(aid,getResources().getString(R.string.new_album_title));
				}catch(Exception x){}
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				finish();
			}
		}).exec(this);
	}
}
