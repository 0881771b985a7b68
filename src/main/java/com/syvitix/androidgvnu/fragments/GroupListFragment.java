/*
 * Shows a user's groups or events in a sectioned list with pinned headers, plus local filtering
 * and paged global search. setData copies the groups and rebuilds the search index. It then calls
 * createSections, which either splits events into upcoming and past or puts all groups in one
 * untitled section. Both adapters and the click handler read the shared sections list. In search
 * mode, updateFilter makes section 1 an empty global-results section, which loadMore fills through
 * GroupsSearch while extra results wait in preloadedSearch. Views exist only between onCreateView
 * and onDestroyView, so methods called from outside check them for null.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.MultiSectionImageLoaderAdapter;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.SearchIndexer;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.api.GroupsSearch;
import com.syvitix.androidgvnu.data.Groups;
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

public class GroupListFragment extends SherlockFragment  implements RefreshableListView.OnRefreshListener {

	private PinnedHeaderListView list;
	private LoadMoreFooterView footerView;
	private ListImageLoaderWrapper imgLoader;
	private EmptyView emptyView;
	private boolean isMe;

	/**
	 * Read by both adapters and the click handler; while searchQuery is non-null, index 0 holds
	 * local matches and index 1 holds global results.
	 */
	private ArrayList<Section> sections = new ArrayList<Section>();
	private ArrayList<Group> groups = new ArrayList<Group>();

	private boolean showOnline=false, eventsMode = true;
	private SelectionListener selListener;

	/**
	 * Bound to the groups field in setData and rebuilt there, so local search sees the latest
	 * data.
	 */
	private SearchIndexer<Group> indexer = new SearchIndexer<Group>();
	private FrameLayout contentView;
	private String searchQuery=null;
	/**
	 * Run once at the end of the next createSections call, then cleared.
	 */
	private Runnable runAfterInit;
	/**
	 * Global results already fetched but not yet shown; moved into section 1 on the next scroll to
	 * the end.
	 */
	private ArrayList<Group> preloadedSearch = new ArrayList<Group>();
	/**
	 * Set when the user reaches the end with nothing buffered, so the next response is shown at
	 * once and another page is fetched.
	 */
	private boolean preloadOnReady=false;
	/**
	 * Cleared when a search page comes back empty, which stops further requests and hides the
	 * footer.
	 */
	private boolean moreAvailable=true;
	/**
	 * Non-null while a search request is in flight; loadMore does nothing until it clears, and
	 * updateFilter cancels it.
	 */
	private APIRequest currentSearchReq;
	private GroupsAdapter adapter;
	private boolean useSections=true;

	public View onCreateView(LayoutInflater infl, ViewGroup container, Bundle savedInstanceState){
		contentView = new FrameLayout(getActivity());
		footerView = new LoadMoreFooterView(getActivity());
		contentView.setBackgroundColor(0xffffffff);
		list = new PinnedHeaderListView(getActivity());
		// The footer is added before setAdapter, which older Android list views require for
		// footers to appear.
		list.addFooterView(footerView, null, false);
		footerView.setVisible(false);
		list.setAdapter(adapter=new GroupsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		list.setHeaderDividersEnabled(false);
		list.setOnRefreshListener(this);
		contentView.addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				// List positions include header views, so those are subtracted first; resolveIndex
				// yields a section index and an item index.
				int[] s=adapter.resolveIndex(pos-list.getHeaderViewsCount());
				int gid= sections.get(s[0]).list.get(s[1]).id;
				// The listener receives the matching object from groups; if no id matches, the tap
				// falls through to opening the profile.
				if(selListener!=null){
					for(Group f : groups){
						if(f.id==gid){
							selListener.onItemSelected(f);
							return;
						}
					}
				}
				Bundle args=new Bundle();
				// The group id is passed to the profile screen as a negative number.
				args.putInt("id", -gid);
				Navigate.to("ProfileFragment", args, getActivity());
			}
		});
		emptyView=EmptyView.create(getActivity());
		contentView.addView(emptyView);
		list.setEmptyView(emptyView);
		emptyView.setButtonText(R.string.empty_find_groups);
		emptyView.setOnBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Navigate.to("SuggestionsRecommendationsFragment", new Bundle(), getActivity());
			}
		});

		// Reaching the last row calls loadMore, which only acts while a search query is set.
		imgLoader = new ListImageLoaderWrapper(new GroupPhotosAdapter(), list, new ListImageLoaderWrapper.Listener() {
			@Override
			public void onScrolledToLastItem() {
				loadMore();
			}
			@Override
			public void onScrollStopped() {

			}

			@Override
			public void onScrollStarted() {
				// Scrolling hides the soft keyboard and drops focus, so a search field does not
				// keep the keyboard open over the list.
				Activity act = getActivity();
				if(act.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					act.getCurrentFocus().clearFocus();
				}
			}
		});
		// Event lists get the events text; otherwise the text depends on whether the list is the
		// user's own. Only the user's own group list shows the find-groups button.
		emptyView.setText(eventsMode ? R.string.no_events : (isMe ? R.string.no_groups_me : R.string.no_groups));
		emptyView.setButtonVisible(!eventsMode && isMe);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		// Views are dropped so later async callbacks and delayed runnables find null and skip UI
		// work.
		list=null;
		adapter=null;
		imgLoader=null;
		footerView=null;
		emptyView=null;
		contentView=null;
		super.onDestroyView();
	}

	/**
	 * Notifies the adapter on the UI thread, then asks the image loader about 100 ms later to
	 * fetch photos for the rows that are visible after relayout.
	 */
	public void updateList(){
		if(getActivity()==null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
		});
		if(list!=null){
			list.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(imgLoader!=null){
						imgLoader.updateImages();
					}
				}
			}, 100);
		}
	}
	
	public void runAfterInit(Runnable _r){
		runAfterInit=_r;
	}

	public void setSelectionListener(SelectionListener listener){
		selListener=listener;
	}

	/**
	 * The caller's list is copied, not kept. If no view exists yet, only the data is stored, and
	 * onCreateView later reads isMe and eventsMode.
	 */
	public void setData(ArrayList<Group> _groups, boolean eventsMode, boolean _isMe) {
		isMe=_isMe;
		groups.clear();
		groups.addAll(_groups);
		indexer.bind(groups);
		indexer.build();
		this.eventsMode=eventsMode;
		createSections();
		if(list!=null){
			// Ends a pending pull-to-refresh, since new data is its result.
			if(list.isRefreshing())
				list.refreshDone();
			updateList();
			emptyView.setText(eventsMode ? R.string.no_events : (_isMe ? R.string.no_groups_me : R.string.no_groups));
			emptyView.setButtonVisible(!eventsMode && _isMe);
		}
	}

	public void updateFilter(final String filter){
		if(currentSearchReq!=null){
			currentSearchReq.cancel();
			currentSearchReq=null;
		}
		// Before the view exists, the call is retried every 100 ms until footerView has been
		// created.
		if(footerView==null){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateFilter(filter);
				}
			}, 100);
			return;
		}
		if(list.isRefreshing())
			return;

		preloadedSearch.clear();
		moreAvailable=true;
		preloadOnReady=false;
		// An empty or null filter restores the normal sections, hides the footer and re-enables
		// pull-to-refresh.
		if(filter==null || filter.length()==0){
			searchQuery=null;
			footerView.setVisible(false);
			createSections();
			updateList();
			list.setSelection(0);
			emptyView.setText(eventsMode ? R.string.no_events : (isMe ? R.string.no_groups_me : R.string.no_groups));
			emptyView.setButtonVisible(!eventsMode && isMe);
			list.setDraggingEnabled(true);
			return;
		}
		// A non-empty filter disables pull-to-refresh and fast scroll, shows local matches and
		// leaves the global section empty for loadMore to fill.
		list.setDraggingEnabled(false);
		emptyView.setButtonVisible(false);
		emptyView.setText(R.string.nothing_found);
		footerView.setVisible(true);
		searchQuery=filter;
		list.setFastScrollEnabled(false);
		sections.clear();
		Section search=new Section();
		sections.add(search);
		search.title=getResources().getString(R.string.search_results);
		List<Group> results=indexer.search(filter);
		search.list=new ArrayList<Group>();
		search.list.addAll(results);
		Section gsearch=new Section();
		gsearch.title=getResources().getString(R.string.search_global);
		gsearch.list=new ArrayList<Group>();
		sections.add(gsearch);
		updateList();
		list.setSelection(0);
	}

	public interface SelectionListener{
		public void onItemSelected(Group f);
	}

	public void setUserSections(boolean b){
		useSections=b;
		createSections();
	}

	/**
	 * Event sort: ascending by startTime, with ties ordered by id.
	 */
	public void createSections(){
		if (eventsMode) {
			Collections.sort(groups, new Comparator<Group>() {
				@Override
				public int compare(Group lhs, Group rhs) {
					if (lhs.startTime == rhs.startTime)
						return lhs.id>rhs.id ? 1:-1;
					return lhs.startTime>rhs.startTime ? 1:-1;
				}
			});

			// Seconds since the epoch, the same unit startTime is compared in below.
			int now = (int)(System.currentTimeMillis()/1000L);
			Section future=new Section();
			future.list=new ArrayList<Group>();
			future.title=VKApplication.context.getResources().getString(R.string.groups_upcoming_events);
			Section past=new Section();
			past.list=new ArrayList<Group>();
			past.title=VKApplication.context.getResources().getString(R.string.groups_past_events);
			// Upcoming events stay in ascending order, while past events are inserted at the
			// front, so the latest comes first. For example, with times 100, 200 and 300 and now
			// at 250, upcoming is [300] and past is [200, 100].
			for (Group g : groups) {
				if(g.startTime > now)
					future.list.add(g);
				else
					past.list.add(0, g); // reverse order
			}
			sections.clear();
			// Empty event sections are left out, so there may be zero, one or two sections.
			if(future.list.size()>0)
				sections.add(future);
			if(past.list.size()>0)
				sections.add(past);
		} else {
			// Groups mode uses the groups list itself, untitled, so no header is shown for it.
			Section s=new Section();
			s.list=groups;
			sections.clear();
			sections.add(s);
		}
		if(runAfterInit!=null){
			runAfterInit.run();
			runAfterInit=null;
		}
	}
	
	/**
	 * Only runs during a search with no request in flight. Buffered results are shown first, and
	 * the request offset is the global section's size after that. The first page asks for 100
	 * results; later pages ask for 50.
	 */
	private void loadMore(){
		if(searchQuery==null || currentSearchReq!=null)
			return;
		if(preloadedSearch.size()>0){
			sections.get(1).list.addAll(preloadedSearch);
			preloadedSearch.clear();
			updateList();
		}else if(sections.get(1).list.size()>0){
			preloadOnReady=true;
		}
		if(!moreAvailable)
			return;
		currentSearchReq=new GroupsSearch(searchQuery, sections.get(1).list.size(), sections.get(1).list.size()==0 ? 100 : 50)
		.setCallback(new GroupsSearch.Callback() {
			@Override
			public void success(List<Group> results, int total) {
				try {
					if (results.size() <= 50) {
						// The first page, or the user has already hit the bottom with nothing
						// held back, so these results are shown at once. In the latter case a
						// further page is then fetched below to refill the buffer.
						if (preloadOnReady || sections.get(1).list.size() == 0)
							sections.get(1).list.addAll(results);
						else
							preloadedSearch.addAll(results);
					} else {
						// A first page larger than 50 is split. For example, 100 results show 50
						// and buffer 50; the next scroll shows the buffered 50 and requests 50
						// more from offset 100.
						sections.get(1).list.addAll(results.subList(0, 50));
						preloadedSearch.addAll(results.subList(50, results.size()));
					}
					updateList();
					// Cleared before the recursive call below, which would otherwise return at
					// once.
					currentSearchReq = null;
					if (preloadOnReady) {
						preloadOnReady = false;
						loadMore();
					}
					// A page with zero results ends paging.
					moreAvailable = results.size() > 0;
					if (getActivity() == null)
						return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (footerView != null)
								footerView.setVisible(moreAvailable);
						}
					});
				} catch (Exception x) {
				}
				if (list != null && list.isRefreshing()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							list.refreshDone();
						}
					});
				}
			}

			@Override
			public void fail(int ecode, String emsg) {
				// Clearing the request lets the next scroll to the end try again. Error code -1
				// gets its own message; others get a generic one.
				currentSearchReq = null;
				if (getActivity() == null)
					return;
				Toast.makeText(getActivity(), ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				if (list != null && list.isRefreshing()) {
					list.refreshDone();
				}
			}
		}).exec(getActivity());
	}

