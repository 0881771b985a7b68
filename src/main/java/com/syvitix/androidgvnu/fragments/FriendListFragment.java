/*
 * Shows a list of users in a pinned-header list with photos, with letter sections, an online-only
 * view, local and global search, and optional multi-selection. setData copies the users under
 * sectionsLock and rebuilds the search index. It then builds sections through createSections or
 * updateOnline, which build into a separate list and swap it into the shared sections list on the
 * main looper under the same lock. Both adapters read sections, and updateList posts
 * notifyDataSetChanged followed by an image refresh. updateFilter replaces the sections with local
 * matches plus a global section, which loadMore fills page by page through UsersSearch while
 * keeping surplus results in preloadedSearch. onCreateView creates the views and onDestroyView
 * nulls them, so many methods check list or footerView for null first.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.MultiSectionImageLoaderAdapter;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.SearchIndexer;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.UsersSearch;
import com.syvitix.androidgvnu.data.Friends;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.LoadMoreFooterView;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;
import com.syvitix.androidgvnu.ui.PinnedHeaderListView;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Pull-to-refresh arrives through onRefresh, which forwards to refreshListener when one is set and
 * otherwise reloads Friends.
 */
public class FriendListFragment extends SherlockFragment implements RefreshableListView.OnRefreshListener{
	private PinnedHeaderListView list;
	private FriendsAdapter adapter;
	/**
	 * Shared by both adapters and read on the UI thread; the threaded builders replace its
	 * contents under sectionsLock.
	 */
	private ArrayList<Section> sections=new ArrayList<Section>();
	/**
	 * Full user list from the last setData; getSelectedUsers resolves uids against it and
	 * setUserOnline edits its entries in place.
	 */
	private ArrayList<UserProfile> users=new ArrayList<UserProfile>();
	private boolean showOnline=false;
	private boolean showHints=true;
	private EmptyView emptyView;
	private LoadMoreFooterView footerView;
	private FrameLayout contentView;
	/**
	 * Bound to users and rebuilt on every setData; updateFilter searches it for local matches.
	 */
	private SearchIndexer<UserProfile> indexer=new SearchIndexer<UserProfile>();
	/**
	 * Non-null only while a filter is active; loadMore requires it, and updateOnline will not
	 * overwrite search sections while it is set.
	 */
	private String searchQuery=null;
	/**
	 * Global results already fetched but not yet shown; loadMore moves them into the global
	 * section on the next scroll to the end.
	 */
	private ArrayList<UserProfile> preloadedSearch=new ArrayList<UserProfile>();
	/**
	 * Set when loadMore has nothing preloaded but the global section already has rows, so the next
	 * page is shown directly and another request is chained.
	 */
	private boolean preloadOnReady=false;
	/**
	 * Becomes false once a search page returns no results, which stops further requests and hides
	 * the footer.
	 */
	private boolean moreAvailable=true;
	private boolean useSections=true;
	private RefreshListener refreshListener;
	private SelectionListener selListener;
	private boolean multiSelect=false;
	/**
	 * Selected uids, kept as Integer objects so removal can go by value.
	 */
	private ArrayList<Integer> selected=new ArrayList<Integer>();
	private Runnable runAfterInit=null;
	/**
	 * A fair single-permit semaphore that guards copying users and swapping sections across
	 * threads.
	 */
	private Semaphore sectionsLock=new Semaphore(1, true);
	/**
	 * True while a section build is running; onCreateView disables dragging when the view is
	 * created during a build.
	 */
	private boolean creatingSections=false;
	private ListImageLoaderWrapper imgLoader;
	private boolean isMe;
	
	/**
	 * Stays 0, which is SORT_HINTS, when the stored preference matches none of the three known
	 * strings.
	 */
	private int sortPref;
	private static final int SORT_HINTS=0, SORT_FIRST=1, SORT_LAST=2;
	
	private APIRequest currentSearchReq;
	
