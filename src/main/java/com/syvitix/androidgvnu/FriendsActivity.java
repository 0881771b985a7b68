/*
 * Builds either the requests screen or the friend list screen, as the intent asks. In list mode,
 * the search field and the checkbox pass their values straight to the FriendListFragment. Data
 * comes from Friends through onFriendsChanged after reload, and the listener is dropped on
 * destroy.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvitix.androidgvnu.data.Friends;
import com.syvitix.androidgvnu.fragments.FriendListFragment;
import com.syvitix.androidgvnu.fragments.FriendRequestsFragment;

import java.util.ArrayList;

/**
 * The launcher's host for its Friends sections: the friend list, fed from data.Friends, with a
 * search field and an online filter; or, with the extra "requests", the friend requests, whose
 * first page it loads.
 */
public class FriendsActivity extends VKFragmentActivity implements Friends.Listener {
	private FriendListFragment friends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built afresh each time: the fragments wait for this host to feed them.
		super.onCreate(null);
		if (getIntent().getBooleanExtra("requests", false)) {
			FriendRequestsFragment f = new FriendRequestsFragment();
			f.setArguments(new Bundle());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
			// Runs the add now so that the fragment is attached before loadData is called on it.
			getSupportFragmentManager().executePendingTransactions();
			f.loadData();
			// Requests mode returns here and leaves friends null, which is how onDestroy tells the
			// two modes apart.
			return;
		}
		setTitle(R.string.friends);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		EditText search = new EditText(this);
		search.setHint(R.string.search);
		search.setSingleLine();
		bar.addView(search, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		CheckBox online = new CheckBox(this);
		online.setText(R.string.online);
		bar.addView(online);
		content.addView(bar);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.fragment_wrapper);
		content.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
		friends = new FriendListFragment();
		friends.setArguments(new Bundle());
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_wrapper, friends).commit();
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke passes the whole current text to the filter.
				friends.updateFilter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		online.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				friends.setShowOnline(checked);
			}
		});
		// The listener is set before reload so that the result of this load reaches this screen.
		Friends.setListener(this);
		Friends.reload(false);
	}

	@Override
	public void onDestroy() {
		// Only list mode registered a listener; in requests mode the listener is left as it is.
		if (friends != null)
			Friends.setListener(null);
		super.onDestroy();
	}

	@Override
	public void onFriendsChanged(final ArrayList<UserProfile> list) {
		// Hands the list to the UI thread, since the fragment's views may only be changed there
		// and this code doesn't fix the thread the callback arrives on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				friends.setData(list, true, true);
			}
		});
	}
}
