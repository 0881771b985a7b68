/*
 * Builds the advanced settings screen from an XML resource, removing entries that do not fit the
 * device, and wires three cache-clearing entries. Each clear runs on a new background thread while
 * a non-cancelable progress dialog covers the screen, and the worker posts the dialog's dismissal
 * back to the UI thread when done. Clearing the audio cache first asks for confirmation. The
 * action bar's home button behaves like the back key.
 */
package com.syvitix.androidgvnu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.cache.AudioCache;
import com.syvitix.androidgvnu.data.Messages;

public class SettingsAdvancedActivity extends SherlockPreferenceActivity
{
	private String initialCacheLocation;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		initialCacheLocation=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("imgCacheLocation", "internal");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_adv);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Send-by-Enter is offered only with a hardware QWERTY keyboard; on other devices the
		// entry is removed from the screen.
		if(getResources().getConfiguration().keyboard!=Configuration.KEYBOARD_QWERTY)
		{
			Preference pref=findPreference("sendByEnter");
			getPreferenceScreen().removePreference(pref);
		}
		// The tablet UI override appears only when Global.maybeTablet is set.
		if(!Global.maybeTablet)
		{
			Preference pref=findPreference("forceTabletUI");
			getPreferenceScreen().removePreference(pref);
		}
		// The result is not null-checked, so this key and the next two must exist in
		// preferences_adv.
		Preference pref=findPreference("clearImageCache");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final ProgressDialog dlg=new ProgressDialog(SettingsAdvancedActivity.this);
				dlg.setMessage(getResources().getString(R.string.loading));
				dlg.show();
				// Once non-cancelable, the dialog stays up until the worker thread posts the
				// dismiss.
				dlg.setCancelable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						ImageCache.clear();
						// Dialogs must be dismissed on the UI thread, so the worker posts this
						// back instead of calling it directly.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dlg.dismiss();
							}
						});
					}
				}).start();
				return true;
			}
		});
		pref=findPreference("clearMessagesCache");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final ProgressDialog dlg=new ProgressDialog(SettingsAdvancedActivity.this);
				dlg.setMessage(getResources().getString(R.string.loading));
				dlg.show();
				dlg.setCancelable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The reset and the cache reset run in this order on the worker thread,
						// off the UI thread.
						Messages.reset();
						Messages.resetCache();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dlg.dismiss();
							}
						});
					}
				}).start();
				return true;
			}
		});
		pref=findPreference("clearAudioCache");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clearing starts only on Yes; No has a null listener, so it just closes the
				// dialog.
				new VKAlertDialog.Builder(SettingsAdvancedActivity.this).setTitle(R.string.confirm)
						.setMessage(R.string.clear_audio_cache_confirm).setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ProgressDialog dlg = new ProgressDialog(SettingsAdvancedActivity.this);
								dlg.setMessage(getResources().getString(R.string.loading));
								dlg.show();
								dlg.setCancelable(false);
								new Thread(new Runnable() {
									@Override
									public void run() {
										AudioCache.clear();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dlg.dismiss();
											}
										});
									}
								}).start();
							}
						}).setNegativeButton(R.string.no, null).show();
				return true;
			}
		});
		pref=findPreference("fontSize");
		// Unlike the cache entries, this one is null-checked, so the resource may omit it.
		if(pref!=null)
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((DialogPreference) preference).getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					// Returning false lets the preference carry on with its own click handling,
					// which opens its dialog.
					return false;
				}
			});
		getListView().setVerticalFadingEdgeEnabled(false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home (up) item acts as back; any other item goes to the superclass.
		if(item.getItemId()==android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
