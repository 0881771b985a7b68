/*
 * Builds the invitations screen, or else a searchable group list, as the intent's extras ask. In
 * list mode, the search field feeds the GroupListFragment's filter. Groups delivers data through
 * onGroupsChanged after reload, and that data is filtered by the events flag before it reaches the
 * fragment.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.data.Groups;
import com.syvitix.androidgvnu.fragments.GroupInvitationsFragment;
import com.syvitix.androidgvnu.fragments.GroupListFragment;

import java.util.ArrayList;

/**
 * The launcher's host for its Groups sections: the user's groups, fed from data.Groups, with a
 * search field; with the extra "events", only the events, split into upcoming and past; or, with
 * the extra "invitations", the invitations to groups, which it loads.
 */
public class GroupsActivity extends VKFragmentActivity implements Groups.Listener {
	private GroupListFragment groups;
	private boolean events;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built afresh each time: the fragments wait for this host to feed them.
		super.onCreate(null);
		if (getIntent().getBooleanExtra("invitations", false)) {
			setTitle(R.string.group_invitations);
			GroupInvitationsFragment f = new GroupInvitationsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
			// Runs the add now so that the fragment is attached before loadData is called on it.
			getSupportFragmentManager().executePendingTransactions();
			f.loadData();
			// Invitations mode returns with groups still null, which onDestroy checks before
			// unregistering.
			return;
		}
		events = getIntent().getBooleanExtra("events", false);
		setTitle(events ? R.string.events : R.string.groups);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		EditText search = new EditText(this);
		search.setHint(R.string.search);
		search.setSingleLine();
		content.addView(search);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.fragment_wrapper);
		content.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
		groups = new GroupListFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_wrapper, groups).commit();
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				groups.updateFilter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Registered before reload so that the result of this load is delivered here.
		Groups.setListener(this);
		Groups.reload(false);
	}

	@Override
	public void onDestroy() {
		// Only list mode registered a listener, so only it unregisters.
		if (groups != null)
			Groups.setListener(null);
		super.onDestroy();
	}

	@Override
	public void onGroupsChanged(final ArrayList<Group> list) {
		// Filters into a new list on the calling thread and leaves the list from Groups unchanged;
		// with events set, only groups of type 1 are kept, otherwise all of them.
		final ArrayList<Group> shown = new ArrayList<Group>();
		for (Group g : list)
			if (!events || g.type == 1)
				shown.add(g);
		// The fragment gets the filtered copy and the events flag on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				groups.setData(shown, events, true);
			}
		});
	}
}