	public FriendListFragment(){
		// Reads the preference once, so a later change to the sort order takes effect only in a
		// new fragment.
		String pref=PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getString("friendsOrderNew", "firstname");
		
		if("hints".equals(pref))
			sortPref=SORT_HINTS;
		else if("firstname".equals(pref))
			sortPref=SORT_FIRST;
		else if("lastname".equals(pref))
			sortPref=SORT_LAST;
	}
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
	}
	
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		Log.i("vk", "ON ATTACH "+showOnline+" "+act);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is built in code: a white frame holding the list and the empty view.
		contentView=new FrameLayout(getActivity());
		footerView=new LoadMoreFooterView(getActivity());
		contentView.setBackgroundColor(0xFFFFFFFF);
		list=new PinnedHeaderListView(getActivity());
		// The footer is added before setAdapter and marked non-selectable; it shows loading
		// progress while global search is active.
		list.addFooterView(footerView, null, false);
		footerView.setVisible(false);
		// Subclasses can configure the list here before the adapter is attached.
		beforeSetListAdapter(list);
		list.setAdapter(adapter=new FriendsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(PinnedHeaderListView.SCROLLBARS_OUTSIDE_OVERLAY);
		list.setDivider(new ColorDrawable(0xFFE5E5E5));
		list.setDividerHeight(Global.scale(1));
		list.setHeaderDividersEnabled(false);
		list.setOnRefreshListener(this);
		contentView.addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The header count is subtracted first, then resolveIndex maps the flat position
				// to a {section, item} pair.
				int[] s=adapter.resolveIndex(pos-list.getHeaderViewsCount());
				int uid=sections.get(s[0]).list.get(s[1]).uid;
				if(multiSelect){
					if(selected.contains(uid)){
						// The cast makes ArrayList remove the uid value rather than treat it as an
						// index.
						selected.remove((Integer)uid);
					}else{
						selected.add(uid);
					}
					// In multi-select mode the listener gets null to signal a change, and callers
					// read the set through getSelectedUsers.
					if(selListener!=null)
						selListener.onItemSelected(null);
					adapter.notifyDataSetChanged();
				}else{
					if(selListener!=null){
						// The listener receives the first user with the clicked uid, and the
						// profile is not opened; without a listener the uid is passed to
						// ProfileFragment.
						for(Section sec:sections){
							for(UserProfile _user:sec.list){
								if(_user.uid==uid){
									selListener.onItemSelected(_user);
									return;
								}
							}
						}
					}
					Bundle args=new Bundle();
					args.putInt("id", uid);
					Navigate.to("ProfileFragment", args, getActivity());
				}
			}
		});
				
		emptyView=EmptyView.create(getActivity());
		emptyView.setButtonText(R.string.find_friends);
		emptyView.setText(showOnline ? R.string.no_online_friends : (isMe ? R.string.no_friends_me : R.string.no_friends));
		emptyView.setButtonVisible(isMe);
		emptyView.setOnBtnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Navigate.to("SuggestionsFriendsFragment", new Bundle(), getActivity());
			}
		});
		contentView.addView(emptyView);
		list.setEmptyView(emptyView);
		// Fast scroll needs API 14, letter sections, a non-hints sort, the full list rather than
		// the online view, and no "relation" argument.
		list.setFastScrollEnabled(Build.VERSION.SDK_INT>=14 && useSections && sortPref!=SORT_HINTS && !showOnline && (getArguments()==null || !getArguments().getBoolean("relation")));
		
		if(creatingSections)
			list.setDraggingEnabled(false); // sections are still being built
		
		// Reaching the last item requests the next page of global search, and any scroll start
		// hides the soft keyboard.
		imgLoader=new ListImageLoaderWrapper(new FriendsPhotosAdapter(), list, new ListImageLoaderWrapper.Listener(){
			@Override
			public void onScrolledToLastItem() {
				loadMore();
			}

			@Override
			public void onScrollStarted() {
				Activity act=getActivity();
				if(act.getCurrentFocus()!=null){ // hide the soft keyboard when scrolling
					InputMethodManager imm=(InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					act.getCurrentFocus().clearFocus();
				}
			}
			@Override
			public void onScrollStopped() {}
		});
		
		return contentView;
	}
	
	@Override
	public void onDestroyView(){
		list=null;
		contentView=null;
		adapter=null;
		if(imgLoader!=null){
			imgLoader.deactivate();
		}
		imgLoader=null;
		footerView=null;
		emptyView=null;
		
		super.onDestroyView();
	}
	
	public void setMultiSelection(){
		multiSelect=true;
	}

	@Override
	public void onRefresh() {
		if(refreshListener!=null)
			refreshListener.onRefresh();
		else
			Friends.reload(true);
	}

	/**
	 * Results follow the order of selection, and uids no longer present in users are skipped.
	 */
	public ArrayList<UserProfile> getSelectedUsers(){
		ArrayList<UserProfile> result=new ArrayList<UserProfile>();
		for(int uid:selected){
			for(UserProfile p:users){
				if(p.uid==uid){
					result.add(p);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces the whole selection, redraws, and signals the listener with null as a tap in
	 * multi-select mode would.
	 */
	public void setSelectedUsers(ArrayList<UserProfile> users){
		selected.clear();
		for(UserProfile p:users){
			selected.add(p.uid);
		}
		updateList();
		if(selListener!=null)
			selListener.onItemSelected(null);
	}
	
	public void setData(ArrayList<UserProfile> l, boolean showHints, boolean showFind){
		Log.i("vk", "Set data from thread "+Thread.currentThread().getName()+", count="+l.size());
		// showFind also decides whether the empty view offers the find-friends button.
		isMe=showFind;
		try{
			sectionsLock.acquire();
		}catch(Exception x){}
		users.clear();
		users.addAll(l);
		// Copying the data ends any pull-to-refresh that is still showing.
		if(list!=null && list.isRefreshing())
			list.refreshDone();
		sectionsLock.release();
		
		indexer.bind(users);
		indexer.build();
		
		this.showHints=showHints;
		// The online view filters in updateOnline instead of building letter sections.
		if(showOnline){
			updateOnline();
			
		}else{
			createSections();
		}
		updateList();
		if(emptyView!=null){
			emptyView.setText(showOnline ? R.string.no_online_friends : (showFind ? R.string.no_friends_me : R.string.no_friends));
			emptyView.setButtonVisible(showFind);
		}
	}
	
	public void updateFilter(String filter){
		// Any global search still in flight is cancelled, so its results cannot land in the new
		// query's sections.
		if(currentSearchReq!=null){
			currentSearchReq.cancel();
			currentSearchReq=null;
		}
		// A null footer means the view does not exist yet, so the call is retried every 100 ms on
		// the calling thread's looper until it does.
		if(footerView==null){
			final String f=filter;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					updateFilter(f);
				}
			}, 100L);
			return;
		}
		preloadedSearch.clear();
		moreAvailable=true;
		preloadOnReady=false;
		// An empty or null filter restores the normal or online sections and the regular
		// empty-view text.
		if(filter==null || filter.length()==0){
			searchQuery=null;
			footerView.setVisible(false);
			if(showOnline)
				updateOnline();
			else
				createSections();
			updateList();
			list.setSelection(0);
			emptyView.setText(isMe ? R.string.no_friends_me : R.string.no_friends);
			emptyView.setButtonVisible(isMe);
			list.setDraggingEnabled(true);
		}else{
			list.setDraggingEnabled(false);
			emptyView.setText(R.string.nothing_found);
			emptyView.setButtonVisible(false);
			if(!multiSelect)
				footerView.setVisible(true);
			searchQuery=filter;
			list.setFastScrollEnabled(false);
			sections.clear();
			Section search=new Section();
			sections.add(search);
			search.title=getResources().getString(R.string.search_results);
			List<UserProfile> results=indexer.search(filter);
			search.list=new ArrayList<UserProfile>();
			search.list.addAll(results);
			
			// The global section starts empty, so its header stays hidden until loadMore adds
			// rows.
			Section gsearch=new Section();
			gsearch.title=getResources().getString(R.string.search_global);
			gsearch.list=new ArrayList<UserProfile>();
			sections.add(gsearch);
			
			updateList();
			list.setSelection(0);
		}
	}
	
	/**
	 * Switching to the online view also turns fast scroll off, and switching back rebuilds letter
	 * sections, which may turn it on again.
	 */
	public void setShowOnline(boolean s){
		showOnline=s;
		if(s){
			updateOnline();
			if(list!=null)
				list.setFastScrollEnabled(false);
		}else{
			createSections();
		}
	}
	
	public void setUserSections(boolean use){
		useSections=use;
		createSections();
	}
	
	/**
	 * Only the first user with this uid is updated; the online view filters again, otherwise the
	 * rows are simply redrawn.
	 */
	public void setUserOnline(int uid, int online){
		for(UserProfile u:users){
			if(u.uid==uid){
				u.online=online;
				if(showOnline)
					updateOnline();
				else
					updateList();
				break;
			}
		}
	}
	
	/**
	 * startPos is the flat list position of the section header and feeds fast scroll; toString
	 * gives the fast-scroll label, and a shortTitle such as the star overrides the title.
	 */
	private class Section{
		public ArrayList<UserProfile> list;
		public String title;
		public String shortTitle=null;
		public int startPos;
		
		@Override
		public String toString(){
			return shortTitle==null ? title : shortTitle;
		}
	}
	
	/**
	 * Supplies one photo URL for each row to the image loader, using the same section layout as
	 * the list adapter.
	 */
	private class FriendsPhotosAdapter extends MultiSectionImageLoaderAdapter{
		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public int getItemCount(int section) {
			return sections.get(section).list.size();
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		@Override
		public int getImageCountForItem(int section, int item) {
			return 1;
		}

		@Override
		public String getImageURL(int section, int item, int image) {
			// A stale index throws, which is caught here so the URL comes back as null.
			String url=null;
			try{
				url=sections.get(section).list.get(item).photo;
			}catch(Exception x){}
			return url;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// The item index is treated as a flat position after the headers, and rows that are
			// off screen are skipped because the view is captured before posting to the UI thread.
			final int i=item+list.getHeaderViewsCount();
			if(i<list.getFirstVisiblePosition() || i>list.getLastVisiblePosition())
				return;
			final View v=list.getChildAt(i-list.getFirstVisiblePosition());
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(v!=null){
						View vv=v.findViewById(R.id.flist_item_photo);
						if(vv!=null)
							((ImageView)vv).setImageBitmap(bitmap);
					}
				}
			});
		}
		
	}
	
	private class FriendsAdapter extends MultiSectionAdapter implements SectionIndexer{

		@Override
		public String getSectionTitle(int section) {
			return sections.get(section).title;
		}

		/**
		 * Recycled rows are reused, so every field is reset here, including a placeholder when the
		 * photo is not cached yet.
		 */
		@Override
		public View getView(int section, int item, View convertView) {
			View view;
			if(convertView!=null)
				view=convertView;
			else
				view=View.inflate(getActivity(), multiSelect ? R.layout.friend_list_item_multiselect : R.layout.friend_list_item, null);
			UserProfile user=sections.get(section).list.get(item);
			((TextView)view.findViewById(R.id.flist_item_text)).setText(user.fullName);
			// Any positive online value shows the icon; 1 picks the regular icon and any other
			// positive value picks the mobile one.
			view.findViewById(R.id.flist_item_online).setVisibility(user.online>0 ? View.VISIBLE : View.GONE);
			((ImageView)view.findViewById(R.id.flist_item_online)).setImageResource(user.online==1 ? R.drawable.ic_online : R.drawable.ic_online_mobile);
			if(imgLoader.isAlreadyLoaded(user.photo))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(user.photo));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.user_placeholder);
			if(multiSelect)
				((ImageView)view.findViewById(R.id.flist_item_check)).setImageResource(selected.contains(user.uid) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			return view;
		}

		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public int getItemCount(int section) {
			return sections.get(section).list.size();
		}

		/**
		 * Every row reports id 0, so the click listener works from positions, not ids.
		 */
		@Override
		public long getItemId(int section, int item) {
			return 0;
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		/**
		 * A section index past the end maps to position 0 instead of throwing.
		 */
		@Override
		public int getPositionForSection(int section) {
			return section>=sections.size() ? 0 : sections.get(section).startPos;
		}

		@Override
		public Object[] getSections() {
			return sections.toArray(new Section[0]);
		}
		
	}
	
	protected void beforeSetListAdapter(RefreshableListView lv){}
	
	/**
	 * Three layouts: letter sections when useSections is on, the sort is not hints and there is no
	 * "relation" argument; a gender-ordered single list for "relation"; and one untitled section
	 * otherwise.
	 */
	public void createSections(){
		if(useSections && sortPref!=SORT_HINTS && !(getArguments()!=null && getArguments().getBoolean("relation"))){
			if(Build.VERSION.SDK_INT>=11 && list!=null)
				list.setFastScrollEnabled(true);
			// The build works on a snapshot, so a later setData cannot change the list while it is
			// being sorted.
			final ArrayList<UserProfile> users=new ArrayList<UserProfile>();
			users.addAll(this.users);
			if(list!=null)
				list.setDraggingEnabled(false);
			final Runnable r=new Runnable(){
				@Override
				public void run(){
					try{
						sectionsLock.acquire();
					}catch(Exception x){}
					creatingSections=true;
					Log.d("vk", Thread.currentThread().getName()+" Create sections thread start, users size="+users.size());
					boolean firstName=sortPref==SORT_FIRST;
					Section curSection=null;
					ArrayList<Section> _sections=new ArrayList<Section>();
					// The important section takes the first five users in their incoming order,
					// before sorting; with three users it takes all three.
					if(showHints){
						curSection=new Section();
						curSection.title=VKApplication.context.getResources().getString(R.string.important_friends);
						curSection.list=new ArrayList<UserProfile>();
						curSection.list.addAll(users.subList(0, Math.min(users.size(), 5)));
						curSection.shortTitle="\u2605";
						_sections.add(curSection);
					}
					// the university field temporarily holds the sort key
					for(UserProfile p:users){
						if(firstName)
							p.university=p.firstName+" "+p.lastName;
						else
							p.university=p.lastName+" "+p.firstName;
					}
					Collections.sort(users, new Comparator<UserProfile>(){
						@Override
						public int compare(UserProfile lhs, UserProfile rhs) {
							return lhs.university.compareToIgnoreCase(rhs.university);
						}
						
					});
					for(UserProfile p:users)
						p.university=null;
					char fc=0;
					int offset=0;
					for(UserProfile user:users){
						try{
							// A new section starts whenever the first character changes, and since
							// fc starts at 0 the first user always opens one. An empty name throws
							// here; the exception is logged and that user is left out.
							if((firstName ? user.firstName : user.lastName).charAt(0)!=fc){
								fc=(firstName ? user.firstName : user.lastName).charAt(0);
								// Each earlier section takes its rows plus one header. Example: an
								// important section with 5 users puts the first letter at startPos
								// 6; if that letter has 3 users, the next starts at 10.
								offset+=curSection!=null ? curSection.list.size()+1 : 0;
								curSection=new Section();
								curSection.title=(fc+"").toUpperCase();
								curSection.list=new ArrayList<UserProfile>();
								curSection.startPos=offset;
								_sections.add(curSection);
							}
							curSection.list.add(user);
						}catch(Exception x){Log.w("vk", x);}
					}
					Log.d("vk", Thread.currentThread().getName()+" Create sections done, "+_sections.size());
					// The lock is released before posting, because the posted swap acquires it
					// again on the main thread.
					sectionsLock.release();
					// The adapter reads the sections on the UI thread, so they are swapped there,
					// under the lock.
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run(){
							try{
								sectionsLock.acquire();
							}catch(Exception x){}
							FriendListFragment.this.sections.clear();
							FriendListFragment.this.sections.addAll(_sections);
							sectionsLock.release();
							updateList();
						}
					});
					if(getActivity()!=null)
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run(){
								creatingSections=false;
								if(list!=null)
									list.setDraggingEnabled(true);
								if(runAfterInit!=null){
									runAfterInit.run();
									runAfterInit=null;
								}
							}
						});
				}
			};
			Log.i("vk", "Sections size="+sections.size());
			// The first build runs on a new thread; later builds run on the calling thread, while
			// the swap is still posted to the main looper.
			if(sections.size()==0)
				new Thread(r).start();
			else
				r.run();
		}else{
			if(getArguments()!=null && getArguments().getBoolean("relation")){
				if(list!=null)
					list.setFastScrollEnabled(false);
				boolean allowSame=getArguments().getBoolean("show_same_gender");
				boolean myGender=getArguments().getInt("my_gender")==1;
				Log.d("vk", "same="+allowSame+", my="+myGender);
				Section s=new Section();
				s.list=new ArrayList<UserProfile>();
				// Users whose gender differs from my_gender come first, and same-gender users are
				// appended only when show_same_gender is set.
				for(UserProfile p:this.users){
					if(p.female!=myGender)
						s.list.add(p);
				}
				if(allowSame){
					for(UserProfile p:this.users){
						if(p.female==myGender)
							s.list.add(p);
					}
				}
				sections.clear();
				sections.add(s);
				updateList();
				if(runAfterInit!=null){
					runAfterInit.run();
					runAfterInit=null;
				}
			}else{
				if(list!=null)
					list.setFastScrollEnabled(false);
				Section s=new Section();
				// This section shares the users list itself, so setData's in-place refill changes
				// its contents as well, and a null title keeps its header hidden.
				s.list=users;
				sections.clear();
				sections.add(s);
				updateList();
				if(runAfterInit!=null){
					runAfterInit.run();
					runAfterInit=null;
				}
			}
		}
	}
	
	public void updateOnline(){
		if(!showOnline)
			return;
		// Filters on a background thread under the lock, and swaps the section in on the UI thread,
		// which reads the sections. Null entries are skipped and any online value above 0 counts.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					sectionsLock.acquire();
				}catch(Exception x){}
				final Section s=new Section();
				s.list=new ArrayList<UserProfile>();
				for(UserProfile user:users){
					if(user==null) continue;
					if(user.online>0)
						s.list.add(user);
				}
				sectionsLock.release();
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run(){
						try{
							sectionsLock.acquire();
						}catch(Exception x){}
						// a search or the box unchecked since then keeps its sections
						if(showOnline && searchQuery==null){
							sections.clear();
							sections.add(s);
						}
						sectionsLock.release();
						updateList();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Receives the tapped user in single-select mode, or null after any selection change in
	 * multi-select mode.
	 */
	public interface SelectionListener{
		public void onItemSelected(UserProfile user);
	}
	
	public void setSelectionListener(SelectionListener l){
		selListener=l;
	}
	
	public void setRefreshListener(RefreshListener l){
		refreshListener=l;
	}
	
	public interface RefreshListener{
		public void onRefresh();
	}
	
	/**
	 * The callback runs right away if the first section already has rows, but it is still stored,
	 * so the next completed createSections runs it again.
	 */
	public void runAfterInit(Runnable r){
		runAfterInit=r;
		if(sections.size()>0 && sections.get(0).list.size()>0){
			r.run();
		}
	}

	@Override
	public String getLastUpdatedTime() {
		return null;
	}

	@Override
	public void onScrolled(float offset) {}
	
	private void loadMore(){
		// Pages are only fetched during a search, outside multi-select mode, and one request at a
		// time.
		if(multiSelect || searchQuery==null || currentSearchReq!=null)
			return;
		if(preloadedSearch.size()>0){
			sections.get(1).list.addAll(preloadedSearch);
			preloadedSearch.clear();
			updateList();
		}else{
			if(sections.get(1).list.size()>0){
				preloadOnReady=true;
			}
		}
		if(!moreAvailable || multiSelect)
			return;
		// The offset is the number of global rows already shown, and the first page asks for 100
		// users and later pages for 50. Example: with 50 rows shown, the request is offset 50 with
		// count 50.
		currentSearchReq=new UsersSearch(searchQuery, sections.get(1).list.size(), sections.get(1).list.size()==0 ? 100 : 50).setCallback(new UsersSearch.Callback(){
			@Override
			public void success(final ArrayList<UserProfile> results, int total) {
				try{
					// Small pages are shown when the section is empty or preloadOnReady is set, else
					// held. Larger ones show 50 and keep the rest. Example: 100 results show 50 and
					// preload 50.
					if(results.size()<=50){
						if(preloadOnReady || sections.get(1).list.size()==0)
							sections.get(1).list.addAll(results);
						else
							preloadedSearch.addAll(results);
					}else{
						sections.get(1).list.addAll(results.subList(0, 50));
						preloadedSearch.addAll(results.subList(50, results.size()));
					}
					updateList();
					// The request is cleared before the chained loadMore, or its in-flight check
					// would stop it at once.
					currentSearchReq=null;
					if(preloadOnReady){
						preloadOnReady=false;
						loadMore();
					}
					moreAvailable=results.size()>0;
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(footerView!=null)
									footerView.setVisible(moreAvailable);
							}
						});
					}
				}catch(Exception x){ }
			}
			@Override
			public void fail(int ecode, String emsg) {
				// Clearing the request after a failure lets the next scroll to the end try again.
				currentSearchReq=null;
			}
		}).exec();
	}
	
	/**
	 * Does nothing without a view or adapter, and expects an attached activity; the image refresh
	 * runs 100 ms after the redraw.
	 */
	public void updateList(){
		if(list!=null && adapter!=null)
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(!showOnline)
						Log.i("vk", "updateList: sections="+sections.size());
					adapter.notifyDataSetChanged();
					list.requestLayout();
					list.postDelayed(new Runnable(){
						@Override
						public void run(){
							if(imgLoader!=null)
								imgLoader.updateImages();
						}
					}, 100L);
				}
			});
	}
}
