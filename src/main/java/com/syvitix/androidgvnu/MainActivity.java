/*
 * Shows the sections named in R.array.sections as a plain list and maps each tapped position to a
 * screen in openSection. When no user is stored it first starts LoginActivity for a result, and
 * any result but RESULT_OK closes the launcher.
 */
package com.syvitix.androidgvnu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvitix.androidgvnu.mediapicker.GalleryPickerActivity;

/**
 * The launcher: signs in through LoginActivity when no user is stored, then lists the app's
 * sections.
 */
public class MainActivity extends VKActivity {
	private static final int LOGIN_RESULT = 100;
	private static final int PICKER_RESULT = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		// The order of R.array.sections must match the case numbers in openSection, since a row's
		// position alone picks the screen.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sections)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSection(position);
			}
		});
		setContentView(list);
		// A Global.uid of 0 is taken as no signed-in user.
		if (Global.uid == 0)
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled login, for example the back key, ends the app's entry screen. A
		// PICKER_RESULT reply matches neither check and is ignored.
		if (requestCode == LOGIN_RESULT && resultCode != RESULT_OK)
			finish();
	}

	private void openSection(int position) {
		// A position with no case, such as 17, does nothing.
		switch (position) {
		case 0: // Friends
			startActivity(new Intent(this, FriendsActivity.class));
			break;
		case 1: // Friend requests
			// Friends, groups, events and invitations reuse two activities and tell them apart by
			// boolean extras.
			startActivity(new Intent(this, FriendsActivity.class).putExtra("requests", true));
			break;
		case 2: // People
			Navigate.to("BrowseUsersFragment", new Bundle(), this);
			break;
		case 3: // Groups
			startActivity(new Intent(this, GroupsActivity.class));
			break;
		case 4: // Events
			startActivity(new Intent(this, GroupsActivity.class).putExtra("events", true));
			break;
		case 5: // Group invitations
			startActivity(new Intent(this, GroupsActivity.class).putExtra("invitations", true));
			break;
		case 6: // Blacklist
			startActivity(new Intent(this, BlacklistActivity.class));
			break;
		case 7: // Hidden from the news
			startActivity(new Intent(this, NewsfeedBanlistActivity.class));
			break;
		case 8: // Stickers
			startActivity(new Intent(this, StoreActivity.class));
			break;
		case 9: // Photo picker
			startActivityForResult(new Intent(this, GalleryPickerActivity.class), PICKER_RESULT);
			break;
		case 10: // News
			startActivity(new Intent(this, NewsActivity.class));
			break;
		case 11: // Feedback
			Navigate.to("FeedbackFragment", new Bundle(), this);
			break;
		case 12: // Music
			Navigate.to("AudioListFragment", new Bundle(), this);
			break;
		case 13: // Settings
			startActivity(new Intent(this, SettingsAdvancedActivity.class));
			break;
		case 14: // Photos: the friends' new photos and the user's albums
			Bundle args = new Bundle();
			// The albums screen takes the owner as "uid", while the documents screen below takes
			// it as "oid".
			args.putInt("uid", Global.uid);
			args.putCharSequence("title", getString(R.string.photos));
			args.putBoolean("news", true);
			Navigate.to("PhotoAlbumsListFragment", args, this);
			break;
		case 15: // Videos
			startActivity(new Intent(this, VideosActivity.class));
			break;
		case 16: // Documents: the user's own
			Bundle docArgs = new Bundle();
			docArgs.putInt("oid", Global.uid);
			Navigate.to("DocumentsFragment", docArgs, this);
			break;
		}
	}
}
