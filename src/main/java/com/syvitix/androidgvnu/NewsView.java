/*
 * Shows a scrolling feed of posts that it loads from one of several server sources: the newsfeed,
 * photos, favorites, search, comment threads, or postponed and suggested wall posts. loadData
 * picks the request from mode. Each callback hands the entries to onDataLoaded, which fills news
 * and flattens every entry into a run of PostDisplayItem rows in items, and updateList then
 * refreshes NewsAdapter. Pages longer than ten entries show ten and keep the rest in
 * preloadedNews, which is emptied into the list when the user scrolls to the end. preloadNew
 * gathers newer posts into newNews behind a sliding button. init must run, through a constructor
 * or an init* method, before any other call, because it creates the list and overlays.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.FaveGetPosts;
import com.syvitix.androidgvnu.api.NewsfeedAddBan;
import com.syvitix.androidgvnu.api.NewsfeedGet;
import com.syvitix.androidgvnu.api.NewsfeedGetComments;
import com.syvitix.androidgvnu.api.NewsfeedSearch;
import com.syvitix.androidgvnu.api.NewsfeedUnsubscribe;
import com.syvitix.androidgvnu.api.WallDelete;
import com.syvitix.androidgvnu.api.WallEdit;
import com.syvitix.androidgvnu.api.WallGet;
import com.syvitix.androidgvnu.cache.NewsfeedCache;
import com.syvitix.androidgvnu.cache.NewsfeedCommentsCache;
import com.syvitix.androidgvnu.cache.UserWallCache;
import com.syvitix.androidgvnu.data.Groups;
import com.syvitix.androidgvnu.data.Posts;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.OverlayTextView;
import com.syvitix.androidgvnu.ui.RefreshableListView;
import com.syvitix.androidgvnu.ui.posts.AttachContainerPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.AudioPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.ButtonsPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.CommentPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.CommonAttachmentPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.FooterPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.HeaderPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.PostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.PostHighlightDrawable;
import com.syvitix.androidgvnu.ui.posts.RepostPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.SignaturePostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.TextPostDisplayItem;
import com.syvitix.androidgvnu.ui.posts.ThumbsBlockPostDisplayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewsView extends FrameLayout implements RefreshableListView.OnRefreshListener{
	/**
	 * Selects which request loadData sends, and changes how headers, footers, menus and empty
	 * texts are built.
	 */
	public static final int MODE_DEFAULT=0, MODE_PHOTOS=1, MODE_FAVE=2, MODE_COMMENTS=3, MODE_SEARCH=4, MODE_POSTPONED=5, MODE_SUGGESTED=6;
	/**
	 * Loaded entries in display order; items must hold each entry's rows, matched by postID and
	 * postOwnerID, in the same order.
	 */
	protected ArrayList<NewsEntry> news=new ArrayList<NewsEntry>();
	RefreshableListView list;
	protected ProgressBar bigProgress;
	protected EmptyView emptyView;
	protected ListImageLoaderWrapper imgLoader;
	/**
	 * Paging position for the offset-based modes (favorites, postponed, suggested); prepend and
	 * remove shift it by one entry.
	 */
	protected int offset;
	protected FrameLayout footerView;
	/**
	 * preloadedNews holds fetched entries not yet shown; newNews holds entries newer than the top
	 * of the feed, found by preloadNew and waiting for showNew.
	 */
	protected ArrayList<NewsEntry> preloadedNews=new ArrayList<NewsEntry>(), newNews=new ArrayList<NewsEntry>();
	/**
	 * Flat row list that backs NewsAdapter and NewsPhotosAdapter; list position minus header rows
	 * and getPostsOffset indexes it.
	 */
	private ArrayList<PostDisplayItem> items=new ArrayList<PostDisplayItem>();
	private int mode;
	/**
	 * dataLoading makes loadData ignore calls while a page is in flight; moreAvailable decides
	 * whether reaching the end asks for another page and whether the footer spinner shows.
	 */
	protected boolean dataLoading=false, moreAvailable=false;
	/**
	 * Epoch seconds of the last load. 0 means nothing has loaded yet, which lets the default feed
	 * start from the snapshot or cache, and makes the next network result replace the cache.
	 */
	protected int lastUpdateTime=0;
	/**
	 * Server paging cursor for cursor-based modes; an empty value means no further pages (see
	 * useFrom in onDataLoaded).
	 */
	protected String commentsFrom="0";
	/**
	 * prependNewEntries makes onDataLoaded insert above existing entries and skip duplicates;
	 * refreshingOnStart marks a refresh started by refresh(); preloading sends the running result
	 * to preloadedNews; preloadOnReady starts another preload once the current one ends.
	 */
	protected boolean prependNewEntries=false, refreshingOnStart=false, preloading=false, preloadOnReady=false;
	private PostHighlightDrawable highlight;
	private String searchQuery=null;
	private int itemLayout=R.layout.news_item;
	/**
	 * Feed source passed to NewsfeedGet, or wall owner for WallGet; 0, -1, -2 and -3 get their own
	 * empty texts in setList.
	 */
	private int listID=0;
	protected ErrorView errorView;
	/**
	 * currentReq is the page request in flight, newNewsReq the check for newer posts; detach and
	 * list changes cancel both.
	 */
	private APIRequest currentReq, newNewsReq;
	/**
	 * Cursor from the last newer-post check; showNew saves it to preferences only when it replaces
	 * the whole feed.
	 */
	private String newFrom;
	private int newOffset;
	/**
	 * True when the newer-post check found no overlap with the loaded entries, so showNew replaces
	 * the feed instead of prepending.
	 */
	private boolean clearForNew=false;
	private OverlayTextView newPostsBtn;
	/**
	 * Static, so the attachment view pool is warmed once for every instance, not once per view.
	 */
	private static boolean viewsPrecreated=false;
	private Runnable onPauseRunnable;

	public NewsView(Context context) {
		super(context);
		init();
	}
	/**
	 * itemLayout is assigned before init, so the rows built there use the given layout.
	 */
	public NewsView(Context context, int layout){
		super(context);
		itemLayout=layout;
		init();
	}
	public NewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public NewsView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * Passing true skips init, so one of the init* methods can set mode and then run it.
	 */
	public NewsView(Context context, boolean noinit){
		super(context);
		if(!noinit)
			init();
	}
	/**
	 * Builds every child: the list with its footer, the empty view, the big progress bar, the
	 * error view and the new-posts button. The addView order sets drawing order, so later children
	 * lie on top of the list.
	 */
	protected void init(){
		// One second after the first view is created, each attachment type gets nums[i] views. All
		// views of a type are taken before any is handed back, so that many are made side by side.
		postDelayed(new Runnable(){
			public void run(){
				if(viewsPrecreated) return;
				String[] types={"photo", "common", "audio", "video", "signature", "album", "doc_thumb"};
				int[] nums={20, 20, 20, 15, 5, 5, 5};
				for(int i=0;i<types.length;i++){
					ArrayList<View> vs=new ArrayList<View>();
					for(int j=0;j<nums[i];j++){
						vs.add(Attachment.getReusableView(getContext(), types[i]));
					}
					for(View v:vs){
						Attachment.reuseView(v, types[i]);
					}
				}
				viewsPrecreated=true;
			}
		}, 1000);
		setBackgroundColor(getResources().getColor(R.color.cards_bg));
		// Footer holding a 30dp spinner; it stays hidden until moreAvailable is true.
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		pb.setVisibility(View.GONE);

		// After the finger lifts, the list keeps redrawing for 400 ms, so the selector's 300 ms
		// exit fade is drawn to its end.
		list=new RefreshableListView(getContext()){
			long upTime=0;
			@Override
			public boolean onTouchEvent(MotionEvent ev){
				if(ev.getAction()==MotionEvent.ACTION_UP){
					upTime=System.currentTimeMillis();
					invalidate();
				}
				return super.onTouchEvent(ev);
			}
			@Override
			public void dispatchDraw(Canvas c){
				super.dispatchDraw(c);
				if(System.currentTimeMillis()-upTime<400) invalidate();
			}
		};
		// The footer is added before setAdapter, which wraps the adapter in a
		// HeaderViewListAdapter. updateList and the other notify methods cast to that type.
		list.addFooterView(footerView);
		// Hook for subclass header rows; they shift list positions, which the code corrects with
		// getHeaderViewsCount.
		addHeaderViews();
		// A subclass's addHeaderViews may already have set an adapter, and this keeps it.
		if(list.getAdapter()==null)
			list.setAdapter(createAdapter());
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setHeaderDividersEnabled(false);
		// On API 10 and lower the cache color hint and background are set, so the list does not
		// flash a different color while scrolling.
		if(Build.VERSION.SDK_INT<=10){
			list.setCacheColorHint(getResources().getColor(R.color.cards_bg));
			list.setBackgroundColor(getResources().getColor(R.color.cards_bg));
		}
		list.setTopColor(getResources().getColor(R.color.cards_bg));
		list.setPadding(0, 0, 0, 0);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnRefreshListener(this);
		// Pressed rows draw the PostHighlightDrawable kept in highlight, which the touch listener
		// stretches; all other states are transparent.
		StateListDrawable selector=new StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_pressed}, highlight=new PostHighlightDrawable());
		selector.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
		if(Build.VERSION.SDK_INT>=14)
			selector.setExitFadeDuration(300);
		list.setSelector(selector);
		list.setDrawSelectorOnTop(true);
		// On ACTION_DOWN, finds every visible row of the touched row's post and stretches the
		// highlight over all of them. Example: touched row spans 100-150 and the post's rows span
		// 40-220, so extendTop=60 and extendBtm=70. It returns false so the list still handles the
		// touch; errors from stale children are swallowed.
		list.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				try{
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						int pos=list.pointToPosition((int)event.getX(), (int)event.getY());
						// Header rows and rows before the posts offset keep the highlight as it
						// was.
						if(pos>=getPostsOffset()+list.getHeaderViewsCount()){
							PostDisplayItem sItem=items.get(pos-getPostsOffset()-list.getHeaderViewsCount());
							View itemView=list.getChildAt(pos-list.getFirstVisiblePosition());
							int vTop=itemView.getTop(), vBtm=itemView.getTop()+itemView.getHeight(), top=vTop, btm=vBtm;
							int i=0;
							for(PostDisplayItem item:items){
								if(item.postID==sItem.postID && item.postOwnerID==sItem.postOwnerID){
									int vpos=getPostsOffset()+i+list.getHeaderViewsCount();
									if(vpos>=list.getFirstVisiblePosition() && vpos<=list.getLastVisiblePosition()){
										View vview=list.getChildAt(vpos-list.getFirstVisiblePosition());
										top=Math.min(top, vview.getTop());
										btm=Math.max(btm, vview.getTop()+vview.getHeight());
									}
								}
								i++;
							}
							int extendTop=vTop-top, extendBtm=btm-vBtm;
							highlight.extendBottom=extendBtm;
							highlight.extendTop=extendTop;
						}
					}
				}catch(Exception x){}
				return false;
			}
		});

		addView(list);
		// Created after addHeaderViews, so createImageLoaderAdapter sees the final header count.
		// Its listener drives paging when the last item scrolls into view.
		imgLoader=new ListImageLoaderWrapper(createImageLoaderAdapter(), list, new ListImageLoaderWrapper.Listener(){
			public void onScrolledToLastItem(){
				// If a preload is running, preloading is cleared so its result goes straight to
				// the list, and preloadOnReady starts a fresh preload after it.
				if((!dataLoading || preloading) && moreAvailable){
					if(preloading){
						preloading=false;
						preloadOnReady=true;
					}else if(preloadedNews.size()>0){
						onDataLoaded(preloadedNews, false);
						preloadedNews.clear();
						if(moreAvailable){
							preloading=true;
							loadData(false);
						}
					}else if(moreAvailable){
						loadData(false);
					}
				}
			}
			public void onScrollStarted(){

			}
			public void onScrollStopped(){

			}
		});
		// Finds the entry that owns the tapped row. Types 6 and 7 do nothing. Type 4 opens a board
		// topic at its last page of 20, e.g. numComments 47 gives offset 40, with the group id as
		// the negated owner. Other types open the post view with the entry.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id){
				try{
					PostDisplayItem item=items.get(pos-list.getHeaderViewsCount()-getPostsOffset());
					NewsEntry e=null;
					for(NewsEntry post:news){
						if(post.ownerID==item.postOwnerID && post.postID==item.postID){
							e=post;
							break;
						}
					}
					if(e==null || e.type==6 || e.type==7) return;
					if(e.type==4){
						Bundle args=new Bundle();
						args.putCharSequence("title", e.text);
						args.putInt("gid", -e.ownerID);
						args.putInt("tid", e.postID);
						args.putInt("offset", e.numComments-e.numComments%20);
						Navigate.to("BoardTopicViewFragment", args, (android.app.Activity)getContext());
						return;
					}
					Bundle args=new Bundle();
					args.putParcelable("entry", e);
					Navigate.to("PostViewFragment", args, (android.app.Activity)getContext());
				}catch(Exception x){}
			}
		});
		list.setRecyclerListener(new AbsListView.RecyclerListener(){
			public void onMovedToScrapHeap(View view){
				// Rows leaving the screen release their attachment views before the list reuses
				// them.
				if(view instanceof NewsItemView){
					((NewsItemView)view).resetAttachments();
				}
			}
		});

		// Defaults for the all-news list; its button goes through onEmptyBtnClick.
		emptyView=EmptyView.create(getContext());
		emptyView.setText(R.string.no_news_all);
		emptyView.setOnBtnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				onEmptyBtnClick();
			}
		});
		emptyView.setVisibility(View.GONE);
		emptyView.setButtonVisible(true);
		emptyView.setButtonText(R.string.find_friends);
		addView(emptyView);

		bigProgress = new ProgressBar(getContext());
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		// Restores the feed cursor saved by earlier loads under feed_from; "0" if none was saved.
		commentsFrom=getContext().getSharedPreferences("news", Context.MODE_PRIVATE).getString("feed_from", "0");
		
		errorView=(ErrorView)inflate(getContext(), R.layout.error, null);
		// Retry hides the error, shows the big progress bar and reloads as a refresh.
		errorView.setOnRetryListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				errorView.setVisibility(View.GONE);
				bigProgress.setVisibility(View.VISIBLE);
				loadData(true);
			}
		});
		errorView.setVisibility(View.GONE);
		addView(errorView);
		
		// Overlay at the top that slides in when newer posts wait; updateNewPostsBtn sets its text
		// before it is shown.
		newPostsBtn=new OverlayTextView(getContext());
		newPostsBtn.setText("qweqwe");

		newPostsBtn.setTextColor(0xff3f9fe0);
		newPostsBtn.setTextSize(16);
		newPostsBtn.setBackgroundResource(R.drawable.bg_panel_new_posts);
		newPostsBtn.setGravity(Gravity.CENTER);
		newPostsBtn.setVisibility(View.INVISIBLE);
		newPostsBtn.setOverlay(R.drawable.highlight);
		newPostsBtn.setPadOverlay(true);
		newPostsBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				showNew();
			}
		});
		addView(newPostsBtn, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	/**
	 * The all-news list (0) and the friends list (-2) open friend suggestions, and -3 opens
	 * recommendations. Other lists do nothing, and setList hides the button for them.
	 */
	private void onEmptyBtnClick(){
		switch(listID){
			case 0:
			case -2:
				Navigate.to("SuggestionsFriendsFragment", new Bundle(), (android.app.Activity)getContext());
				break;
			case -3:
				Navigate.to("SuggestionsRecommendationsFragment", new Bundle(), (android.app.Activity)getContext());
				break;
		}
	}

	/**
	 * Position 0 is the first header row if there is one, else the first post row.
	 */
	public void scrollToTop(){
		list.setSelection(0);
	}

	/**
	 * Cancels both requests so their callbacks stop updating this view. The flags are reset so a
	 * view that is attached again can load.
	 */
	@Override
	public void onDetachedFromWindow(){
		if(currentReq!=null){
			currentReq.cancel();
			currentReq=null;
			dataLoading=preloading=false;
		}
		if(newNewsReq!=null){
			newNewsReq.cancel();
			newNewsReq=null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Subclasses may supply another adapter; it must extend BaseAdapter, because the notify
	 * methods cast to it.
	 */
	protected ListAdapter createAdapter(){
		return new NewsAdapter();
	}

	protected ListImageLoaderAdapter createImageLoaderAdapter(){
		return new NewsPhotosAdapter(list.getHeaderViewsCount());
	}

	protected void addHeaderViews() {}

	/**
	 * Counts entries, not list rows.
	 */
	public int getCount() {
		return news.size();
	}
	/**
	 * Search starts with pull-to-refresh off; the first search load turns it back on. The empty
	 * view, pinned to the top, shows the search explanation until a query is set.
	 */
	public void initWithSearch() {

		init();
		commentsFrom="0";
		mode=MODE_SEARCH;
		list.setRefreshEnabled(false);
		list.setDraggingEnabled(false);
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.TOP;
		emptyView.setLayoutParams(lparams);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyView.setText(R.string.news_search_explain);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setPadding(0, Global.scale(100), 0, 0);
		emptyView.setButtonVisible(false);
		bigProgress.setVisibility(View.GONE);
	}

	/**
	 * mode is set before init here, unlike initWithSearch, so any use of mode during init already
	 * sees favorites.
	 */
	public void initFave() {

		mode=MODE_FAVE;
		init();
		commentsFrom="0";
		list.setRefreshEnabled(false);
		list.setDraggingEnabled(false);
		emptyView.setText(R.string.no_posts);
		emptyView.setButtonVisible(false);
	}

	public void initPhotos() {

		mode=MODE_PHOTOS;
		init();
		commentsFrom="0";
		emptyView.setText(R.string.no_news_photos);
	}

	/**
	 * listID holds the wall owner whose suggested posts WallGet fetches.
	 */
	public void initSuggests(int uid) {

		listID=uid;
		mode=MODE_SUGGESTED;
		init();
		emptyView.setText(R.string.no_suggested_posts);
		emptyView.setButtonVisible(false);
	}

	/**
	 * listID holds the wall owner whose postponed posts WallGet fetches.
	 */
	public void initPostponed(int uid) {

		listID=uid;
		mode=MODE_POSTPONED;
		init();
		emptyView.setText(R.string.no_postponed_posts);
		emptyView.setButtonVisible(false);
	}

	public void prepend(NewsEntry e){
		// entryPos and itemPos begin at 0, the top of news and items.
		int itemPos=0, entryPos=0;
		// keep a pinned first entry on top
		if(news.size()>0 && news.get(0).flag(1024)){
			// The new entry goes after the flagged one. itemPos counts its leading rows by postID
			// alone; e.g. a flagged entry with 4 rows puts the new rows at index 4.
			entryPos++;
			for(PostDisplayItem item:items){
				if(item.postID==news.get(0).postID) itemPos++;
				else break;
			}
		}
		news.add(entryPos, e);
		// offset grows by one for the added entry, as remove shrinks it.
		offset++;
		items.addAll(itemPos, buildItems(e));
		emptyView.setVisibility(View.GONE);

		updateList();
	}
	
	/**
	 * Removes a wall entry with specified id.
	 * @param oid owner id
	 * @param pid post id
	 */
	public void remove(int oid, int pid){
		// Removes every row of the post. An oid of 0 then matches the entry with any owner. Only
		// the first matching entry goes, and the break ends the for-each before it could fail
		// after the removal.
		Iterator<PostDisplayItem> itr=items.iterator();
		while(itr.hasNext()){
			PostDisplayItem item=itr.next();
			if(item.postID==pid && item.postOwnerID==oid)
				itr.remove();
		}

		for(NewsEntry e:news){
			if((oid!=0 && e.ownerID!=oid) || e.postID!=pid) continue;
			news.remove(e);
			offset--;
			break;
		}
		updateList();
		// Shows the empty view once the last entry is gone.
		if(news.size()==0)
			emptyView.setVisibility(View.VISIBLE);
		// If the list end is now in view, the scrolled-to-last handler runs, so a shorter list
		// fetches more.
		if(list.getLastVisiblePosition()-list.getHeaderViewsCount()>=list.getCount())
			imgLoader.callScrolledToLastItem();
	}

	/**
	 * Only the first matching entry changes; an oid of 0 matches any owner. A comments or retweets
	 * value of -1 leaves that count as it is. Flag 8 follows liked, and flag 4 follows retweeted
	 * only when a retweet count is given.
	 */
	public void update(int oid, int pid, int likes, int comments, int retweets, boolean liked, boolean retweeted){
		for(NewsEntry e:news){
			if((oid!=0 && e.ownerID!=oid) || e.postID!=pid) continue;
			e.numLikes=likes;
			if(comments!=-1) e.numComments=comments;
			if(retweets!=-1) e.numRetweets=retweets;
			e.flag(8, liked);
			if(retweets!=-1) e.flag(4, retweeted);
			updateList();
			break;
		}
	}

	/**
	 * The new rows go where the first old row was; if none existed they go to the top. An ownerID
	 * of 0 on ne matches any owner in news; if no entry matches, news stays as it is.
	 */
	public void replace(NewsEntry ne){
		int i=0, insertAt=-1;
		Iterator<PostDisplayItem> itr=items.iterator();
		while(itr.hasNext()){
			PostDisplayItem item=itr.next();
			if(item.postID==ne.postID && item.postOwnerID==ne.ownerID){
				if(insertAt==-1) insertAt=i;
				itr.remove();
			}
			i++;
		}
		items.addAll(Math.max(insertAt, 0), buildItems(ne));
		i=0;
		for(NewsEntry e:news){
			if((ne.ownerID==0 || e.ownerID==ne.ownerID) && e.postID==ne.postID){
				news.set(i, ne);
				break;
			}
			i++;
		}
		updateList();
	}

	/**
	 * Reads the cache on the calling thread. onDataLoaded appends with refresh false, so both
	 * lists are cleared first.
	 */
	public void reloadFromCache(){
		news.clear();
		items.clear();
		onDataLoaded(NewsfeedCache.get(getContext()), false);
	}

	/**
	 * Only updates the overlays; the caller starts the search with loadData.
	 */
	public void setSearchQuery(String q){
		searchQuery=q;
		if("".equals(q))
			bigProgress.setVisibility(View.GONE);
		else{
			emptyView.setVisibility(View.GONE);
			bigProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The generic label is used when the whole feed will be replaced; otherwise the text is the
	 * plural count. Animation runs only when visibility flips. Showing slides the list down 39dp
	 * and then fixes it with a 39dp top margin; hiding drops the margin first and then slides the
	 * list back from +39, so the motion looks continuous.
	 */
	private void updateNewPostsBtn(){
		boolean curState=newPostsBtn.getVisibility()==View.VISIBLE, newState=newNews.size()>0;
		if(newNews.size()>0){
			if(clearForNew)
				newPostsBtn.setText(R.string.new_posts);
			else
				newPostsBtn.setText(Global.langPlural(R.array.new_posts, newNews.size(), getResources()));
		}
		if(curState!=newState){
			if(newState){
				TranslateAnimation listAnim=new TranslateAnimation(0, 0, 0, Global.scale(39));
				listAnim.setDuration(300);
				listAnim.setInterpolator(new DecelerateInterpolator());
				listAnim.setFillAfter(true);
				listAnim.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationStart(Animation animation){}
					public void onAnimationRepeat(Animation animation){}
					public void onAnimationEnd(Animation animation){
						list.clearAnimation();
						FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
						lp.topMargin=Global.scale(39);
						list.setLayoutParams(lp);
					}
				});
				list.startAnimation(listAnim);
				newPostsBtn.setVisibility(View.VISIBLE);
				TranslateAnimation btnAnim=new TranslateAnimation(0, 0, Global.scale(-39), 0);
				btnAnim.setDuration(300);
				btnAnim.setInterpolator(new DecelerateInterpolator());
				newPostsBtn.startAnimation(btnAnim);

			}else{
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lp.topMargin=0;
				list.setLayoutParams(lp);
				TranslateAnimation listAnim=new TranslateAnimation(0, 0, Global.scale(39), 0);
				listAnim.setDuration(300);
				listAnim.setInterpolator(new DecelerateInterpolator());
				list.startAnimation(listAnim);

				TranslateAnimation btnAnim=new TranslateAnimation(0, 0, 0, Global.scale(-39));
				btnAnim.setDuration(300);
				btnAnim.setInterpolator(new DecelerateInterpolator());
				btnAnim.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationStart(Animation animation){}
					public void onAnimationRepeat(Animation animation){}
					public void onAnimationEnd(Animation animation){
						newPostsBtn.clearAnimation();
						newPostsBtn.setVisibility(View.INVISIBLE);
					}
				});
				newPostsBtn.startAnimation(btnAnim);
			}
		}
	}

	/**
	 * Puts waiting newer posts into the feed, either by replacing it or by prepending.
	 */
	private void showNew(){
		// Replacing: the first ten new entries are shown and the rest buffered, the cursor is
		// saved, and the cache is rewritten on a background thread. The scroll to the top waits
		// 200 ms for the list to lay out.
		if(clearForNew){
			news.clear();
			preloadedNews.clear();
			items.clear();
			news.addAll(newNews.subList(0, Math.min(10, newNews.size())));
			ArrayList<PostDisplayItem> nitems=new ArrayList<PostDisplayItem>();
			for(NewsEntry e:news){
				nitems.addAll(buildItems(e));
			}
			items.addAll(0, nitems);
			if(newNews.size()>10)
				preloadedNews.addAll(newNews.subList(10, newNews.size()));
			updateList();
			list.postDelayed(new Runnable(){
				@Override
				public void run(){
					list.setSelectionFromTop(0, 0);
					imgLoader.updateImages();
				}
			}, 200);

			getContext().getSharedPreferences("news", Context.MODE_PRIVATE).edit().putString("feed_from", newFrom).putInt("feed_offset", newOffset).commit();
			commentsFrom=newFrom;

			final ArrayList<NewsEntry> forCache=new ArrayList<NewsEntry>();
			forCache.addAll(newNews);
			newNews.clear();
			new Thread(new Runnable(){
				@Override
				public void run(){
					NewsfeedCache.replace(forCache, getContext());
				}
			}).start();
			updateNewPostsBtn();
			return;
		}
		// Merging: for types 6 and 7, today's older entry from an owner that also has a new entry
		// of that type is dropped. dayStart is the UTC day start plus 14400 s; e.g. now=1000000
		// gives 950400+14400=964800. Both loops stop at the first older entry, so lists must be
		// newest first.
		ArrayList<NewsEntry> toRemove=new ArrayList<NewsEntry>();
		int dayStart=(int)(System.currentTimeMillis()/1000);
		dayStart-=dayStart%86400;
		dayStart+=14400;
		ArrayList<Integer> newAdded=new ArrayList<Integer>(), newTagged=new ArrayList<Integer>();
		for(NewsEntry e:newNews){
			if(e.time<dayStart) break;
			if(e.type==6) newAdded.add(e.ownerID);
			if(e.type==7) newTagged.add(e.ownerID);
		}
		for(NewsEntry e:news){
			if(e.time<dayStart) break;
			if(e.type==6 && newAdded.contains(e.ownerID)) toRemove.add(e);
			if(e.type==7 && newTagged.contains(e.ownerID)) toRemove.add(e);
		}
		if(toRemove.size()>0){
			news.removeAll(toRemove);
			Iterator<PostDisplayItem> itr=items.iterator();
			while(itr.hasNext()){
				PostDisplayItem item=itr.next();
				for(NewsEntry e:toRemove){
					if(e.ownerID==item.postOwnerID && e.postID==item.postID){
						itr.remove();
						break;
					}
				}
			}
		}

		// New entries and their rows go above the old ones; scrolling waits for the next layout
		// pass.
		news.addAll(0, newNews);
		ArrayList<PostDisplayItem> nitems=new ArrayList<PostDisplayItem>();
		for(NewsEntry e:newNews){
			nitems.addAll(buildItems(e));
		}
		items.addAll(0, nitems);
		updateList();
		list.post(new Runnable(){
			public void run(){
				list.setSelectionFromTop(0, 0);
				imgLoader.updateImages();
			}
		});
		final ArrayList<NewsEntry> forCache=new ArrayList<NewsEntry>();
		forCache.addAll(newNews);
		newNews.clear();
		// Each new entry is added to the cache off the UI thread.
		new Thread(new Runnable(){
			public void run(){
				for(NewsEntry e:forCache){
					NewsfeedCache.add(e, getContext());
				}
			}
		}).start();
		updateNewPostsBtn();
	}
	/**
	 * Does nothing while the error view shows. After 300 ms it fetches the top 20 entries. Results
	 * are walked from newest, stopping at the first one already loaded with equal type, postID and
	 * ownerID. Example: results A,B,C with C loaded gives newNews=[A,B]. With no overlap all 20
	 * wait and clearForNew is set.
	 */
	public void preloadNew(){
		if(errorView.getVisibility()==View.VISIBLE)
			return;
		postDelayed(new Runnable(){
			public void run(){
				updateNewPostsBtn();
				newNewsReq=new NewsfeedGet("", 20, false, listID)
					.setCallback(new NewsfeedGet.Callback(){
						@Override
						public void success(ArrayList<NewsEntry> rnews, String rnewFrom){
							newNewsReq=null;
							newFrom=rnewFrom;
							newNews.clear();
							int numNew=0;
							boolean found=false;
							for(NewsEntry e:rnews){
								for(NewsEntry ne:news){
									if(e.type==ne.type && e.postID==ne.postID && e.ownerID==ne.ownerID){
										Log.i("vk", "Found intersection, numNew="+numNew);
										found=true;
										break;
									}
								}
								if(found)
									break;
								numNew++;
								newNews.add(e);
							}
							if(!found)
								Log.i("vk", "Not found intersection :(");
							clearForNew=!found;
							updateNewPostsBtn();
						}
						@Override
						public void fail(int ecode, String emsg){
							newNewsReq=null;
						}
					})
					.exec(NewsView.this);
			}
		}, 300);
	}

	/**
	 * Only the default feed copies its entries, buffer, scroll position and cursor into Posts, so
	 * the next view's first loadData restores them. Posts.newNews takes this list object itself,
	 * not a copy.
	 */
	public void beforeDestroy(){
		if(mode==MODE_DEFAULT){
			Posts.feed.clear();
			Posts.feed.addAll(news);
			Posts.preloadedFeed.clear();
			Posts.preloadedFeed.addAll(preloadedNews);
			Posts.feedItem=list.getFirstVisiblePosition();
			Posts.feedItemOffset=list.getChildCount()>0 ? list.getChildAt(0).getTop() : 0;
			Posts.feedFrom=commentsFrom;
			Posts.newNews=newNews;
			Log.i("vk", "before destroy");

		}
	}

	/**
	 * Each branch resets its paging on refresh and asks for 10 entries while preloading, else 20.
	 * A result of more than ten shows ten and buffers the rest, so a 20-entry page fills the next
	 * scroll at once.
	 */
	public void loadData(final boolean refresh){
		if(dataLoading) return;
		Log.d("vk", "Load data!");
		dataLoading=true;
		// The footer spinner shows during the load only if more pages are known to exist.
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		if(mode==MODE_FAVE){
			if(refresh) offset=0;
			final int reqOffset=offset;
			final int count=preloading ? 10 : 20;
			// offset advances by the count asked for, not by the number received.
			currentReq=new FaveGetPosts(reqOffset, count)
				.setCallback(new FaveGetPosts.Callback(){
					@Override
					public void success(ArrayList<NewsEntry> news, int total){
						currentReq=null;
						offset+=count;
						if(news.size()>10){
							onDataLoaded(news.subList(0, 10), refresh);
							if(refresh)
								preloadedNews.clear();
							for(int i=10; i<news.size(); i++){
								preloadedNews.add(news.get(i));
							}
						}else{
							// A preload of ten or fewer entries goes only to the buffer.
							if(preloading){
								for(int i=0; i<news.size(); i++){
									preloadedNews.add(news.get(i));
								}
							}else{
								onDataLoaded(news, refresh);
							}
						}
						// If the user reached the end during the preload, another preload starts
						// now.
						dataLoading=false;
						preloading=false;
						if(preloadOnReady){
							preloadOnReady=false;
							preloading=true;
							loadData(false);
						}
					}
					@Override
					public void fail(int ecode, String emsg){
						dataLoading=refreshingOnStart=prependNewEntries=false;
						if(refresh)
							list.refreshDone();
						onError(ecode, emsg);
						currentReq=null;
					}
				})
				.exec(this);
			return;
		}else if(mode==MODE_SEARCH && searchQuery!=null){
			if(refresh){
				commentsFrom="0";
				offset=0;
			}
			list.setRefreshEnabled(true);
			list.setDraggingEnabled(true);
			// Search pages by cursor and turns pull-to-refresh back on; a returned "0" keeps the
			// previous cursor.
			currentReq=new NewsfeedSearch(searchQuery, commentsFrom, preloading ? 10 : 20)
				.setCallback(new NewsfeedSearch.Callback(){
					@Override
					public void success(ArrayList<NewsEntry> news, String newFrom){
						currentReq=null;
						if(!"0".equals(newFrom))
							commentsFrom=newFrom;
						if(news.size()>10){
							onDataLoaded(news.subList(0, 10), refresh);
							if(refresh)
								preloadedNews.clear();
							for(int i=10; i<news.size(); i++){
								preloadedNews.add(news.get(i));
							}
						}else{
							if(preloading){
								for(int i=0; i<news.size(); i++){
									preloadedNews.add(news.get(i));
								}
							}else{
								onDataLoaded(news, refresh);
							}
						}
						dataLoading=false;
						preloading=false;
						if(preloadOnReady){
							preloadOnReady=false;
							preloading=true;
							loadData(false);
						}
					}
					@Override
					public void fail(int ecode, String emsg){
						dataLoading=refreshingOnStart=prependNewEntries=false;
						if(refresh)
							list.refreshDone();
						onError(ecode, emsg);
						currentReq=null;
					}
				})
				.exec(this);
			return;
		}else if(mode==MODE_PHOTOS || mode==MODE_DEFAULT){
			// A refresh cancels the newer-post check, because it fetches the top of the feed
			// anyway.
			if(refresh && newNewsReq!=null){
				newNewsReq.cancel();
				newNewsReq=null;
			}
			// Runs on the API thread because the cache reads and execSync block; every UI change
			// goes back through runOnUiThread.
			APIController.runInApi(new Runnable(){
				@Override
				public void run(){
					// The first non-refresh load of the default feed, when entries or a cache
					// exist, restores instead of fetching. The Posts snapshot wins, bringing
					// entries, buffer, scroll, cursor and newNews; otherwise the cache shows ten,
					// buffers the rest, and takes its update time.
					if(lastUpdateTime<=0 && !refresh && mode!=MODE_PHOTOS && (news.size()!=0 || NewsfeedCache.hasEntries(getContext()))){
						if(Posts.feed.size()>0){
							((android.app.Activity)getContext()).runOnUiThread(new Runnable(){
								public void run(){
									onDataLoaded(Posts.feed, refresh);
									preloadedNews.addAll(Posts.preloadedFeed);
									list.setSelectionFromTop(Posts.feedItem, Posts.feedItemOffset);
									commentsFrom=Posts.feedFrom;
									offset=Posts.feedOffset;
									newNews=Posts.newNews;
								}
							});
						}else{
							final ArrayList<NewsEntry> e=NewsfeedCache.get(getContext());
							((android.app.Activity)getContext()).runOnUiThread(new Runnable(){
								public void run(){
									if(e.size()>10){
										onDataLoaded(e.subList(0, 10), refresh);
										for(int i=10; i<e.size(); i++){
											preloadedNews.add(e.get(i));
										}
									}else{
										onDataLoaded(e, refresh);
									}
									lastUpdateTime=NewsfeedCache.getUpdateTime(getContext());
								}
							});
							dataLoading=false;
						}
					}else{
						// An empty cursor asks for the top of the feed.
						if(refresh) commentsFrom="";
						currentReq=new NewsfeedGet(commentsFrom, preloading ? 10 : 20, mode==MODE_PHOTOS, listID).setCallback(new NewsfeedGet.Callback(){
							@Override
							public void success(final ArrayList<NewsEntry> news, final String newFrom){
								currentReq=null;
								// A refresh or the first load of the default feed rewrites the
								// cache and saved cursor on the API thread before the UI changes.
								if((refresh || lastUpdateTime==0) && mode!=MODE_PHOTOS){
									NewsfeedCache.replace(news, getContext());
									getContext().getSharedPreferences("news", Context.MODE_PRIVATE).edit().putString("feed_from", newFrom).commit();
								}
								((android.app.Activity)getContext()).runOnUiThread(new Runnable(){
									public void run(){
										if(refresh && newNewsReq!=null){
											newNewsReq.cancel();
											newNewsReq=null;
										}
										if(refresh){
											newNews.clear();
											updateNewPostsBtn();
										}
										if(!"0".equals(newFrom))
											commentsFrom=newFrom;
										// Photos mode blanks the text, so buildItems adds no text
										// row.
										if(mode==MODE_PHOTOS){
											for(NewsEntry e:news){
												e.text="";
												e.displayablePreviewText="";
											}
										}
										if(news.size()>10){
											onDataLoaded(news.subList(0, 10), refresh);
											if(refresh) preloadedNews.clear();
											for(int i=10; i<news.size(); i++){
												preloadedNews.add(news.get(i));
											}
										}else{
											if(preloading){
												for(int i=0; i<news.size(); i++){
													preloadedNews.add(news.get(i));
												}
												// onDataLoaded is skipped here, so dataLoading must
												// be cleared by hand.
												dataLoading=false;
											}else{
												onDataLoaded(news, refresh);
											}
										}
										preloading=false;
										if(preloadOnReady){
											preloadOnReady=false;
											preloading=true;
											loadData(false);
										}
									}
								});
							}
							@Override
							public void fail(final int ecode, final String emsg){
								// The flags are cleared on the API thread; the rest of the failure
								// handling runs on the UI thread.
								dataLoading=refreshingOnStart=prependNewEntries=false;
								((android.app.Activity)getContext()).runOnUiThread(new Runnable(){
									public void run(){
										if(refresh)
											list.refreshDone();
										onError(ecode, emsg);
										currentReq=null;
									}
								});
							}
						});
						// Runs the request on this API thread, so its callbacks also run here.
						currentReq.execSync();
					}
				}
			});
		}else if(mode==MODE_COMMENTS){
			if(refresh)
				commentsFrom="0";
			if(lastUpdateTime<=0 && NewsfeedCommentsCache.hasEntries(getContext()) && lastUpdateTime>=System.currentTimeMillis()/1000-2*60*60){
				// Reads the comments cache off the UI thread and shows at most ten entries,
				// buffering the rest.
				new Thread(new Runnable(){
					public void run(){
						final ArrayList<NewsEntry> e=NewsfeedCommentsCache.get(getContext());
						((android.app.Activity)getContext()).runOnUiThread(new Runnable(){
							public void run(){
								if(e.size()>10){
									ArrayList<NewsEntry> nn=new ArrayList<NewsEntry>();
									nn.addAll(e.subList(0, 10));
									onDataLoaded(nn, refresh);
									for(int i=10; i<e.size(); i++){
										preloadedNews.add(e.get(i));
									}
								}else{
									onDataLoaded(e, refresh);
								}
								lastUpdateTime=NewsfeedCommentsCache.getUpdateTime(getContext());
							}
						});
						dataLoading=false;
					}
				}).start();
			}else{
				// Comment threads always fetch 20; a refresh or first load rewrites the comments
				// cache and saves comments_from.
				currentReq=new NewsfeedGetComments(commentsFrom, 20).setCallback(new NewsfeedGetComments.Callback(){
					@Override
					public void success(final ArrayList<NewsEntry> news, final String newFrom){
						currentReq=null;
						if(!"0".equals(newFrom))
							commentsFrom=newFrom;
						if((refresh || lastUpdateTime==0)){
							NewsfeedCommentsCache.replace(news, getContext());
							getContext().getSharedPreferences("news", Context.MODE_PRIVATE).edit().putString("comments_from", newFrom).commit();
						}
						if(news.size()>10){
							onDataLoaded(news.subList(0, 10), refresh);
							for(int i=10; i<news.size(); i++){
								preloadedNews.add(news.get(i));
							}
						}else{
							if(preloading){
								for(int i=0; i<news.size(); i++){
									preloadedNews.add(news.get(i));
								}
								dataLoading=false;
							}else{
								onDataLoaded(news, refresh);
							}
						}
						preloading=false;
						if(preloadOnReady){
							preloadOnReady=false;
							preloading=true;
							loadData(false);
						}
					}
					@Override
					public void fail(int ecode, String emsg){
						dataLoading=false;
						if(refresh) list.refreshDone();
						onError(ecode, emsg);
						currentReq=null;
					}
				}).exec(this);
			}
			return;
		}else if(mode==MODE_POSTPONED || mode==MODE_SUGGESTED){
			if(refresh) offset=0;
			final int count=preloading ? 10 : 20;
			currentReq=new WallGet(listID, offset, count, mode==MODE_POSTPONED ? "postponed" : "suggests").setCallback(new WallGet.Callback(){
				@Override
				public void success(ArrayList<NewsEntry> news, int total, Object status, int postponedCount, int suggestedCount){
					currentReq=null;
					if(news.size()>10){
						onDataLoaded(news.subList(0, 10), refresh);
						for(int i=10; i<news.size(); i++){
							preloadedNews.add(news.get(i));
						}
					}else{
						if(preloading){
							for(int i=0; i<news.size(); i++){
								preloadedNews.add(news.get(i));
							}
							dataLoading=false;
						}else{
							onDataLoaded(news, refresh);
						}
					}
					offset+=count;
					preloading=false;
					if(preloadOnReady){
						preloadOnReady=false;
						preloading=true;
						loadData(false);
					}
				}
				@Override
				public void fail(int ecode, String emsg){
					dataLoading=false;
					if(refresh) list.refreshDone();
					onError(ecode, emsg);
					currentReq=null;
				}
			}).exec(this);
		}
	}

	/**
	 * When the id differs, clears entries, buffers and requests and picks the empty text for the
	 * list. -9000 clears without changing listID. Returns true when the view was cleared, so the
	 * caller knows it needs to load.
	 */
	public boolean setList(int id){
		boolean changed=false;
		if(id!=listID){
			if(id!=-9000)
				listID=id;
			bigProgress.setVisibility(View.VISIBLE);
			news.clear();
			preloadedNews.clear();
			items.clear();
			updateList();
			moreAvailable=false;
			footerView.getChildAt(0).setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			newNews.clear();
			if(newNewsReq!=null){
				newNewsReq.cancel();
				newNewsReq=null;
			}
			if(currentReq!=null){
				currentReq.cancel();
				currentReq=null;
				dataLoading=false;
				list.refreshDone();
			}
			updateNewPostsBtn();
			switch(listID){
				case 0:
					emptyView.setText(R.string.no_news_all);
					emptyView.setButtonText(R.string.find_friends);
					emptyView.setButtonVisible(true);
					break;
				case -2:
					emptyView.setText(R.string.no_news_friends);
					emptyView.setButtonText(R.string.find_friends);
					emptyView.setButtonVisible(true);
					break;
				case -3:
					emptyView.setText(R.string.no_news_groups);
					emptyView.setButtonText(R.string.empty_find_groups);
					emptyView.setButtonVisible(true);
					break;
				case -1:
					emptyView.setText(R.string.no_news_recommendations);
					emptyView.setButtonVisible(false);
					break;
				default:
					emptyView.setText(R.string.no_news_list);
					emptyView.setButtonVisible(false);
					break;
			}
			changed=true;
		}
		return changed;
	}

	public int getList(){
		return listID;
	}

	/**
	 * Uses NewsEntry.equals, unlike the id comparisons used elsewhere.
	 */
	private boolean containsEntry(NewsEntry e){
		for(NewsEntry en:news){
			if(en.equals(e))
				return true;
		}
		return false;
	}

	/**
	 * Central merge of a fetched page. A refresh started by refresh() while the user is scrolled
	 * down switches to prepending, so the visible rows stay put.
	 */
	protected void onDataLoaded(List<NewsEntry> news, boolean refresh){
		if(news==null) return;
		int firstVisible=list.getFirstVisiblePosition();
		int numAdded=0;

		if(refreshingOnStart && !prependNewEntries)
			prependNewEntries=firstVisible>0;
		if(!prependNewEntries){
			// Appending: a refresh replaces both lists, otherwise the page goes to the end.
			if(refresh){
				this.news.clear();
				items.clear();
			}
			for(NewsEntry e:news){
				this.news.add(e);
				items.addAll(buildItems(e));
			}
		}else{
			// Walks the page backwards, inserting unknown entries at 0. Example: page [A,B,C] over
			// [B,X] yields [A,C,B,X] with numAdded=2.
			for(int i=news.size()-1;i>=0;i--){
				if(containsEntry(news.get(i))) continue;
				this.news.add(0, news.get(i));
				items.addAll(0, buildItems(news.get(i)));
				numAdded++;
			}
		}
		list.setDraggingEnabled(true);
		int itemOffset=-1;
		// Keeps a row's top offset for the restore: child 2 when at the very top, child 0
		// otherwise; -1 if there are too few children.
		if(refreshingOnStart){
			if(firstVisible==0){
				if(list.getChildCount()>2)
					itemOffset=list.getChildAt(2).getTop();
			}else if(list.getChildCount()>0)
				itemOffset=list.getChildAt(0).getTop();
		}
		updateList();
		boolean animate=true;
		// Scrolls by numAdded so the rows the user saw stay on screen. The refresh-done animation
		// is skipped when the list moved.
		if(refresh && prependNewEntries){
			list.setSelectionFromTop(firstVisible+numAdded, itemOffset);
			if(prependNewEntries && (firstVisible!=0 || numAdded!=0))
				animate=false;
			else
				animate=true;
			prependNewEntries=false;
		}
		bigProgress.clearAnimation();
		emptyView.clearAnimation();
		bigProgress.setVisibility(View.GONE);
		// Cursor modes have more pages while the cursor is non-empty; offset modes while the page
		// just received (not the whole list) is non-empty.
		if(useFrom())
			moreAvailable=commentsFrom!=null && commentsFrom.length()>0;
		else
			moreAvailable=news.size()>0;
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		dataLoading=false;
		if(refresh) list.refreshDone(animate);
		// Stamps the time on refresh or on the first load only.
		if(refresh || lastUpdateTime==0)
			lastUpdateTime=(int)(System.currentTimeMillis()/1000);
		emptyView.setVisibility(this.news.size()>0 ? View.GONE : View.VISIBLE);
		prependNewEntries=false;
		refreshingOnStart=false;
		errorView.setVisibility(View.GONE);
	}

	/**
	 * The full error view replaces the spinner only when nothing is shown and the first load is
	 * still running; in every other case a toast appears.
	 */
	protected void onError(int code, String text){
		if(news.size()==0 && bigProgress.getVisibility()==View.VISIBLE){
			errorView.setErrorInfo(code, text);
			Global.showViewAnimated(bigProgress, false, 300);
			Global.showViewAnimated(errorView, true, 300);
			list.setDraggingEnabled(false);
		}else{
			Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
		}
	}

	protected void setEmptyLabel(int resID) {
		emptyView.setText(resID);
	}

	/**
	 * The padding is in pixels at the top; the sides and bottom are 7dp.
	 */
	protected void setEmptyPadding(int padding){
		emptyView.setPadding(Global.scale(7), padding, Global.scale(7), Global.scale(7));
	}

	/**
	 * Always switches to comments mode; the argument only picks which saved cursor and offset to
	 * restore. lastUpdateTime is reset so the next load counts as a first load.
	 */
	public void setCommentsMode(boolean comments){
		mode=MODE_COMMENTS;
		commentsFrom=getContext().getSharedPreferences("news", Context.MODE_PRIVATE).getString(comments ? "comments_from" : "feed_from", "0");
		offset=getContext().getSharedPreferences("news", Context.MODE_PRIVATE).getInt(comments ? "comments_offset" : "feed_offset", 0);
		lastUpdateTime=0;
		itemLayout=R.layout.news_item_feedback;
		emptyView.setText(R.string.no_news_comments);
		emptyView.setButtonVisible(false);
	}

	/**
	 * Posted through runOnUiThread so API-thread callbacks can call it; on the UI thread it runs
	 * at once. It also refreshes images and the empty view.
	 */
	public void updateList(){
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				imgLoader.updateImages();
				emptyView.clearAnimation();
				// A search with a query shows the nothing-found text instead of the explanation.
				if(mode==MODE_SEARCH && searchQuery!=null && searchQuery.length()>0)
					emptyView.setText(R.string.nothing_found);
				emptyView.setVisibility(news.size()>0 ? View.GONE : View.VISIBLE);
			}
		});
	}
	/**
	 * Posted to the view's queue; unlike updateList it leaves images and the empty view alone.
	 */
	public void notifyListChanged(){
		post(new Runnable(){
			@Override
			public void run() {
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}

	/**
	 * Labels and action keys are built in parallel lists, so a menu item's id or position indexes
	 * acts. Editing needs flag 128 within 24 hours of posting, or flag 4096. Deleting needs flag
	 * 64 or the user as owner or author.
	 */
	private void showItemOptions(View v, final NewsEntry e){
		ArrayList<String> items=new ArrayList<String>(), acts=new ArrayList<String>();
		if(canHideFromFeed() && e.ownerID!=Global.uid){
			items.add(getResources().getString(R.string.hide_from_newsfeed));
			acts.add("hide");
		}
		if(e.flag(32) && e.retweetOrigTime>0){
			items.add(getResources().getString(R.string.show_original_post));
			acts.add("orig");
		}
		if(e.flag(128) && (e.time+24*3600>System.currentTimeMillis()/1000 || e.flag(4096))){
			items.add(getResources().getString(R.string.edit));
			acts.add("edit");
		}
		if(e.flag(2048)){
			items.add(getResources().getString(R.string.publish_now));
			acts.add("publish");
		}
		if(e.type!=6 && e.type!=7){
			items.add(getResources().getString(R.string.copy_link));
			acts.add("link");
			if(e.flag(64) || e.ownerID==Global.uid || e.userID==Global.uid){
				items.add(getResources().getString(R.string.delete));
				acts.add("del");
			}
		}
		// Reporting is offered only for types 0-2 written by someone else and not carrying flag
		// 4096 or 2048.
		if(e.userID!=Global.uid && (e.type==0 || e.type==1 || e.type==2) && !e.flag(4096) && !e.flag(2048)){
			items.add(getResources().getString(R.string.report_content));
			acts.add("report");
		}
		if(mode==MODE_COMMENTS){
			items.add(getResources().getString(R.string.comments_unsubscribe));
			acts.add("unsubscribe");
		}
		// PopupMenu exists from API 11; older versions use a list dialog.
		if(Build.VERSION.SDK_INT>=11){
			PopupMenu pm=new PopupMenu(getContext(), v);
			for(int i=0;i<items.size();i++){
				pm.getMenu().add(0, i, 0, items.get(i));
			}
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item){
					performPostAction(acts.get(item.getItemId()), e);
					return true;
				}
			});
			pm.show();
		}else{
			new VKAlertDialog.Builder(getContext()).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					performPostAction(acts.get(which), e);
				}
			}).show();
		}
	}

	/**
	 * Each key is checked on its own; since keys are distinct, one branch runs.
	 */
	private void performPostAction(String act, final NewsEntry e){
		if("hide".equals(act)){
			hideSource(e);
		}
		// Builds a link from the type prefix plus owner_post; e.g. type 0, owner 5, post 7 ends in
		// "wall5_7". Other types get no prefix.
		if("link".equals(act)){
			String ln="http://vk.com/";
			if(e.type==0)
				ln+="wall";
			else if(e.type==2)
				ln+="video";
			else if(e.type==1)
				ln+="photo";
			else if(e.type==4)
				ln+="topic";
			ln+=e.ownerID+"_"+e.postID;
			ClipboardManager cm=(ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(ln);
			Toast.makeText(getContext(), R.string.link_copied, Toast.LENGTH_SHORT).show();
		}
		// The original's path prefix comes from retweetType: 1 photo, 2 video, otherwise wall.
		if("orig".equals(act)){
			String type="wall";
			if(e.retweetType==1) type="photo";
			if(e.retweetType==2) type="video";
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/"+type+e.retweetUID+"_"+e.retweetOrigId)));
		}
		// A repost (flag 32) only edits its comment in place; other posts open the editor. Flag
		// 2048 with a negative list id adds the public extra.
		if("edit".equals(act)){
			if(e.flag(32)){
				editRepostComment(e, Html.fromHtml(e.retweetText).toString());
				return;
			}
			Intent intent=new Intent(getContext(), NewPostActivity.class);
			intent.putExtra("edit", e);
			if(e.flag(2048) && listID<0) intent.putExtra("public", true);
			getContext().startActivity(intent);
		}
		if("del".equals(act)){
			new VKAlertDialog.Builder(getContext())
				.setTitle(R.string.confirm)
				.setMessage(R.string.delete_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						deletePost(e);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
		}
		if("report".equals(act)){
			Intent intent=new Intent(getContext(), ReportContentActivity.class);
			intent.putExtra("itemID", e.postID);
			intent.putExtra("ownerID", e.ownerID);
			String type="post";
			if(e.type==1) type="photo";
			if(e.type==2) type="video";
			intent.putExtra("type", type);
			getContext().startActivity(intent);
		}
		if("publish".equals(act)){
			Posts.publishPostponed(e, (android.app.Activity)getContext(), null);
		}
		// On success the entry and its rows leave the list.
		if("unsubscribe".equals(act)){
			new NewsfeedUnsubscribe(e.ownerID, e.postID, e.type)
				.setCallback(new NewsfeedUnsubscribe.Callback(){
					@Override
					public void success(){
						remove(e.ownerID, e.postID);
					}
					@Override
					public void fail(int ecode, String emsg){
						Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				})
				.wrapProgress(getContext())
				.exec(this);
		}
	}

	/**
	 * The caret starts at the end of the text; Save hands the text to saveRepostComment.
	 */
	private void editRepostComment(final NewsEntry e, String text){
		final EditText edit=new EditText(getContext());
		edit.setText(text);
		edit.setLines(4);
		edit.setGravity(Gravity.TOP);
		edit.setSelection(edit.getText().length());
		new VKAlertDialog.Builder(getContext())
			.setTitle(R.string.add_comment_hint)
			.setView(edit)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					saveRepostComment(e, edit.getText().toString());
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * On success the wall and newsfeed caches are updated when the post is the user's own or
	 * self-authored, and POST_REPLACED is broadcast with the entry under the app's permission. On
	 * failure the dialog reopens with the typed text.
	 */
	private void saveRepostComment(final NewsEntry e, final String newComment){
		new WallEdit(e.postID, e.ownerID, newComment)
			.setCallback(new WallEdit.Callback(){
				@Override
				public void success(){
					Toast.makeText(getContext(), R.string.post_edit_saved, Toast.LENGTH_SHORT).show();
					e.retweetText=Global.replaceMentions(newComment);
					if(e.ownerID==Global.uid){
						UserWallCache.remove(e.postID, getContext());
						UserWallCache.add(e, getContext());
					}
					if(e.ownerID==e.userID){
						NewsfeedCache.remove(e.ownerID, e.postID, getContext());
						NewsfeedCache.add(e, getContext());
					}
					Intent intent=new Intent("com.syvitix.androidgvnu.POST_REPLACED");
					intent.putExtra("entry", e);
					getContext().sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
					updateList();
				}
				@Override
				public void fail(int ecode, String emsg){
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					editRepostComment(e, newComment);
				}
			})
			.wrapProgress(getContext())
			.exec((android.app.Activity)getContext());
	}

	/**
	 * After the ban, entries are matched on userID but rows on postOwnerID. The toast names a user
	 * for positive ids and a group for negative ones.
	 */
	private void hideSource(final NewsEntry de){
		new NewsfeedAddBan(de.ownerID)
			.setCallback(new NewsfeedAddBan.Callback(){
				@Override
				public void success(){
					ArrayList<NewsEntry> toRemove=new ArrayList<NewsEntry>();
					for(NewsEntry e:news){
						if(e.userID==de.ownerID)
							toRemove.add(e);
					}
					for(NewsEntry e:toRemove){
						news.remove(e);
					}
					Iterator<PostDisplayItem> itr=items.iterator();
					while(itr.hasNext()){
						PostDisplayItem item=itr.next();
						if(item.postOwnerID==de.ownerID)
							itr.remove();
					}
					Toast.makeText(getContext(), de.ownerID>0 ? R.string.news_banned_user : R.string.news_banned_group, Toast.LENGTH_LONG).show();
					updateList();
				}
				@Override
				public void fail(int ecode, String emsg){
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			})
			.wrapProgress(getContext())
			.exec(this);
	}
	/**
	 * On success the entry leaves news and the caches, and POST_DELETED carries the ids and entry
	 * to receivers holding the app's permission.
	 */
	private void deletePost(final NewsEntry e){
		try{
			new WallDelete(e.ownerID, e.postID, e.type)
				.setCallback(new WallDelete.Callback(){
					@Override
					public void success(){
						news.remove(e);
						NewsfeedCache.remove(e.ownerID, e.postID, getContext());
						if(e.ownerID==Global.uid)
							UserWallCache.remove(e.postID, getContext());
						Intent intent=new Intent("com.syvitix.androidgvnu.POST_DELETED");
						intent.putExtra("owner_id", e.ownerID);
						intent.putExtra("post_id", e.postID);
						intent.putExtra("post", e);
						getContext().sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
						updateList();
					}
					@Override
					public void fail(int ecode, String emsg){
						Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				})
				.wrapProgress(getContext())
				.exec(this);
		}catch(Exception x){}
	}

	/**
	 * Hiding sources is offered only in the default mode on the all, friends (-2) and groups (-3)
	 * lists.
	 */
	protected boolean canHideFromFeed(){
		return mode==MODE_DEFAULT && (listID==0 || listID==-2 || listID==-3);
	}

	/**
	 * True for modes that page by cursor; postponed, suggested and favorites page by offset.
	 */
	protected boolean useFrom(){
		return mode==MODE_DEFAULT || mode==MODE_PHOTOS || mode==MODE_SEARCH || mode==MODE_COMMENTS;
	}

	/**
	 * Like notifyListChanged, but drops cached row views and reloads images.
	 */
	public void invalidateList(){
		post(new Runnable(){
			@Override
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
				imgLoader.updateImages();
			}
		});
	}

	/**
	 * One list row per PostDisplayItem; getType must stay in 0-19 because of getViewTypeCount.
	 */
	protected class NewsAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return items.size();
		}

		@Override
		public Object getItem(int pos){
			return pos;
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		/**
		 * Rows of types 6, 7 and 9 are not clickable, so they take no clicks or pressed highlight.
		 */
		@Override
		public boolean isEnabled(int position){
			return items.get(position).clickable;
		}

		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}

		@Override
		public int getViewTypeCount(){
			return 20;
		}

		@Override
		public int getItemViewType(int pos){
			return items.get(pos).getType();
		}

		@Override
		public View getView(int position, View cview, ViewGroup group){
			// Images the loader already holds are set at once; other slots get null until
			// imageLoaded fills them.
			PostDisplayItem item=items.get(position);
			View view=item.getView(getContext(), cview);
			for(int i=0;i<item.getImageCount();i++){
				String url=item.getImageURL(i);
				if(imgLoader.isAlreadyLoaded(url)){
					item.setImage(i, view, imgLoader.get(url), true);
				}else{
					item.setImage(i, view, null, false);
				}
			}
			int bg=0;
			switch(item.bgType){
				// bgType 0, 1 and 2 pick middle, top and bottom backgrounds; other values keep the
				// row's own background.
				case 0:
					bg=R.drawable.bg_post_comments_mid_nosep;
					break;
				case 1:
					bg=R.drawable.bg_post_comments_top;
					break;
				case 2:
					bg=R.drawable.bg_post_comments_btm_nosep;
					break;
			}
			if(bg!=0) view.setBackgroundResource(bg);
			view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return view;
		}
	}

	/**
	 * Exposes the rows' image URLs to the loader and puts loaded bitmaps into rows that are still
	 * on screen.
	 */
	protected class NewsPhotosAdapter extends ListImageLoaderAdapter{
		int offset;
		public NewsPhotosAdapter(int offset){
			this.offset=offset;
		}

		@Override
		public int getItemCount(){
			return items.size();
		}

		@Override
		public int getImageCountForItem(int item){
			return items.get(item).getImageCount();
		}

		@Override
		public String getImageURL(int item, int image){
			return items.get(item).getImageURL(image);
		}

		/**
		 * Adds the header count to turn the row index into a list position; rows off screen are
		 * skipped. The bitmap is set on the UI thread, and failures are logged.
		 */
		@Override
		public void imageLoaded(final int listItem, final int image, final Bitmap bitmap){
			final int item=listItem+list.getHeaderViewsCount();
			if(item>=list.getFirstVisiblePosition() && item<=list.getLastVisiblePosition()){
				final View view=list.getChildAt(item-list.getFirstVisiblePosition());
				post(new Runnable(){
					public void run(){
						if(view!=null){
							try{
								items.get(listItem-getPostsOffset()).setImage(image, view, bitmap, false);
							}catch(Exception x){ Log.w("vk", x);}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Number of adapter rows before the first post row; subclasses override it when they add rows
	 * of their own.
	 */
	protected int getPostsOffset(){
		return 0;
	}
	
	/**
	 * Pull-to-refresh drops waiting newer posts and hides their button before reloading.
	 */
	@Override
	public void onRefresh(){
		newNews.clear();
		updateNewPostsBtn();
		loadData(true);
	}
	
	/**
	 * Label for the refresh header: the relative time of the last update, or not-updated when
	 * lastUpdateTime is 0.
	 */
	@Override
	public String getLastUpdatedTime(){
		return lastUpdateTime>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources()) : getResources().getString(R.string.not_updated);
	}
	
	/**
	 * Source tag given to thumbnail blocks and audio attachments.
	 */
	protected String getReferer(){
		return "news";
	}

	/**
	 * Sets the flags that onDataLoaded reads, then starts the list's refresh, which calls
	 * onRefresh.
	 */
	public void refresh(boolean prepend){
		prependNewEntries=prepend;
		refreshingOnStart=true;
		list.refresh();
	}
	/**
	 * Image loading stops while paused and restarts on resume.
	 */
	public void onPause(){
		imgLoader.deactivate();
	}
	public void onResume(){
		imgLoader.activate();
	}

	/**
	 * Groups attachments into rows: thumbnails in one block, one row per audio, documents with an
	 * image and geo with id<=0 in one container, each other attachment alone, then signature and
	 * repost last. Nulls are skipped; only the last signature or repost counts.
	 */
	protected List<PostDisplayItem> buildAttachItems(List<Attachment> attachments, int postID, int ownerID, NewsEntry e) {
		ArrayList<PostDisplayItem> result = new ArrayList<PostDisplayItem>();
		ArrayList<ThumbAttachment> tAtts = new ArrayList<ThumbAttachment>();
		ArrayList<AudioAttachment> audios = new ArrayList<AudioAttachment>();
		ArrayList<Attachment> other = new ArrayList<Attachment>(), common=new ArrayList<Attachment>();
		SignatureLinkAttachment sig=null;
		RepostAttachment repost=null;
		for(Attachment att:attachments){
			if(att==null) continue;
			if(att instanceof ThumbAttachment) tAtts.add((ThumbAttachment)att);
			else if(att instanceof AudioAttachment) audios.add((AudioAttachment)att);
			else if(att instanceof SignatureLinkAttachment) sig=(SignatureLinkAttachment)att;
			else if(att instanceof RepostAttachment) repost=(RepostAttachment)att;
			else if((att instanceof DocumentAttachment && ((ImageAttachment)att).getImageURL()!=null) || (att instanceof GeoAttachment && ((GeoAttachment)att).id<=0))
				other.add(att);
			else common.add(att);
		}
		if(tAtts.size()>0){
			result.add(new ThumbsBlockPostDisplayItem(e, tAtts, false, getReferer()));
		}
		if(audios.size()>0){
			// All of a post's audios share one playlist array, and each knows its index; e.g.
			// three tracks get positions 0, 1 and 2.
			AudioFile[] pl=new AudioFile[audios.size()];
			for(int i=0;i<audios.size();i++){
				pl[i]=new AudioFile(audios.get(i));
			}
			int i=0;
			for(AudioAttachment aa : audios){
				aa.playlist=pl;
				aa.playlistPos=i;
				aa.referer=getReferer();
				result.add(new AudioPostDisplayItem(postID, ownerID, aa));
				i++;
			}
		}
		if(other.size()>0){
			result.add(new AttachContainerPostDisplayItem(postID, ownerID, other));
		}
		if(common.size()>0){
			for(Attachment aa:common){
				result.add(new CommonAttachmentPostDisplayItem(postID, ownerID, aa));
			}
		}
		if(sig!=null)
			result.add(new SignaturePostDisplayItem(postID, ownerID, sig));
		if(repost!=null)
			result.add(new RepostPostDisplayItem(postID, ownerID, repost.name, repost.photo, repost.ownerID, repost.time, repost.postID, repost.type, null));

		return result;
	}


	/**
	 * Rows come in a fixed order: header; repost comment, attachments and original (flag 32);
	 * deleted-page notice (flag 32768); text; attachments; footer; admin buttons; last comment.
	 * The header is always added, so result is never empty.
	 */
	protected List<PostDisplayItem> buildItems(final NewsEntry e){
		ArrayList<PostDisplayItem> result=new ArrayList<PostDisplayItem>();
		HeaderPostDisplayItem hdr=new HeaderPostDisplayItem(e, mode==MODE_PHOTOS);
		hdr.menuClickListener=new OnClickListener(){
			public void onClick(View v){
				showItemOptions(v, e);
			}
		};
		// && binds tighter than ||, so the menu shows for ordinary types, or for any type when
		// hiding is allowed and the post is not the user's.
		hdr.showMenu=e.type!=6 && e.type!=7 && e.type!=9 || (canHideFromFeed() && e.ownerID!=Global.uid);
		result.add(hdr);
		if(e.flag(32)){
			if(e.retweetText!=null && e.retweetText.length()>0)
				result.add(new TextPostDisplayItem(e.postID, e.ownerID, e.displayableRetweetText, false));
			if(e.repostAttachments.size()>0) result.addAll(buildAttachItems(e.repostAttachments, e.postID, e.ownerID, e));
			result.add(new RepostPostDisplayItem(e.postID, e.ownerID, e.retweetUserName, e.retweetUserPhoto, e.retweetUID, e.retweetOrigTime, e.retweetOrigId, e.retweetType, e));
		}
		if(e.flag(32768)){
			// The wording depends on whether the entry has text; female picks the feminine form.
			if(e.text.length()>0)
				result.add(new TextPostDisplayItem(e.postID, e.ownerID, getResources().getString(e.female ? R.string.page_deleted_f : R.string.page_deleted_m), true));
			else
				result.add(new TextPostDisplayItem(e.postID, e.ownerID, getResources().getString(e.female ? R.string.page_deleted_silent_f : R.string.page_deleted_silent_m), true));
		}
		if(e.text.length()>0)
			result.add(new TextPostDisplayItem(e.postID, e.ownerID, e.displayablePreviewText, e.flag(16)));

		result.addAll(buildAttachItems(e.attachments, e.postID, e.ownerID, e));
		// Types 6, 7 and 9 and flag 4096 or 2048 get no footer; comment threads of type 4 pass
		// false as the last argument.
		if(e.type!=6 && e.type!=7 && e.type!=9 && !e.flag(4096) && !e.flag(2048))
			result.add(new FooterPostDisplayItem(e, mode==MODE_COMMENTS, mode!=MODE_COMMENTS || e.type!=4));

		// Flag 4096 posts get action buttons when the user's admin level in the group (the negated
		// owner id) is at least 2.
		if(e.flag(4096) && Groups.getAdminLevel(-e.ownerID)>=2)
			result.add(new ButtonsPostDisplayItem(e));

		if(e.lastComment!=null){
			result.add(new CommentPostDisplayItem(e.postID, e.ownerID, e.lastComment, e.lastCommentUserName, e.lastCommentUserPhoto, e.numComments, e.lastCommentTime));
		}
		// 1 marks the first item of a post, 2 the last one
		result.get(0).bgType=1;
		// A post with one row gets 2, since the second assignment wins.
		result.get(result.size()-1).bgType=2;
		if(e.type==6 || e.type==7 || e.type==9)
			for(PostDisplayItem i:result)
				i.clickable=false;
		return result;
	}

	/**
	 * Scroll offsets from the refresh header are not used here.
	 */
	@Override
	public void onScrolled(float offset){}
}
