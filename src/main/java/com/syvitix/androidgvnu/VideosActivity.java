/*
 * Builds a vertical column of spinner, search field and VideoListView, where the spinner and the
 * field both drive the one list. The spinner switches the list's type or album, and the field's
 * editor action goes to the list. The menu writes the list's searchHd and searchLength. The
 * activity is also the list's callback, so opening and adding a video come back here. Adding runs
 * showAddDialog, the chooser, onActivityResult, then UploaderService.
 */
package com.syvitix.androidgvnu;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.syvitix.androidgvnu.api.VideoAlbum;
import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.data.Groups;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher's host for the Videos section: a VideoListView of the signed-in user's videos,
 * with a selector above it (the user's videos, the videos with the user, bookmarks, then the
 * user's albums, from video.getAlbums) and a search field for all videos, whose HD and length
 * options are in the menu. A tapped video opens in the player; with the extra "select" it is
 * handed back as "video". The empty list's button adds a video: the file that the device's
 * chooser gives is uploaded by UploaderService.
 */
public class VideosActivity extends VKActivity implements VideoListView.VideoViewCallback {
	/**
	 * Request code for the chooser, checked in onActivityResult.
	 */
	private static final int ADD_RESULT = 100;
	/**
	 * Menu ids; the length items get 10, 11 and 12.
	 */
	private static final int HD = 1, LENGTH = 2;
	private VideoListView videos;
	/**
	 * Filled from the albums reply in the same order as their titles follow the three fixed
	 * spinner rows, so spinner position p of 3 or more is albums.get(p - 3).
	 */
	private final ArrayList<VideoAlbum> albums = new ArrayList<VideoAlbum>();
	/**
	 * The spinner position shown; 0 matches the TYPE_USER list built in onCreate.
	 */
	private int selected = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.videos);
		// a group's video in the search results can be deleted by the group's admin
		Groups.reload(true);
		// This activity is the callback that receives openComments and showAddDialog.
		videos = new VideoListView(this, Global.uid, VideoListView.TYPE_USER, null, null, this);
		videos.selectMode = getIntent().getBooleanExtra("select", false);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(listSelector());
		EditText q = new EditText(this);
		q.setHint(R.string.search_videos);
		q.setSingleLine();
		q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// an empty query shows the list again
		q.setOnEditorActionListener(videos);
		content.addView(q);
		// Height 0 with weight 1 gives the list all the space left under the selector and the
		// field.
		content.addView(videos, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
	}

	private View listSelector() {
		Spinner lists = new Spinner(this);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.videos_mine));
		adapter.add(getString(R.string.videos_with_me));
		adapter.add(getString(R.string.videos_fave));
		lists.setAdapter(adapter);
		lists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the list starts with the user's videos: the first selection changes nothing
				if (position == selected)
					return;
				selected = position;
				// Example: position 4 is the second album, albums.get(1).
				if (position == 0)
					videos.setAlbum(0);
				else if (position == 1)
					videos.setType(VideoListView.TYPE_WITH_USER);
				else if (position == 2)
					videos.setType(VideoListView.TYPE_FAVE);
				else
					videos.setAlbum(albums.get(position - 3).id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The albums load after the spinner is shown and are appended when the reply arrives. If
		// the reply can't be read, the error is logged and any albums read before it stay.
		new APIRequest("video.getAlbums").param("owner_id", Global.uid).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject r) {
				try {
					JSONArray items = r.getJSONObject("response").getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						VideoAlbum a = new VideoAlbum();
						a.id = items.getJSONObject(i).getInt("id");
						a.title = items.getJSONObject(i).getString("title");
						albums.add(a);
						adapter.add(a.title);
					}
				} catch (Exception x) {
					Log.w("vk", x);
				}
			}
		}).exec(this);
		return lists;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Checked states come from the list, so a rebuilt menu shows the current options.
		menu.add(0, HD, 0, R.string.search_hd).setCheckable(true).setChecked(videos.searchHd);
		SubMenu length = menu.addSubMenu(0, LENGTH, 0, R.string.search_any_length);
		int[] lengths = { R.string.search_any_length, R.string.search_short, R.string.search_long };
		for (int i = 0; i < lengths.length; i++)
			length.add(LENGTH, 10 + i, 0, lengths[i]);
		// Exclusive group: only one length is checked at a time.
		length.setGroupCheckable(LENGTH, true, true);
		// searchLength 0 to 2 picks item 10 to 12.
		length.findItem(10 + videos.searchLength).setChecked(true);
		return true;
	}

	/**
	 * The options apply to the next search.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == HD) {
			// A checkable item doesn't toggle itself on tap, so the state is flipped here.
			item.setChecked(!item.isChecked());
			videos.searchHd = item.isChecked();
			return true;
		}
		// Length items have ids 10 to 12: id 12 gives searchLength 2.
		if (item.getItemId() >= 10) {
			item.setChecked(true);
			videos.searchLength = item.getItemId() - 10;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void openComments(VideoFile file, String ownerName, String ownerPhoto, String source) {
		// The owner's name and photo ride on the file into the player.
		file.ownerName = ownerName;
		file.ownerPhoto = ownerPhoto;
		// source reaches the player as "referer".
		startActivity(new Intent(this, NewVideoPlayerActivity.class).putExtra("file", file).putExtra("referer", source));
	}

	@Override
	public void showAddDialog() {
		startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), getString(R.string.add_video)), ADD_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Another request code, a cancel or a missing URI does nothing.
		if (requestCode != ADD_RESULT || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri file = data.getData();
		HashMap<String, String> params = new HashMap<String, String>();
		// The URI's last path segment becomes the video's name.
		params.put("name", file.getLastPathSegment());
		params.put("description", "");
		params.put("is_private", "0");
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(this, file);
			// Duration metadata is in milliseconds: "93500" sends 93. If it can't be read, the
			// upload goes without a duration.
			params.put("duration", "" + Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
			mmr.release();
		} catch (Exception x) {
			Log.w("vk", x);
		}
		Intent intent = new Intent(this, UploaderService.class);
		// The service gets the URI as a string.
		intent.putExtra("file", file.toString());
		intent.putExtra("type", UploaderService.TYPE_VIDEO);
		intent.putExtra("req_params", params);
		startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list is told when the screen pauses and resumes.
		videos.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		videos.onResume();
	}
}
