/*
 * Shows the photo albums of one owner, given by the "uid" argument, and handles creating, editing,
 * deleting and opening those albums. onAttach reads the arguments and builds a PhotoAlbumsView.
 * With the "news" flag it also builds a two-page ViewPager with a tab strip, where page 0 is a
 * NewsView set up for photos and page 1 is the albums. The album view calls back through
 * AlbumActionsCallback: edit and create open a dialog, and delete asks for confirmation. The
 * fragment then runs an API request whose success updates the view through addOrReplace or remove.
 * In the select modes, the chosen album, or a nested selection result, is handed back to the host
 * activity with setResult and finish.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.syvitix.androidgvnu.ActivityUtils;
import com.syvitix.androidgvnu.FragmentWrapperActivity;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.NewsView;
import com.syvitix.androidgvnu.PhotoAlbumsView;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKAlertDialog;
import com.syvitix.androidgvnu.api.PhotoAlbum;
import com.syvitix.androidgvnu.api.PhotosCreateAlbum;
import com.syvitix.androidgvnu.api.PhotosDeleteAlbum;
import com.syvitix.androidgvnu.api.PhotosEditAlbum;
import com.syvitix.androidgvnu.data.Groups;

public class PhotoAlbumsListFragment extends SherlockFragment implements PhotoAlbumsView.AlbumActionsCallback{

	private PhotoAlbumsView view;
	/**
	 * Controls whether the create menu item may appear; in news mode it stays false until the
	 * albums page, index 1, is selected.
	 */
	private boolean showCreate = true;
	private ViewPager pager;
	private PagerSlidingTabStrip tabStrip;
	private LinearLayout pagerWrap;
	private NewsView newsView;

	/**
	 * Request code for the nested PhotoListFragment selection activity, checked again in
	 * onActivityResult.
	 */
	private static final int SELECT_RESULT = 8294;

	/**
	 * Owner id: 0 if the argument is absent; a negative value is treated as a group whose id is
	 * -uid.
	 */
	private int uid;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		uid = getArguments().getInt("uid", 0);
		ActivityUtils.setBeamLink(act, "albums" + uid);
		SherlockFragmentActivity sa = getSherlockActivity();
		sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
		if (getArguments().containsKey("title"))
			sa.setTitle(getArguments().getCharSequence("title"));
		else
			sa.setTitle(getString(R.string.albums));
		// The adapter reads newsView and view only when pages are instantiated, so the album view
		// can be assigned after setAdapter.
		if(getArguments().getBoolean("news")){
			pager = new ViewPager(act);
			pager.setAdapter(new PhotosPagerAdapter());
			newsView = new NewsView(act, true);
			newsView.initPhotos();
			newsView.loadData(false);

			tabStrip = new PagerSlidingTabStrip(getActivity());
			tabStrip.setBackgroundResource(R.color.tab_bg);
			tabStrip.setIndicatorColorResource(R.color.tab_indicator);
			tabStrip.setViewPager(pager);
			tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i2) {

				}

				@Override
				public void onPageScrollStateChanged(int i) {

				}

				@Override
				public void onPageSelected(int i) {
					// Page 1 holds the albums, so creation is offered only there; invalidating the
					// menu re-runs onCreateOptionsMenu with the new flag.
					showCreate=i==1;
					getSherlockActivity().invalidateOptionsMenu();
				}
			});

			pagerWrap = new LinearLayout(getActivity());
			pagerWrap.setOrientation(LinearLayout.VERTICAL);
			// The tab strip gets a fixed 48-unit height scaled by Global.scale, and the pager
			// fills the rest of the column.
			pagerWrap.addView(tabStrip, FrameLayout.LayoutParams.FILL_PARENT, Global.scale(48));
			pagerWrap.addView(pager, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

			// The pager starts on page 0 (news), so the create item is hidden at first.
			showCreate=false;
		}
		// The last argument is true unless the fragment was opened only to pick an album.
		view = new PhotoAlbumsView(act, uid, (String)getArguments().getCharSequence("user_name_ins"), !getArguments().getBoolean("select_album"));
		// Activated here and again in every onResume, after being deactivated in onPause.
		view.onActivate();
		view.callback=this;
		setHasOptionsMenu(true);
	}

	@Override
	public void onDetach() {
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.photoalbums, menu);
		// Visible only when showCreate is set, the list belongs to the current user (uid 0 or
		// Global.uid) or to a group the user administers, and the fragment is not in plain
		// "select" mode. For example, uid -5 with admin rights in group 5 shows it, while
		// select=true without select_album hides it.
		menu.findItem(R.id.create).setVisible(showCreate && (uid == 0 || uid == Global.uid || (uid < 0 && Groups.isGroupAdmin(-uid))) && (!getArguments().getBoolean("select") || getArguments().getBoolean("select_album")));
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if(item.getItemId()==R.id.create){
			showCreateBox(null);
		}
		// Every item is reported as handled, not only the create item.
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();
		view.onDeactivate();
		view.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		view.onActivate();
		view.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In news mode the wrapper holding the tabs and pager is the root; otherwise the album
		// view itself is.
		return pagerWrap != null ? pagerWrap : view;
	}

	/**
	 * A null album means create mode; otherwise the dialog is prefilled from the album and saving
	 * edits it.
	 */
	private void showCreateBox(final PhotoAlbum album){
		final View view = View.inflate(getActivity(), R.layout.create_photo_album, null);
		// Groups have no privacy choice, so that part of the form is hidden.
		if(uid<0)
			view.findViewById(R.id.create_album_privacy_wrap).setVisibility(View.GONE);
		Spinner sp=(Spinner) view.findViewById(R.id.create_album_privacy);
		ArrayAdapter<CharSequence> adapter=new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.album_privacy_options)){
			@Override
			public int getCount(){
				// The last entry of the privacy array is left out of the spinner; the selected
				// position is sent as the privacy value, so positions line up with privacy codes.
				return super.getCount()-1;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		if(album!=null){
			((TextView)view.findViewById(R.id.create_album_title)).setText(album.title);
			((TextView)view.findViewById(R.id.create_album_descr)).setText(album.descr);
			sp.setSelection(album.privacy);
		}
		AlertDialog dlg=new VKAlertDialog.Builder(getActivity())
				.setTitle(album==null ? R.string.create_album : R.string.edit_album)
				.setView(view)
				.setPositiveButton(album==null ? R.string.create : R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// This "view" is the local dialog layout, which shadows the fragment's
						// album view.
						final String title=((TextView)view.findViewById(R.id.create_album_title)).getText().toString();
						final String descr=((TextView)view.findViewById(R.id.create_album_descr)).getText().toString();
						final int privacy=((Spinner)view.findViewById(R.id.create_album_privacy)).getSelectedItemPosition();
						if(album==null) {
							doCreateAlbum(uid, title, descr, privacy);
						}else{
							// The album object is changed in place before the request, and
							// doEditAlbum shows that same object on success.
							album.title=title;
							album.descr=descr;
							album.privacy=privacy;
							doEditAlbum(album);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		// Once the dialog is visible, the soft keyboard is requested for the title field.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view.findViewById(R.id.create_album_title), InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dlg.show();
	}

	private void doCreateAlbum(int uid, String title, String descr, int privacy){
		// Users' albums are created with owner 0; for a group the negative uid is passed as is.
		new PhotosCreateAlbum(title, descr, privacy, uid>=0 ? 0 : uid).setCallback(new PhotosCreateAlbum.Callback() {
			@Override
			public void success(PhotoAlbum album) {
				// Here "view" is the fragment's album view; the new album is inserted, or replaces
				// an entry already there.
				view.addOrReplace(album);
			}
			@Override
			public void fail(int ecode, String emsg) {
				// Error code -1 picks the err_text message; every other code shows the generic
				// error.
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	private void doEditAlbum(final PhotoAlbum album){
		// Editing passes a group's negative uid unchanged, and 0 for users.
		new PhotosEditAlbum(album.id, album.title, album.descr, album.privacy, uid<0 ? uid : 0).setCallback(new PhotosEditAlbum.Callback() {
			@Override
			public void success() {
				view.addOrReplace(album);
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	@Override
	public void deleteAlbum(final int aid) {
		new VKAlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_album)
				.setMessage(R.string.delete_album_confirm)
				.setIcon(Build.VERSION.SDK_INT<11 ? android.R.drawable.ic_dialog_alert : 0)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDelete(aid);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	@Override
	public void editAlbum(final PhotoAlbum album){
		showCreateBox(album);
	}

	private void doDelete(final int aid){
		// Unlike create and edit, deletion passes the group id as the positive value -uid.
		new PhotosDeleteAlbum(aid, uid<0 ? -uid : 0).setCallback(new PhotosDeleteAlbum.Callback() {
			@Override
			public void success() {
				// Removes the album from the list only after the server confirms.
				view.remove(aid);
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	@Override
	public void openAlbum(PhotoAlbum album) {
		if (getArguments().getBoolean("select_album")) {
			Intent intent = new Intent();
			intent.putExtra("album", album);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			Bundle args = new Bundle();
			args.putParcelable("album", album);
			if (!getArguments().getBoolean("select")) {
				// The flag is false below API 14 or on ZTE-branded devices, the same test that
				// decides "overlaybar" below.
				Navigate.to("PhotoListFragment", args, getActivity(), Build.VERSION.SDK_INT<14 || Build.BRAND.toLowerCase().contains("zte") ? false : true, -1, -1);
			} else {
				args.putBoolean("select", true);
				Intent intent = new Intent(getActivity(), FragmentWrapperActivity.class);
				intent.putExtra("class", "PhotoListFragment");
				intent.putExtra("args", args);
				if (Build.VERSION.SDK_INT >= 14 && !Build.BRAND.toLowerCase().contains("zte"))
					intent.putExtra("overlaybar", true);
				// The picked result comes back through onActivityResult with SELECT_RESULT.
				startActivityForResult(intent, SELECT_RESULT);
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// A successful nested pick is passed straight up and this activity closes; a cancel keeps
		// the album list open.
		if (reqCode == SELECT_RESULT) {
			if (resCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		}
	}

	/**
	 * Exactly two pages, backed by the same two view instances; isViewFromObject compares by
	 * identity because instantiateItem returns the view itself.
	 */
	private class PhotosPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view==o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v=null;
			switch (position){
				case 0:
					// Page 0 is the news view, whose tab title is "friends" in getPageTitle.
					v=newsView;
					break;
				case 1:
					v=view;
					break;
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v=null;
			switch (position){
				case 0:
					v=newsView;
					break;
				case 1:
					v=view;
					break;
			}
			// Removes the shared instance from the pager only, without destroying it, so it can be
			// added again later.
			container.removeView(v);
		}


		@Override
		public CharSequence getPageTitle(int pos) {
			String str;
			switch (pos){
				case 0:
					str=getString(R.string.friends);
					break;
				case 1:
					str=getString(R.string.albums);
					break;
				default:
					// Any position other than 0 or 1 gets an empty title.
					str="";
			}
			return str;
		}
	}

}
