/*
 * Shows the blocked users in an editable list and unblocks a user when they are removed from it.
 * Removal calls AccountBanUser with false. The entry leaves the view only after the server reports
 * success; a failure shows a toast and keeps it.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.api.AccountBanUser;

public class BlacklistActivity extends SherlockActivity {
	private EditableUserListView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view=new EditableUserListView(this, 8, null);
		setContentView(view);
		view.loadData();
		view.setOnUserRemovedListener(new EditableUserListView.OnUserRemovedListener(){
			public void onUserRemoved(final UserProfile user){
				unban(user);
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each pause is paired with onActivityResumed below, so AppStateTracker always sees this
		// activity's foreground state.
		AppStateTracker.onActivityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppStateTracker.onActivityResumed(this);
	}

	private void unban(final UserProfile user){
		new AccountBanUser(user.uid, false).setCallback(new AccountBanUser.Callback(){
			@Override
			public void success(){
				view.removeUser(user);
			}
			
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(BlacklistActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
