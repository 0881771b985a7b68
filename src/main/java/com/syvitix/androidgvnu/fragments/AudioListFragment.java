/*
 * Shows a user's or group's audio list with a bottom player bar that mirrors AudioPlayerService.
 * Each load (AudioGet, recommendations, saved files) replaces the shared lists, and one request
 * runs at a time through currentRequest. AudioGet fills audios, and setCurrentPlaylist copies the
 * chosen album's part of it into displayList. While a query is typed, the search box filters
 * displayList into localSearchResults at once and later fills searchResults from the server, and
 * the adapter switches from one section to two. Taps and bar buttons send intents to the service,
 * and a broadcast receiver (registered in onCreate, removed in onDestroy) updates the bar, the row
 * icons and the lists in return.
 */
package com.syvitix.androidgvnu.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.ActivityUtils;
import com.syvitix.androidgvnu.AudioFile;
import com.syvitix.androidgvnu.AudioPlayerActivity;
import com.syvitix.androidgvnu.AudioPlayerService;
import com.syvitix.androidgvnu.AudioPlaylist;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.NetworkStateReceiver;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.AudioGet;
import com.syvitix.androidgvnu.api.AudioGetAlbums;
import com.syvitix.androidgvnu.api.AudioGetRecommendations;
import com.syvitix.androidgvnu.api.AudioSearch;
import com.syvitix.androidgvnu.cache.AlbumArtRetriever;
import com.syvitix.androidgvnu.cache.AudioCache;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AudioListFragment extends BaseListFragment{
	/**
	 * The single request in flight; every loader cancels it first, and its callbacks set it back
	 * to null when they finish.
	 */
	private APIRequest currentRequest;
	/**
	 * The request that last failed, kept so the error view's retry button can run it again.
	 */
	private APIRequest errorRequest;
	/**
	 * Owner of the list: the navigation code treats positive values as users and negative values
	 * as groups; it defaults to Global.uid.
	 */
	private int uid;
	private AudioListAdapter adapter;
	/**
	 * 0 shows all of audios, -1 marks recommendations, -2 marks saved files, and any other value
	 * is an album id used to filter audios.
	 */
	private int currentPlaylist=0;
	/**
	 * Full result of AudioGet; displayList holds the part of it (or the recommendations or saved
	 * files) that is shown when not searching.
	 */
	private ArrayList<AudioFile> audios=new ArrayList<AudioFile>();
	private ArrayList<AudioFile> displayList=new ArrayList<AudioFile>();
	/**
	 * Server search results, shown as section 1 while searching.
	 */
	private ArrayList<AudioFile> searchResults=new ArrayList<AudioFile>();
	/**
	 * Matches from displayList for the current query, shown as section 0 while searching.
	 */
	private ArrayList<AudioFile> localSearchResults=new ArrayList<AudioFile>();
	/**
	 * The file the player bar currently shows; each UPDATE_AUDIO_LISTS broadcast compares against
	 * it to tell a track change from a state change.
	 */
	private AudioFile nowPlaying=null;
	private SearchView searchView;
	/**
	 * Delayed runnable that will start the server search; kept so a later keystroke or a submit
	 * can remove it from the list's queue.
	 */
	private Runnable searchLoader;
	private View playerBar;
	private ArrayAdapter<String> navAdapter;
	/**
	 * True while the play icon of the previous track is sliding out, so getView leaves that icon's
	 * visibility alone until the animation ends.
	 */
	private boolean animatingTransitionOut=false;
	
	/**
	 * Albums in the same order as their titles follow the fixed items in the navigation spinner;
	 * the navigation listener indexes into it.
	 */
	private ArrayList<AudioPlaylist> playlists=new ArrayList<AudioPlaylist>();
	
	/**
	 * True while the query is non-empty; it switches the adapter to two sections and changes how
	 * tapped positions are resolved.
	 */
	private boolean searching=false;

	/**
	 * Keeps the view in step with the player service and the audio cache: track and state changes,
	 * album art arrival, added and deleted files, and service shutdown.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			if("com.syvitix.androidgvnu.UPDATE_AUDIO_LISTS".equals(intent.getAction())){
				if(AudioPlayerService.sharedInstance!=null){
					AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
					if(f==null)
						return;
					// The track has changed, so find the rows of the old and the new file to
					// animate them; either index stays -1 when that file is not in the adapter.
					if(!f.equals(nowPlaying)){
						int newPosition=-1, oldPosition=-1;

						int i=0;
						for(int j=0;j<adapter.getCount();j++){
							AudioFile _f=(AudioFile)adapter.getItem(j);
							if(_f!=null && _f.equals(nowPlaying)){
								oldPosition=i;
								break;
							}
							i++;
						}
						
						i=0;
						for(int j=0;j<adapter.getCount();j++){
							AudioFile _f=(AudioFile)adapter.getItem(j);
							if(_f!=null && _f.equals(f)){
								newPosition=i;
								break;
							}
							i++;
						}
						
						// With no known position on either side the bar slides forward; for
						// example old row 3 and new row 5 gives forward, while old 5 and new 3
						// slides back.
						boolean forward=newPosition==-1 || oldPosition==-1 || oldPosition<newPosition;
						if(playerBar.getVisibility()==View.VISIBLE)
							animateBottomBar(f, forward);
						else
							showBottomBar(f);
						// nowPlaying is updated before the row animations so any getView they
						// trigger already sees the new file.
						nowPlaying=f;
						animateStateTransition(newPosition, true);
						animateStateTransition(oldPosition, false);
					}else{
						// Same track, so only the play/pause or loading state changed: refresh the
						// row icons and the bar's loading spinner.
						adapter.notifyDataSetChanged();
						ViewFlipper vs=(ViewFlipper)playerBar.findViewById(R.id.audio_panel_switcher);
						vs.getCurrentView().findViewById(R.id.audio_panel_progress).setVisibility(AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
					}
					((ImageView)playerBar.findViewById(R.id.audio_panel_play)).setImageResource(AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				}
			}else if("com.syvitix.androidgvnu.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				final int aid=intent.getIntExtra("aid", 0);
				final int oid=intent.getIntExtra("oid", 0);
				Log.d("vk", "Album art available "+aid+"_"+oid);
				// Art is applied only when it belongs to the file the service is playing right
				// now; art for any other file is ignored.
				if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null && AudioPlayerService.sharedInstance.getCurrentFile().aid==aid && AudioPlayerService.sharedInstance.getCurrentFile().oid==oid){
					AlbumArtRetriever.getCoverImage(aid, oid, 1, new AlbumArtRetriever.ImageLoadCallback() {
						@Override
						public void onImageLoaded(final Bitmap bmp, int oid, int aid) {
							playerBar.post(new Runnable(){
								public void run(){
									final ViewFlipper sw=(ViewFlipper)playerBar.findViewById(R.id.audio_panel_switcher);
									// The 500 ms delay is longer than the 300 ms flipper
									// animation, and the cover goes into whichever child is
									// showing at that moment.
									sw.postDelayed(new Runnable(){
										public void run(){
											((ImageView)sw.getCurrentView().findViewById(R.id.audio_panel_cover)).setImageBitmap(bmp);
										}
									}, 500);
								}
							});
						}
						@Override
						public void notAvailable(int oid, int aid) {
						}
					});
				}
			}else if("com.syvitix.androidgvnu.AUDIO_FILE_ADDED".equals(intent.getAction())){
				// Only the signed-in user's own list mirrors files added or deleted elsewhere.
				if(uid!=Global.uid)
					return;
				AudioFile af=(AudioFile)intent.getParcelableExtra("file");
				// When the list has not been loaded yet nothing is inserted; the next AudioGet
				// will include the file anyway.
				if(audios.size()>0)
					audios.add(0, af);
				// The new file shows at the top only in the all-audio view and only when that view
				// already has rows.
				if(currentPlaylist==0 && displayList.size()>0){
					displayList.add(0, af);
					adapter.notifyDataSetChanged();
				}
			}else if("com.syvitix.androidgvnu.AUDIO_FILE_DELETED".equals(intent.getAction())){
				if(uid!=Global.uid)
					return;
				int aid=intent.getIntExtra("aid", 0);
				// The loop stops right after the first removal, so the iterator is never advanced
				// over the changed list.
				for(AudioFile f:audios){
					if(f.aid==aid){
						audios.remove(f);
						displayList.remove(f);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}else if("com.syvitix.androidgvnu.SERVICE_STOPPING".equals(intent.getAction())){
				// The service is going away: hide the bar and redraw the rows so no play icon
				// remains.
				playerBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * When the "select" argument is set, a tap returns the chosen file to the calling activity
	 * instead of playing it.
	 */
	private boolean select=false;
	
	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		select=getArguments().getBoolean("select");
		uid=getArguments().getInt("uid", Global.uid);

		ActivityUtils.setBeamLink(getActivity(), "albums"+uid);
		
		list.setAdapter(adapter=new AudioListAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// resolveIndex turns the flat list position into {section, position inside that
				// section}; section 0 is the plain list or the local matches, section 1 the server
				// results.
				int[] index=adapter.resolveIndex(pos);
				int section=index[0], position=index[1];
				AudioFile f=null;
				if(!searching)
					f=displayList.get(position);
				else{
					if(section==0)
						f=localSearchResults.get(position);
					if(section==1)
						f=searchResults.get(position);
				}
				// Picking mode: hand the file back as the "audio" extra and close the activity.
				if(select){
					Intent res=new Intent();
					res.putExtra("audio", f);
					getActivity().setResult(Activity.RESULT_OK, res);
					getActivity().finish();
				}else if(AudioPlayerService.sharedInstance!=null && f.equals(AudioPlayerService.sharedInstance.getCurrentFile())){
					Intent intent=new Intent(getActivity(), AudioPlayerService.class);
					intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
					getActivity().startService(intent);
				}else{
					// Any other file starts a new playlist made of the whole section it was tapped
					// in, starting at its position.
					Intent intent=new Intent(getActivity(), AudioPlayerService.class);
					intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
					ArrayList<AudioFile> files;
					if(searching){
						if(section==0)
							files=localSearchResults;
						else
							files=searchResults;
					}else{
						files=displayList;
					}
					// large lists are handed to the service through a static field instead of the intent
					ArrayList<AudioFile> extraFiles;
					// For example 500 files still go in the intent, while 501 go through
					// AudioPlayerService.listToPlay and the intent carries an empty list.
					if(files.size()>500){
						extraFiles=new ArrayList<AudioFile>();
						AudioPlayerService.listToPlay=files;
					}else{
						extraFiles=files;
					}
					intent.putExtra("list_al", extraFiles);
					intent.putExtra("position", position);
					// Section 0 reports the owner's list, chosen by the sign of uid; section 1
					// reports search.
					intent.putExtra("referer", section==0 ? (AudioListFragment.this.uid>=0 ? "audios_user" : "audios_group") : "search");
					getActivity().startService(intent);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				int[] index=adapter.resolveIndex(pos);
				int section=index[0], position=index[1];
				AudioFile f=null;
				if(!searching)
					f=displayList.get(position);
				else{
					if(section==0)
						f=localSearchResults.get(position);
					if(section==1)
						f=searchResults.get(position);
				}
				// In picking mode a long press does nothing and lets the list handle it as an
				// ordinary press.
				if(select)
					return false;
				if(AudioPlayerService.sharedInstance!=null){
					// If enqueue refuses the file, or no service exists, false is returned and no
					// toast is shown.
					boolean res=AudioPlayerService.sharedInstance.enqueue(f);
					if(res){
						Toast.makeText(getActivity(), R.string.audio_added_to_queue, Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				return false;
			}
		});
		// Side padding with clipping disabled lets rows scroll through the padded area and keeps
		// the scrollbar outside the content.
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		list.setClipToPadding(false);
		list.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starting a touch scroll hides the keyboard and drops focus from the search box.
				if(scrollState==SCROLL_STATE_TOUCH_SCROLL && getActivity().getCurrentFocus()!=null){
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					getActivity().getCurrentFocus().clearFocus();
				}
			}
			@Override
			public void onScroll(AbsListView view, int first, int vis, int total) {
			}
		});

	
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		activity.setTitle("");
		
		// The bar is placed over the bottom of contentView at 58 scaled pixels high and stays
		// hidden until a track is known.
		playerBar=View.inflate(activity, R.layout.audio_bottom_panel, null);
		playerBar.setVisibility(View.GONE);
		contentView.addView(playerBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Global.scale(58), Gravity.BOTTOM));
		
		
		playerBar.findViewById(R.id.audio_panel_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_switcher).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AudioPlayerActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in, R.anim.noop);
			}
		});
		// If the service already has a current file, the bar is filled and shown at once without
		// the slide-in animation.
		if(AudioPlayerService.sharedInstance!=null){
			nowPlaying=AudioPlayerService.sharedInstance.getCurrentFile();
			if(nowPlaying!=null){
				playerBar.setVisibility(View.VISIBLE);
				ViewFlipper vs=(ViewFlipper)playerBar.findViewById(R.id.audio_panel_switcher);
				View v=vs.getChildAt(vs.getDisplayedChild());
				((TextView)v.findViewById(R.id.audio_panel_artist)).setText(nowPlaying.artist);
				((TextView)v.findViewById(R.id.audio_panel_title)).setText(nowPlaying.title);
				v.findViewById(R.id.audio_panel_artist).setSelected(true);
				v.findViewById(R.id.audio_panel_title).setSelected(true);
				getAndShowCover(nowPlaying.oid, nowPlaying.aid, (ImageView)v.findViewById(R.id.audio_panel_cover));
				((ImageView)playerBar.findViewById(R.id.audio_panel_play)).setImageResource(AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				v.findViewById(R.id.audio_panel_progress).setVisibility(AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
				
				// Bottom padding equal to the bar height keeps the last row reachable above the
				// bar.
				list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Global.scale(58));
			}
		}
		updateBottomBarButtons();
		
		// Loads the saved-file ids that getView checks for the saved icon.
		AudioCache.fillIDs(activity);
		
		SherlockFragmentActivity sa=getSherlockActivity();
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		navAdapter=new ArrayAdapter<String>(sa.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item, new ArrayList<String>()){
			@Override
			public View getView(int pos, View view, ViewGroup group){
				// the closed spinner always shows the selected item
				return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), view, group);
			}
		};
		navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// Maps spinner positions to views. For a user: 0 all, 1 recommendations, 2 saved, 3 and up
		// albums (pos 3 gives playlists[0]). For a group the recommendations item is missing, so
		// pos 1 gives 1-3=-2 (saved) and pos 2 is raised to 3, giving playlists[0].
		ActionBar.OnNavigationListener navListener=new ActionBar.OnNavigationListener(){
			@Override
			public boolean onNavigationItemSelected(int pos, long itemId) {
				if(pos==0){
					setCurrentPlaylist(0);
				}else if(uid>0 && pos==1){
					currentPlaylist=-1;
					loadRecommendations();
				}else{
					// groups have no recommendations item
					if(uid<0 && pos>1)
						pos++;
					pos-=3;
					if(pos<=-1){
						currentPlaylist=-2;
						loadSaved();
					}else{
						setCurrentPlaylist(playlists.get(pos).id);
					}
				}
				return true;
			}
		};
		// The listener fires for the initial selection too; updateNavItems then fills the
		// spinner's entries.
		sa.getSupportActionBar().setListNavigationCallbacks(navAdapter, navListener);
		sa.getSupportActionBar().setDisplayShowTitleEnabled(false);
		updateNavItems();
		
		searchView=new SearchView(sa.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Restyles the search button icon and hint color through private SearchView fields; any
		// failure is swallowed and the default look stays.
		try{
			Field searchField=SearchView.class.getDeclaredField("mSearchButton");
			searchField.setAccessible(true);
			((ImageView)searchField.get(searchView)).setImageResource(R.drawable.ic_ab_search);
			searchField=SearchView.class.getDeclaredField("mSearchPlate");
			searchField.setAccessible(true);
			((TextView)((LinearLayout)searchField.get(searchView)).getChildAt(0)).setHintTextColor(0x80ffffff);
		}catch(Exception x){}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting drops the pending delayed search and queries the server at once, then
				// hides the keyboard.
				if(searchLoader!=null){
					list.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				loadSearch(query);
				if(getActivity().getCurrentFocus()!=null){
					View focused=getActivity().getCurrentFocus();
					focused.clearFocus();
					InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}
				return true;
			}
			@Override
			public boolean onQueryTextChange(final String newText) {
				// An empty query leaves search mode; the local filter runs on every change.
				searching=newText.length()>0;
				doLocalSearch(newText);
				if(searchLoader!=null){
					list.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				// the server search starts once typing has paused
				searchLoader=new Runnable(){
					@Override
					public void run(){
						searchLoader=null;
						loadSearch(newText);
					}
				};
				list.postDelayed(searchLoader, 1500);
				// Returning false lets SearchView keep its own handling of the text change.
				return false;
			}
		});
		// The navigation spinner is hidden while the search box is open and restored when it
		// closes.
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				return false;
			}
		});
		setHasOptionsMenu(true);
		
		// A "search" argument opens the search box with the query already submitted, so both the
		// local filter and the server search run.
		if(getArguments().containsKey("search")){
			String q=getArguments().getCharSequence("search").toString();
			searchView.setIconified(false);
			searchView.setQuery(q, true);
			searchView.clearFocus();
		}else if(!NetworkStateReceiver.isConnected() && uid==Global.uid){
			// offline: open the saved audios
			getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(uid>0 ? 2 : 1);
		}else{
			loadData();
		}
		
		// Retry re-runs the failed request as the current one with the spinner showing.
		errorView.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(errorRequest!=null){
					errorView.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					currentRequest=errorRequest;
					errorRequest.exec(getActivity());
				}
			}
		});
	}
	
	@Override
	public void onDetach() {
		// Removes the navigation callbacks so the action bar no longer calls into this detached
		// fragment.
		getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(null, null);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		super.onDetach();
	}
	
	@Override
	protected ListView initListView() {
		ListView l=new ListView(getActivity());
		l.setSelector(R.drawable.highlight);
		l.setDivider(new ColorDrawable(0xffdfe2e5));
		l.setDividerHeight(1);
		return l;
	}
	
	@Override
	protected String getEmptyText() {
		return getString(R.string.no_audios);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("vk", "invalidate menu, removing="+isRemoving());
		// No search item is added while the fragment is being removed.
		if(isRemoving())
			return;
	    MenuItem item = menu.add(R.string.search);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    item.setActionView(searchView);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Rebuilds the spinner entries: the fixed items first, in the order the navigation listener
	 * expects, then album titles appended when AudioGetAlbums answers.
	 */
	private void updateNavItems(){
		navAdapter.clear();
		
		if(uid==Global.uid){
			navAdapter.add(getString(R.string.my_music));
			navAdapter.add(getString(R.string.recommendations));
		}else{
			navAdapter.add(getString(R.string.users_audio, getArguments().getCharSequence("username")));
			if(uid>0)
				navAdapter.add(getString(R.string.recommendations));
		}
		navAdapter.add(getString(R.string.audio_saved));
		
		new AudioGetAlbums(uid).setCallback(new AudioGetAlbums.Callback(){
			@Override
			public void success(ArrayList<AudioPlaylist> _playlists) {
				playlists.clear();
				playlists.addAll(_playlists);
				for(AudioPlaylist pl:_playlists){
					navAdapter.add(pl.title);
				}
				navAdapter.notifyDataSetChanged();
			}
			@Override
			public void fail(int ecode, String emsg) {}
		}).exec(getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The receiver is registered on the application context from onCreate to onDestroy, so
		// broadcasts also arrive while the fragment is paused.
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.androidgvnu.UPDATE_AUDIO_LISTS");
		filter.addAction("com.syvitix.androidgvnu.SERVICE_STOPPING");
		filter.addAction("com.syvitix.androidgvnu.ALBUM_ART_AVAILABLE");
		filter.addAction("com.syvitix.androidgvnu.AUDIO_FILE_ADDED");
		filter.addAction("com.syvitix.androidgvnu.AUDIO_FILE_DELETED");
		VKApplication.context.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering errors are swallowed so onDestroy still cancels the request.
		try{
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
		// Cancels any load still running when the fragment is destroyed.
		if(currentRequest!=null)
			currentRequest.cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Volume keys control the music stream only while this screen is resumed.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Pan mode applies only while resumed; onPause puts resize mode back.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// If the service ended while the fragment was away, hide the bar and clear the play icons.
		if(AudioPlayerService.sharedInstance==null && playerBar.getVisibility()!=View.GONE){
			playerBar.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Restores the default volume stream and resize mode that onResume changed.
		getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The screen width can change here, so the prev/next button decision is made again.
		updateBottomBarButtons();
	}
	
	
	/**
	 * realIndex is an adapter position; the row is animated only when on screen. For example with
	 * 1 header, first visible position 4 and realIndex 5, the list position is 6 and the child
	 * index is 2. Before API 11 the adapter is just refreshed.
	 */
	private void animateStateTransition(int realIndex, boolean in){
		Log.i("vk", "Animate "+realIndex+" "+in);
		if(Build.VERSION.SDK_INT<11){
			adapter.notifyDataSetChanged();
			return;
		}
		if(realIndex+list.getHeaderViewsCount()<list.getFirstVisiblePosition() || realIndex+list.getHeaderViewsCount()>list.getLastVisiblePosition())
			return;
		int visibleIndex=realIndex+list.getHeaderViewsCount()-list.getFirstVisiblePosition();
		final View v=list.getChildAt(visibleIndex);
		int dp35=Global.scale(35);
		if(in){
			v.findViewById(R.id.audio_play_icon).setVisibility(View.VISIBLE);
			((ImageView)v.findViewById(R.id.audio_play_icon)).setImageResource(R.drawable.ic_audio_play);
			if(Build.VERSION.SDK_INT<11)
				return;
			ArrayList<Animator> anims=new ArrayList<Animator>();
			anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "translationX", new float[]{-dp35, 0}).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_artist), "translationX", new float[]{-dp35, 0}).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_title), "translationX", new float[]{-dp35, 0}).setDuration(200));
			// The icon fades in and out only when the list has left padding.
			if(list.getPaddingLeft()>0)
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "alpha", new float[]{0, 1}).setDuration(200));
			AnimatorSet animSet=new AnimatorSet();
			animSet.playTogether(anims);
			animSet.start();
		}else{
			// Set before the slide-out so getView does not hide the icon mid-animation; the end
			// listener resets the translations, hides the icon and clears the flag.
			animatingTransitionOut=true;
			if(Build.VERSION.SDK_INT<11)
				return;
			ArrayList<Animator> anims=new ArrayList<Animator>();
			anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "translationX", new float[]{-dp35}).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_artist), "translationX", new float[]{-dp35}).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_title), "translationX", new float[]{-dp35}).setDuration(200));
			if(list.getPaddingLeft()>0)
				anims.add(ObjectAnimator.ofFloat(v.findViewById(R.id.audio_play_icon), "alpha", new float[]{0}).setDuration(200));
			AnimatorSet animSet=new AnimatorSet();
			animSet.playTogether(anims);
			animSet.addListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					v.findViewById(R.id.audio_play_icon).setTranslationX(0);
					v.findViewById(R.id.audio_artist).setTranslationX(0);
					v.findViewById(R.id.audio_title).setTranslationX(0);
					v.findViewById(R.id.audio_play_icon).setVisibility(View.GONE);
					animatingTransitionOut=false;
				}
				@Override public void onAnimationCancel(Animator animation) {}
			});
			animSet.start();
		}
	}
	

	private void updateBottomBarButtons(){
		// Prev and next show only when the screen is at least 500 dp wide; for example 1080 px at
		// density 3 is 360 dp, so they are hidden.
		boolean wide=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density>=500;
		playerBar.findViewById(R.id.audio_panel_prev).setVisibility(wide ? View.VISIBLE : View.GONE);
		playerBar.findViewById(R.id.audio_panel_next).setVisibility(wide ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Fills the flipper's displayed child with the file and slides the whole bar up from its own
	 * height; used when the bar was hidden.
	 */
	private void showBottomBar(AudioFile f){
		ViewFlipper vs=(ViewFlipper)playerBar.findViewById(R.id.audio_panel_switcher);
		View v=vs.getChildAt(vs.getDisplayedChild());
		((TextView)v.findViewById(R.id.audio_panel_artist)).setText(f.artist);
		((TextView)v.findViewById(R.id.audio_panel_title)).setText(f.title);
		v.findViewById(R.id.audio_panel_artist).setSelected(true);
		v.findViewById(R.id.audio_panel_title).setSelected(true);
		getAndShowCover(f.oid, f.aid, (ImageView)v.findViewById(R.id.audio_panel_cover));
		
		TranslateAnimation in=new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		in.setDuration(300);
		in.setInterpolator(new DecelerateInterpolator());
		playerBar.setVisibility(View.VISIBLE);
		playerBar.startAnimation(in);
		
		// Same bottom padding as when the bar is shown at attach time, so the last row stays above
		// the bar.
		list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Global.scale(58));
		v.findViewById(R.id.audio_panel_progress).setVisibility(AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Fills the hidden flipper child and flips to it. Forward moves the new child up from below as
	 * the old one leaves upward; backward does the reverse.
	 */
	private void animateBottomBar(AudioFile f, boolean forward){
		ViewFlipper vs=(ViewFlipper)playerBar.findViewById(R.id.audio_panel_switcher);
		View v=vs.getChildAt(vs.getDisplayedChild()==0 ? 1 : 0);
		((TextView)v.findViewById(R.id.audio_panel_artist)).setText(f.artist);
		((TextView)v.findViewById(R.id.audio_panel_title)).setText(f.title);
		v.findViewById(R.id.audio_panel_artist).setSelected(true);
		v.findViewById(R.id.audio_panel_title).setSelected(true);
		
		final ImageView iv=(ImageView)v.findViewById(R.id.audio_panel_cover);
		getAndShowCover(f.oid, f.aid, iv);
		
		Animation in=new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, forward ? 1 : -1, Animation.RELATIVE_TO_PARENT, 0);
		in.setDuration(300);
		in.setInterpolator(new DecelerateInterpolator());
		Animation out=new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, forward ? -1 : 1);
		v.findViewById(R.id.audio_panel_progress).setVisibility(AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
		out.setDuration(300);
		out.setInterpolator(new DecelerateInterpolator());
		vs.setInAnimation(in);
		vs.setOutAnimation(out);
		vs.showNext();
	}
	
	/**
	 * Shows the placeholder first, then sets the bitmap on the view's thread when the retriever
	 * delivers one; if no cover exists the placeholder stays.
	 */
	private void getAndShowCover(final int oid, final int aid, final ImageView iv){
		iv.setImageResource(R.drawable.audio_panel_placeholder);
		Log.i("vk", "GET COVER "+oid+", "+aid);
		AlbumArtRetriever.getCoverImage(aid, oid, 1, new AlbumArtRetriever.ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bmp, int _oid, int _aid) {
				Log.i("vk", "GET COVER OK "+oid+", "+aid);
				iv.post(new Runnable(){
					public void run(){
						iv.setImageBitmap(bmp);
					}
				});
			}
			@Override
			public void notAvailable(int _oid, int _aid) {
			}
		});
	}
	
	/**
	 * Serves one section (displayList) normally and two while searching: local matches, then
	 * server results.
	 */
	private class AudioListAdapter extends MultiSectionAdapter{

		@Override
		public int getItemCount(int section) {
			return !searching ? displayList.size() : (section==0 ? localSearchResults.size() : searchResults.size());
		}

		@Override
		public Object getItem(int section, int position) {
			AudioFile f=null;
			if(!searching)
				f=displayList.get(position);
			else{
				if(section==0)
					f=localSearchResults.get(position);
				if(section==1)
					f=searchResults.get(position);
			}
			return f;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int section, int position, View convertView) {
			View v=convertView;
			if(v==null)
				v=View.inflate(getActivity(), R.layout.audio_list_item, null);
			AudioFile f=null;
			if(!searching)
				f=displayList.get(position);
			else{
				if(section==0)
					f=localSearchResults.get(position);
				if(section==1)
					f=searchResults.get(position);
			}
			
			((TextView)v.findViewById(R.id.audio_artist)).setText(f.artist);
			((TextView)v.findViewById(R.id.audio_title)).setText(f.title);
			
			// A row counts as the current track if it equals the service's file or matches it
			// through equalsAdded.
			boolean isPlaying=AudioPlayerService.sharedInstance!=null && (f.equals(AudioPlayerService.sharedInstance.getCurrentFile()) || f.equalsAdded(AudioPlayerService.sharedInstance.getCurrentFile()));
			// Saved state is looked up by the "oid_aid" key in AudioCache.cachedIDs.
			boolean isSaved=AudioCache.cachedIDs.contains(f.oid+"_"+f.aid);
			boolean isActive=isPlaying && AudioPlayerService.sharedInstance.isPlaying();
			
			if(!animatingTransitionOut)
				v.findViewById(R.id.audio_play_icon).setVisibility(isPlaying ? View.VISIBLE : View.GONE);
			((ImageView)v.findViewById(R.id.audio_play_icon)).setImageResource(isActive ? R.drawable.ic_audio_play : R.drawable.ic_audio_pause);
			v.findViewById(R.id.audio_saved_icon).setVisibility(isSaved ? View.VISIBLE : View.GONE);
			
			// Duration appears only on server results; for example 185 seconds shows as 3:05.
			v.findViewById(R.id.audio_duration).setVisibility(searching && (section==1) ? View.VISIBLE : View.GONE);
			if(searching && section==1)
				((TextView)v.findViewById(R.id.audio_duration)).setText(String.format("%d:%02d", f.duration/60, f.duration%60));
			
			return v;
		}

		
		@Override
		public String getSectionTitle(int section) {
			// One title serves every header; isSectionHeaderVisible shows it only above section 1
			// and only when it has results.
			return getString(R.string.search_results);
		}
		@Override
		public int getSectionCount() {
			return searching ? 2 : 1;
		}
		@Override
		public long getItemId(int section, int item) {
			return 0;
		}
		@Override
		public boolean isSectionHeaderVisible(int section) {
			return section>0 && searchResults.size()>0;
		}
	}
	
	/**
	 * With audios not loaded yet the id is stored and AudioGet runs; its success calls back here
	 * with the stored id. Otherwise plID 0 keeps every file and any other id keeps files with that
	 * playlistID.
	 */
	private void setCurrentPlaylist(int plID){
		if(audios.size()==0){
			currentPlaylist=plID;
			loadData();
			return;
		}

		currentPlaylist=plID;
		
		displayList.clear();
		
		for(AudioFile f:audios){
			if(plID==0 || f.playlistID==plID)
				displayList.add(f);
		}
		
		adapter.notifyDataSetChanged();
		// A new selection starts at the top of the list.
		list.setSelectionFromTop(0, 0);
	}
	
	/**
	 * Hides the content and error views behind the spinner and fetches the owner's full list into
	 * audios.
	 */
	private void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		currentRequest=new AudioGet(uid).setCallback(new AudioGet.Callback(){
			@Override
			public void success(ArrayList<AudioFile> files) {
				currentRequest=null;
				audios.clear();
				audios.addAll(files);

				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				
				if(AudioPlayerService.sharedInstance!=null)
					nowPlaying=AudioPlayerService.sharedInstance.getCurrentFile();
				
				// Recommendations (-1) and saved (-2) are not part of audios, so a fresh full list
				// falls back to showing all of it.
				if(currentPlaylist<0)
					currentPlaylist=0;
					
				// With no files, setCurrentPlaylist is not called; since audios would be empty, it
				// would start another loadData.
				if(files.size()>0)
					setCurrentPlaylist(currentPlaylist);
			}
			@Override
			public void fail(int ecode, String emsg) {
				// The failed request is kept for the retry button.
				errorRequest=currentRequest;
				currentRequest=null;
				
				errorView.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(errorView, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(list);
	}
	
	private void loadRecommendations(){
		if(currentRequest!=null)
			currentRequest.cancel();
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// Recommendations go straight into displayList; audios is left unchanged.
		currentRequest=new AudioGetRecommendations(uid).setCallback(new AudioGetRecommendations.Callback(){
			@Override
			public void success(ArrayList<AudioFile> files) {
				displayList.clear();
				displayList.addAll(files);
				adapter.notifyDataSetChanged();

				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				
				currentRequest=null;
				list.setSelectionFromTop(0, 0);
				currentPlaylist=-1;
			}
			@Override
			public void fail(int ecode, String emsg) {
				errorRequest=currentRequest;
				currentRequest=null;
				
				errorView.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(errorView, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(list);
	}
	
	/**
	 * Runs without the content-hiding steps of the other loaders, so the list stays visible while
	 * the server is queried.
	 */
	private void loadSearch(String q){
		if(currentRequest!=null)
			currentRequest.cancel();
		errorView.setVisibility(View.GONE);
		currentRequest=new AudioSearch(q).setCallback(new AudioSearch.Callback(){
			@Override
			public void success(ArrayList<AudioFile> items) {
				currentRequest=null;
				searchResults.clear();
				searchResults.addAll(items);
				adapter.notifyDataSetChanged();
				// Content is revealed only if doLocalSearch hid it for lack of local matches.
				if(contentWrap.getVisibility()!=View.VISIBLE){
					Global.showViewAnimated(contentWrap, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				// The error view appears only when no content is showing; otherwise the failure
				// just leaves the current rows.
				if(contentWrap.getVisibility()!=View.VISIBLE){
					Global.showViewAnimated(errorView, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}
			}
		}).exec(list);
	}
	
	/**
	 * Case-insensitive substring match on artist or title over displayList; an empty query matches
	 * every row. For example "beat" matches the title "Beat It".
	 */
	private void doLocalSearch(String q){
		localSearchResults.clear();
		String lowerQuery=q.toLowerCase();
		for(AudioFile f:displayList){
			if(f.artist.toLowerCase().indexOf(lowerQuery)>-1 || f.title.toLowerCase().indexOf(lowerQuery)>-1)
				localSearchResults.add(f);
		}
		adapter.notifyDataSetChanged();
		// With no local matches the content is replaced by the spinner until the server search
		// answers.
		if(searching){
			emptyView.setText(R.string.nothing_found);
			if(localSearchResults.size()==0){
				contentWrap.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
		}else{
			// Leaving search restores the empty text and shows the content again.
			emptyView.setText(uid==0 ? R.string.no_audios_me : R.string.no_audios);
			contentWrap.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the saved-file ids and list on a background thread, then replaces displayList on the
	 * UI thread through the captured activity.
	 */
	private void loadSaved(){
		if(currentRequest!=null)
			currentRequest.cancel();
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		final Activity act=getActivity();
		new Thread(new Runnable(){
			@Override
			public void run(){
				AudioCache.refillIDs(act);
				final ArrayList<AudioFile> cachedFiles=AudioCache.getCachedList(act);
				act.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						displayList.clear();
						displayList.addAll(cachedFiles);
						adapter.notifyDataSetChanged();
						Global.showViewAnimated(contentWrap, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
				});
			}
		}).start();
	}
}