/**
 * toString gives the label that the fast-scroll indexer shows, preferring shortTitle when it is
 * set.
 */
private class Section{
	public String title;
	public String shortTitle=null;
	public ArrayList<Group> list;
	public int startPos;

	public String toString(){
		return shortTitle==null ? title : shortTitle;
	}
}

	/**
	 * Gives the image loader one photo URL per row, taken from the same sections the list shows.
	 */
	private class GroupPhotosAdapter extends MultiSectionImageLoaderAdapter{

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
		public int getImageCountForItem(int section, int position) {
			return 1;
		}

		@Override
		public String getImageURL(int section, int position, int imageIndex) {
			String url=null;
			try{
				// An index outside the current sections yields null instead of throwing.
				url = sections.get(section).list.get(position).photo;
			}catch(Exception x){};
			return url;
		}

		@Override
		public void imageLoaded(int item, int imageIndex, final Bitmap bitmap) {
			// The loader's item index counts data rows only, so header views are added back. Rows
			// scrolled off screen are skipped because their views may be reused.
			int listPos=item + list.getHeaderViewsCount();
			if(listPos < list.getFirstVisiblePosition() || listPos > list.getLastVisiblePosition())
				return;
			// Child views are indexed from the first visible position, not from the start of the
			// list.
			final View v=list.getChildAt(listPos-list.getFirstVisiblePosition());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(v!=null){
						View vv=v.findViewById(com.syvitix.androidgvnu.R.id.flist_item_photo);
						if(vv!=null){
							((ImageView)vv).setImageBitmap(bitmap);
						}
					}
				}
			});

		}
	}

	public String getLastUpdatedTime() {
		return null;
	}

	public void onRefresh() {
		// In search mode the current query is run again; otherwise the group data is reloaded.
		if (searchQuery != null) updateFilter(searchQuery);
		else Groups.reload(true);
	}

	public void onScrolled(float y) {
	}

	private class GroupsAdapter extends MultiSectionAdapter implements SectionIndexer{
		@Override
		public View getView(int section, int item, View view) {
			// Recycled row views are reused, so every field is set on each call.
			if(view==null){
				view=View.inflate(getActivity(), R.layout.friend_list_item_subtitle, null);
			}
			Group grp = sections.get(section).list.get(item);
			((TextView)view.findViewById(R.id.flist_item_text)).setText(grp.name);
			// Unknown types and closed values leave the subtitle empty. Events show their start
			// date instead of a group kind.
			String subtitle = "";
			// type: 0 - group, 1 - event, 2 - public page; isClosed: 0 - open, 1 - closed, 2 - private
			if(grp.type == 0){
				switch(grp.isClosed){
					case 0:
						subtitle=getResources().getString(R.string.open_group);
						break;
					case 1:
						subtitle=getResources().getString(R.string.closed_group);
						break;
					case 2:
						subtitle=getResources().getString(R.string.private_group);
						break;
				}
			}
			else if(grp.type == 2){
				subtitle = getResources().getString(R.string.public_page);
			}
			else if(grp.type == 1){
				subtitle = Global.langDate(getResources(), grp.startTime);
			}
			((TextView)view.findViewById(R.id.flist_item_subtext)).setText(subtitle);
			// The online marker from the shared row layout is always hidden for groups.
			view.findViewById(R.id.flist_item_online).setVisibility(View.GONE);
			// Cached photos are set right away; other rows show a placeholder until imageLoaded
			// replaces it.
			if(imgLoader.isAlreadyLoaded(grp.photo)){
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(grp.photo));
			}else{
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.group_placeholder);
			}

			return view;
		}

		@Override
		public String getSectionTitle(int section) {
			return sections.get(section).title;
		}

		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public int getItemCount(int section) {
			return sections.get(section).list.size();
		}
		@Override
		public long getItemId(int section, int item) {
			// All items report id 0, so clicks look groups up by their own id instead.
			return 0;
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			// Untitled or empty sections draw no header.
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		@Override
		public int getPositionForSection(int section) {
			return section >= sections.size() ? 0 : sections.get(section).startPos;
		}

		@Override
		public Object[] getSections() {
			return sections.toArray(new Section[0]);
		}
	}
}
