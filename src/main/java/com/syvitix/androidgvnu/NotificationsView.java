/*
 * Shows the user's notifications as a pull-to-refresh list backed by two static vectors:
 * `notifications` holds the rows on screen, and `preloaded` holds the next page, fetched ahead of
 * time. loadData sends a NotificationsGet request using the offset/from cursors kept in static
 * fields. A 40-item page is split into 20 shown rows and 20 buffered ones. When the user reaches
 * the end, onScrolledToLastItem moves the buffer into view and starts the next 20-item preload.
 * NotificationsAdapter builds a different row layout for each feedbackType, and
 * NotificationsImagesAdapter numbers each row's images the same way so ListImageLoaderWrapper can
 * fetch them and place the bitmaps. Taps open profile, post or board-topic screens through
 * Navigate, and the host must call onPause/onResume to stop and restart image loading.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.NotificationEntry;
import com.syvitix.androidgvnu.api.NotificationsGet;
import com.syvitix.androidgvnu.api.WallLike;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.OverlayTextView;
import com.syvitix.androidgvnu.ui.PhotoStripView;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class NotificationsView extends FrameLayout implements ListImageLoaderWrapper.Listener, RefreshableListView.OnRefreshListener{
	/**
	 * Id given to the reply/like badge ImageView that getView adds to a row once and later finds
	 * by id to show or hide.
	 */
	private static final int ID_REPLY_OVERLAY_ICON=500;
    /**
     * Static, so every instance shares the same lists and they outlive a single view.
     * `notifications` is what the adapter shows; `preloaded` is fetched data waiting to be
     * appended when the user scrolls to the end.
     */
    public static Vector<NotificationEntry> notifications=new Vector<NotificationEntry>(), preloaded=new Vector<NotificationEntry>();
    private RefreshableListView list;
    private NotificationsAdapter adapter;
    private ProgressBar progress;
    private EmptyView noNewsView;
    private FrameLayout footerView;
    private ListImageLoaderWrapper imgWrapper;
    private ErrorView error;
    /**
     * Indexed [action][speaker][parent type]. The first index comes from e.action (like, repost,
     * follow, accepted). The second is 0 for one male user, 1 for one female user and 2 for
     * several users. The third maps parentType 1..4 to 0..3.
     */
    private String[][][] langInfo;
    private OnClickListener profileClickListener, entryClickListener;
    private PhotoStripView.OnPhotoClickListener photoStripClickListener;

    /**
     * offset and from are the paging cursors sent to NotificationsGet. A refresh resets them to 0
     * and "0", and each successful response replaces them. lastUpdateTime is in Unix seconds, with
     * 0 meaning never updated.
     */
    private static int offset, lastUpdateTime=0;
    private static String from;
    /**
     * dataLoading blocks a second request while one is in flight. preloading means the current
     * request fills `preloaded` with 20 items. preloadOnReady asks for another preload once the
     * current request finishes. moreAvailable comes from the last response and gates paging.
     */
    private boolean dataLoading, moreAvailable, preloading, preloadOnReady;
    /**
     * A refresh action deferred while a load was running; it only runs after a load that was
     * served from cache.
     */
    private Runnable afterLoad;
    /**
     * Kept so onDetachedFromWindow can cancel the request in flight.
     */
    private APIRequest currentReq;
    
    public NotificationsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NotificationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationsView(Context context) {
        super(context);
        init();
    }

    private void init(){
    	// Row order must match the idx1 values chosen in getView (0 like, 1 repost, 2 follow, 3
    	// accepted), and column order must match idx2 (male, female, several).
    	langInfo=new String[][][]{
    			{
    				getResources().getStringArray(R.array.ntf_like_m),
    				getResources().getStringArray(R.array.ntf_like_f),
    				getResources().getStringArray(R.array.ntf_like_x)
    			},
    			{
    				getResources().getStringArray(R.array.ntf_rt_m),
    				getResources().getStringArray(R.array.ntf_rt_f),
    				getResources().getStringArray(R.array.ntf_rt_x)
    			},
    			{
    				getResources().getStringArray(R.array.ntf_follow_m),
    				getResources().getStringArray(R.array.ntf_follow_f),
    				getResources().getStringArray(R.array.ntf_follow_x)
    			},
    			{
    				getResources().getStringArray(R.array.ntf_accepted_m),
    				getResources().getStringArray(R.array.ntf_accepted_f),
    				getResources().getStringArray(R.array.ntf_accepted_x)
    			}
    	};
    	setBackgroundColor(getResources().getColor(R.color.cards_bg));
    	// Footer holding a small spinner that stays hidden until a response reports more items;
    	// the success callback toggles its child 0.
    	footerView=new FrameLayout(getContext());
    	ProgressBar pb=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		pb.setVisibility(View.GONE);
		
		list=new RefreshableListView(getContext());
		// The footer is added before setAdapter because older ListView versions reject footers
		// added once an adapter is set.
		list.addFooterView(footerView);
		if(list.getAdapter()==null)
			list.setAdapter(adapter = new NotificationsAdapter());
		list.setDivider(null);
        // Before Honeycomb the list draws a cache colour while scrolling, so the hint and
        // background are cleared to keep the card background visible.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
            list.setCacheColorHint(0);
            list.setBackgroundColor(0);
        }
        list.setTopColor(getResources().getColor(R.color.cards_bg));
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnRefreshListener(this);
        addView(list);
        
        // Connects the image-index adapter to the list; this view receives the wrapper's listener
        // callbacks.
        imgWrapper=new ListImageLoaderWrapper(new NotificationsImagesAdapter(), list, this);
        
        progress=new ProgressBar(getContext());
        LayoutParams lp1=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.gravity=Gravity.CENTER;
        progress.setLayoutParams(lp1);
        // The centre spinner shows only when both shared lists are empty, so a view created after
        // an earlier one already loaded data starts without it.
        progress.setVisibility(getCount()==0 ? View.VISIBLE : View.GONE);
        addView(progress);

		noNewsView=EmptyView.create(getContext());
		noNewsView.setText(R.string.no_replies);
		noNewsView.setVisibility(View.GONE);
		addView(noNewsView);

		// Avatars carry the user id as an Integer tag, set in getView; any other tag, or none, is
		// ignored.
		profileClickListener=new OnClickListener(){
			@Override
			public void onClick(View v) {
				Object tag=v.getTag();
				if(tag!=null && tag instanceof Integer){
					Bundle args=new Bundle();
					args.putInt("id", (Integer)tag);
					Navigate.to("ProfileFragment", args, (Activity) getContext());
				}
			}
		};
		entryClickListener=new OnClickListener(){
			@Override
			public void onClick(View v) {
				Object tag=v.getTag();
				if(tag!=null && tag instanceof Integer){
					NewsEntry e=notifications.get((Integer)tag).parent;
					if(e.type==5 && notifications.get((Integer)tag).ppost!=null)
						e=notifications.get((Integer)tag).ppost;
					Log.i("vk", "Entry = "+e);
					if(e!=null){
						if(e.type==4){
							Bundle args=new Bundle();
							args.putCharSequence("title", e.text);
							args.putInt("gid", -e.ownerID);
							args.putInt("tid", e.postID);
							args.putInt("offset", e.numComments-e.numComments%20);
							Navigate.to("BoardTopicViewFragment", args, (Activity)getContext());
						}else{
							Bundle args=new Bundle();
							args.putParcelable("entry", e);
							Navigate.to("PostViewFragment", args, (Activity)getContext());
						}
					}
				}
			}
		};
		// The strip's tag is the entry's users after the first, so strip slot i opens user i+1 of
		// the notification.
		photoStripClickListener=new PhotoStripView.OnPhotoClickListener(){
			@Override
			public void onPhotoClick(PhotoStripView view, int index) {
				List<UserProfile> list=(List<UserProfile>) view.getTag();
				Bundle args=new Bundle();
				args.putInt("id", list.get(index).uid);
				Navigate.to("ProfileFragment", args, (Activity) getContext());
			}
		};
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> aview, View view, int rawPos,
					long id) {
				// List positions include header views, so they are subtracted. A position at or
				// past notifications.size() is the footer and is ignored.
				int pos=rawPos-list.getHeaderViewsCount();
				if(pos>=0 && pos<notifications.size()){
					NotificationEntry entry=notifications.get(pos);
					// feedbackType 6 is a collapsed group whose extra holds hidden entries, and
					// clicking expands it in place. Example: a group at position 3 holding 5
					// entries is removed, and the entries take positions 3..7, shifting later rows
					// by 4.
					if(entry.feedbackType==6){
						ArrayList<NotificationEntry> list=(ArrayList<NotificationEntry>) entry.extra;
						notifications.remove(entry);
						notifications.addAll(pos, list);
						updateList();
					}else{
						NewsEntry e;
						// The post to open is ppost when present, except for parentType 1, where
						// the parent itself is used.
						if(entry.parentType!=1 && entry.ppost!=null)
							e=entry.ppost;
						else
							e=entry.parent;
						
						// With no post to open (e.g. a follow), the first listed user's profile
						// opens instead.
						if(e==null){
							Bundle args=new Bundle();
							args.putInt("id", entry.users.get(0).uid);
							Navigate.to("ProfileFragment", args, (Activity)getContext());
						}else{
							// Type 4 is a board topic. The offset rounds the comment count down to
							// a multiple of 20, e.g. 47 becomes 40, so the topic opens on its last
							// page.
							if(e.type==4){
								Bundle args=new Bundle();
								args.putCharSequence("title", e.text);
								args.putInt("gid", -e.ownerID);
								args.putInt("tid", e.postID);
								args.putInt("offset", e.numComments-e.numComments%20);
								Navigate.to("BoardTopicViewFragment", args, (Activity)getContext());
							}else{
								Bundle args=new Bundle();
								args.putParcelable("entry", e);
								// Both puts use the key "comment", so for a comment notification
								// (feedbackType 3) the commentID written second replaces the
								// parent's postID.
								if(entry.parentType==4)
									args.putInt("comment", entry.parent.postID);
								if(entry.feedbackType==3)
									args.putInt("comment", entry.commentID);
								Navigate.to("PostViewFragment", args, (Activity) getContext());
							}
						}
					}
				}
			}
		});
		error=(ErrorView) inflate(getContext(), R.layout.error, null);
		error.setVisibility(View.GONE);
		// Retry hides the error, brings back the centre spinner and reloads from the start with
		// refresh=true.
		error.setOnRetryListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData(true);
			}
		});
		addView(error);
		// Pull-to-refresh stays disabled until the first successful response turns dragging on.
		list.setDraggingEnabled(false);
		// Restores the time of the last successful refresh, or 0 if there has been none, for the
		// refresh header text.
		lastUpdateTime=getContext().getSharedPreferences((String)null, Context.MODE_PRIVATE).getInt("notifications_updated", 0);
    }

    /**
     * Clears the shared lists, so the next load starts empty and may be served from cache.
     */
    public static void reset(){
        notifications.clear();
        preloaded.clear();
    }
    
    /**
     * Counts shown plus buffered items, unlike the adapter's count, which covers only shown rows.
     */
    public int getCount(){
    	return notifications.size()+preloaded.size();
    }

    private void like(int pos){
		final NotificationEntry e=notifications.get(pos);
		new WallLike(!e.isLiked, e.parent.ownerID, e.feedbackType==3 ? e.commentID : e.parent.postID, false, e.feedbackType==3 ? 5 : e.parent.type, e.ppost!=null ? e.ppost.type : 0, "")
		.setCallback(new WallLike.Callback(){
			@Override
			public void success(int likes, int retweets, int postID) {
                e.numLikes=likes;
                e.isLiked=!e.isLiked;
                updateList();
			}

			@Override
			public void fail(int ecode, String emsg) {
                
			}
		}).exec(NotificationsView.this);
	}
	
	/**
	 * Cancels the request in flight and clears the loading flags so a later loadData is not
	 * blocked by a callback that will not come.
	 */
	@Override
	public void onDetachedFromWindow() {
		if(currentReq!=null)
			currentReq.cancel();
		currentReq=null;
		dataLoading=false;
		preloading=false;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Stops the image wrapper while the host is paused.
	 */
	public void onPause(){
		imgWrapper.deactivate();
	}
	
	/**
	 * Restarts image loading and refreshes the rows so images cached in the meantime appear.
	 */
	public void onResume(){
		imgWrapper.activate();
		updateList();
	}

	/**
	 * Triggers the list's own pull-to-refresh, which leads to onRefresh and loadData(true). While
	 * a load runs, the action is parked in afterLoad; otherwise it runs after 300 ms.
	 */
	public void refresh(){
        Runnable r=new Runnable(){
            @Override
            public void run(){
                list.refresh();
            }
        };
    	if(dataLoading)
    		afterLoad=r;
    	else
    		postDelayed(r, 300);
    }
	
	/**
	 * Returns true only when a request was started and the list is empty, nothing is counted as
	 * unread and no pull-to-refresh is running, i.e. the cache-read case. Returns false when a
	 * load is already in flight.
	 */
	public boolean loadData(final boolean refresh){
		boolean result=false;
		if(!dataLoading){
			dataLoading=true;
			if(refresh){
				offset=0;
				from="0";
			}
			// Cached data is used only for the first fill: nothing shown yet, no unread
			// notifications counted by LongPollService, and no pull-to-refresh in progress.
			boolean fromCache=notifications.size()==0 && LongPollService.numNotifications==0 && !list.isRefreshing();
            final boolean wasFromCache=fromCache;
			// A preload asks for 20 items and a normal load for 40; the success path splits a
			// 40-item page into 20 shown and 20 buffered.
			currentReq=new NotificationsGet(offset, from, preloading ? 20 : 40, fromCache)
			.setCallback(new NotificationsGet.Callback(){
                @Override
                public void success(List<NotificationEntry> n, int count, int newOffset, String newFrom){
                	list.setDraggingEnabled(true);
                    // A network load of the first page counts as reading the newest notifications,
                    // so the unread counter is zeroed and a broadcast, limited to holders of the
                    // app's permission, announces the change.
                    if(!wasFromCache && offset==0){
                        LongPollService.numNotifications=0;
                        VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.COUNTERS_UPDATED"), "com.syvitix.androidgvnu.permission.ACCESS_DATA");
                    }
                    // The old offset is kept to check whether the server advanced the cursor.
                    int oldOffset=offset;
                    offset=newOffset;
                    from=newFrom;
                    // A refresh replaces both lists, and the current time in seconds is stored in
                    // memory and in preferences under notifications_updated.
                    if(refresh){
                        notifications.clear();
                        preloaded.clear();
                        lastUpdateTime=(int) (System.currentTimeMillis()/1000);
                        getContext().getSharedPreferences((String)null, Context.MODE_PRIVATE).edit().putInt("notifications_updated", lastUpdateTime).commit();
                    }
                    if(preloading)
                        preloaded.addAll(n);
                    else{
	                    // Example: 40 items give rows 0..19 shown now and 20..39 in `preloaded`,
	                    // ready for the next scroll to the end.
	                    if(n.size()>20){
	                    	notifications.addAll(n.subList(0, 20));
	                    	preloaded.addAll(n.subList(20, n.size()));
	                    }else
	                    	notifications.addAll(n);
                    }
                    preloading=false;
                    final boolean preloadNext=preloadOnReady;
                    // If the end was reached while a preload was in flight, onScrolledToLastItem
                    // cleared preloading, so this response was shown directly above. A follow-up
                    // preload is flagged here and started below.
                    if(preloadOnReady){
                    	preloading=true;
                    	preloadOnReady=false;
                    }
                    updateList();
                    if(refresh)
                        list.refreshDone();
                    // Paging continues only if fewer rows are shown than the total, the page was
                    // non-empty and the cursor moved. Example: count 100, 40 shown, offset 0→40
                    // gives true; an empty page or an unchanged offset stops paging.
                    moreAvailable=notifications.size()<count && n.size()>0 && newOffset>oldOffset;
                    progress.setVisibility(View.GONE);
                    footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
                    dataLoading=false;
                    // The empty message follows the server's total count, not the local lists.
                    noNewsView.setVisibility(count==0 ? View.VISIBLE : View.GONE);
                    currentReq=null;
                    // The follow-up preload starts only after dataLoading is cleared, since
                    // loadData ignores calls while it is set.
                    if(preloadNext)
                    	loadData(false);
                    // A deferred refresh runs only after a cache load, so cached rows appear first
                    // and then a network refresh replaces them; otherwise the action is dropped.
                    if(afterLoad!=null && wasFromCache)
                    	afterLoad.run();
                    afterLoad=null;
                }
                @Override
                public void fail(int ecode, String emsg){
    				dataLoading=false;
    				if(refresh)
    					list.refreshDone();
                    // With nothing on screen the error view replaces the spinner; otherwise a
                    // toast keeps the existing rows visible.
                    if(notifications.size()==0){
                        error.setErrorInfo(ecode, emsg);
                        Global.showViewAnimated(error, true, 300);
                        Global.showViewAnimated(progress, false, 300);
                    }else
                        Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
                    currentReq=null;
                }
            }).exec(this);
            if(notifications.size()==0 && LongPollService.numNotifications==0 && !list.isRefreshing())
            	result=true;
		}
		return result;
	}
	
	public void updateList(){
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run(){
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
			}
		});
	}
	
	@Override
	public void onScrolled(float offset) {
		// The offset is the list's pull distance. Past Global.scale(10), the empty text and
		// spinner fade out once; tag 0 on noNewsView marks the faded state so repeated scroll
		// events do not restart the animation. Going back below the threshold fades them in and
		// clears the tag.
		if(offset>Global.scale(10)){
			if(noNewsView.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1, 0);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noNewsView.getVisibility()==View.VISIBLE)
					noNewsView.startAnimation(aa);
				if(progress.getVisibility()==View.VISIBLE)
					progress.startAnimation(aa);
				noNewsView.setTag(0);
			}
		}else if(Integer.valueOf(0).equals(noNewsView.getTag())){
			AlphaAnimation aa=new AlphaAnimation(0, 1);
			aa.setFillAfter(true);
			aa.setDuration(200);
			if(noNewsView.getVisibility()==View.VISIBLE)
				noNewsView.startAnimation(aa);
			if(progress.getVisibility()==View.VISIBLE)
				progress.startAnimation(aa);
			noNewsView.setTag(null);
		}
	}

	@Override
	public void onScrolledToLastItem() {
		// Proceeds only when no load runs or the running one is a preload, and there is something
		// left to show.
		if((!dataLoading || preloading) && (moreAvailable || preloaded.size()>0)){
			// A preload is in flight: its result will be shown on arrival instead of buffered, and
			// another preload follows.
			if(preloading){
				preloading=false;
				preloadOnReady=true;
			}else if(preloaded.size()>0){
				notifications.addAll(preloaded);
				updateList();
				preloaded.clear();
				preloading=true;
				loadData(false);
			}else
				loadData(false);
		}
	}

	@Override
	public void onScrollStarted() {
		
	}

	@Override
	public void onScrollStopped() {
		
	}

	@Override
	public void onRefresh() {
		loadData(true);
	}

	@Override
	public String getLastUpdatedTime() {
		// The relative time comes from lastUpdateTime in seconds; 0 shows the "not updated" text.
		return lastUpdateTime>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources()) : getResources().getString(R.string.not_updated);
	}
	
	/**
	 * Every row's images use one numbering shared by getImageCountForItem, getImageURL and
	 * imageLoaded. Type 3: 0 is the comment author, 1 is the post photo. Types 1/4: 0..k-1 are
	 * users with k = min(users, 6), and k is the post photo. Type 2: 0 is the author, 1 is the
	 * retweet author when flag 32 is set, then repost images, then the post's own images.
	 */
	private class NotificationsImagesAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount() {
			return notifications.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			// Type 5 rows are dividers with no images.
			NotificationEntry e=notifications.get(item);
			if(e.feedbackType==5)
				return 0;
			// Example: flag 32 set, 1 repost image and 2 own images give 1 + 1 + 1 + 2 = 5 images.
			if(e.feedbackType==2){
				int count=1;
				for(Attachment att:e.parent.attachments)
					if(att instanceof ImageAttachment)
						count++;
				for(Attachment att:e.parent.repostAttachments)
					if(att instanceof ImageAttachment)
						count++;
				if(e.parent.flag(32))
					count++;
				return count;
			}
			// The post photo is the first image attachment of the parent, if any.
			String postphoto=null;
			if(e.parent!=null)
				for(Attachment att:e.parent.attachments)
					if(att instanceof ImageAttachment){
						postphoto=((ImageAttachment)att).getImageURL();
						break;
					}
			// Comment rows have the author's photo plus an optional post photo, so the count is 1
			// or 2.
			if(e.feedbackType==3){
				int count=0;
				if(postphoto!=null)
					count++;
				return count+1;
			}
			// Example: 8 users and a post photo give min(8, 6) + 1 = 7.
			if(e.feedbackType==1 || e.feedbackType==4){
				int count=Math.min(e.users.size(), 6);
				if(postphoto!=null)
					count++;
				return count;
			}
			return 0;
		}

		@Override
		public String getImageURL(int item, int image) {
			NotificationEntry e=notifications.get(item);
			if(e.feedbackType==3){
				if(image==0)
					return e.commentUser.photo;
				if(image==1){
					String postphoto=null;
					if(e.parent!=null)
						for(Attachment att:e.parent.attachments)
							if(att instanceof ImageAttachment){
								postphoto=((ImageAttachment)att).getImageURL();
								break;
							}
					return postphoto;
				}
			}
			if(e.feedbackType==1 || e.feedbackType==4){
				// Example: with 3 users, image 3 is the post photo and images 0..2 are user
				// photos.
				if(image==Math.min(e.users.size(), 6)){
					String postphoto=null;
					if(e.parent!=null)
						for(Attachment att:e.parent.attachments)
							if(att instanceof ImageAttachment){
								postphoto=((ImageAttachment)att).getImageURL();
								break;
							}
					return postphoto;
				}
				return e.users.get(image).photo;
			}
			if(e.feedbackType==2){
				// For case 1 without flag 32 the switch falls through, so after the single
				// decrement below image 1 becomes the first repost image.
				switch(image){
				case 0:
					return e.parent.userPhotoURL;
				case 1:
					if(e.parent.flag(32))
						return e.parent.retweetUserPhoto;
				}
				// Converts to an index among attachment images, repost images counted first.
				// Example: flag 32 set and image 3 gives 1, the second image overall.
				if(e.parent.flag(32))
					image--;
				image--;
				int i=0;
				for(Attachment att:e.parent.repostAttachments){
					if(att instanceof ImageAttachment){
						if(i==image)
							return ((ImageAttachment)att).getImageURL();
						i++;
					}
				}
				for(Attachment att:e.parent.attachments){
					if(att instanceof ImageAttachment){
						if(i==image)
							return ((ImageAttachment)att).getImageURL();
						i++;
					}
				}
			}
			return null;
		}

		@Override
		public void imageLoaded(final int itemIndex, final int imageIndex,
				final Bitmap bitmap) {
			// Images for rows outside the visible range are dropped; those rows pick up cached
			// bitmaps when getView binds them.
			if(list.getHeaderViewsCount()+itemIndex<list.getFirstVisiblePosition() || list.getHeaderViewsCount()+itemIndex>list.getLastVisiblePosition())
				return;
			// The child index is header count + item − first visible position. Example: 1 header,
			// item 5, first visible 4 gives child 2.
			final View view=list.getChildAt(list.getHeaderViewsCount()+itemIndex-list.getFirstVisiblePosition());
			post(new Runnable(){
				public void run(){
					try{
						// The entry is read again inside the posted runnable, on the UI thread,
						// where the view is updated.
						NotificationEntry e=notifications.get(itemIndex);
						if(e.feedbackType==3){
							if(view!=null){
								if(imageIndex==0){
									View v=view.findViewById(R.id.nc_user_photo);
									if(v!=null)
										((ImageView)v).setImageBitmap(bitmap);
								}
								if(imageIndex==1){
									View v=view.findViewById(R.id.nc_post_photo);
									if(v!=null)
										((ImageView)v).setImageBitmap(bitmap);
								}
							}
						}
						if(e.feedbackType==1 || e.feedbackType==4){
							if(view!=null){
								if(imageIndex<Math.min(e.users.size(), 6)){
									if(imageIndex==0){
										ImageView v=(ImageView)view.findViewById(R.id.nc_user_photo);
										if(v!=null)
											v.setImageBitmap(bitmap);
									}else{
										// Strip slots start with the second user, so slot
										// imageIndex − 1 holds user imageIndex.
										PhotoStripView strip=(PhotoStripView) view.findViewById(R.id.nc_user_image1);
										strip.setBitmap(imageIndex-1, bitmap);
									}
								}else{
									View v=view.findViewById(R.id.nc_post_photo);
									if(v!=null)
										((ImageView)v).setImageBitmap(bitmap);
								}
							}
						}
						if(e.feedbackType==2){
							int image=imageIndex;
							if(image==0){
								((ImageView)view.findViewById(R.id.user_photo)).setImageBitmap(bitmap);
							}else if(image==1 && e.parent.flag(32)){
								((ImageView)view.findViewById(R.id.post_retweet_photo)).setImageBitmap(bitmap);
							}else{
								// imgindex counts only image attachments, to match the numbering;
								// index counts every attachment, because the container has one
								// child per attachment, as getView binds them.
								if(e.parent.flag(32))
									image--;
								image--;
								int imgindex=0;
								int index=0;
								for(Attachment att:e.parent.repostAttachments){
									if(att instanceof ImageAttachment){
										if(imgindex==image)
											((ImageAttachment)att).setImage(((ViewGroup)view.findViewById(R.id.post_repost_attach_container)).getChildAt(index), bitmap, false);
										imgindex++;
									}
									index++;
								}
								index=0;
								for(Attachment att:e.parent.attachments){
									if(att instanceof ImageAttachment){
										if(imgindex==image)
											((ImageAttachment)att).setImage(((ViewGroup)view.findViewById(R.id.post_attach_container)).getChildAt(index), bitmap, false);
										imgindex++;
									}
									index++;
								}
							}
						}
					}catch(Exception x){}
				}
			});
		}
		
	}
	
	/**
	 * Caches a row's child lookups. findViewById gives null for ids a layout lacks, which is why
	 * later code checks link and postPhoto.
	 */
	private static class ViewHolder {
        public ImageView userPhoto, postPhoto, actionIcon;
        public TextView name, text, info, link;
        public PhotoStripView photoStrip;

        public ViewHolder(View v){
        	userPhoto=(ImageView) v.findViewById(R.id.nc_user_photo);
        	postPhoto=(ImageView) v.findViewById(R.id.nc_post_photo);
        	actionIcon=(ImageView) v.findViewById(R.id.nc_action_icon);
        	name=(TextView) v.findViewById(R.id.nc_user_name);
        	text=(TextView) v.findViewById(R.id.nc_comment_text);
        	info=(TextView) v.findViewById(R.id.nc_info);
        	link=(TextView) v.findViewById(R.id.nc_link);
        	photoStrip=(PhotoStripView) v.findViewById(R.id.nc_user_image1);
        }
    }
	
	private class NotificationsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Must exceed every value getItemViewType returns (0..5) so ListView recycles a
		 * convertView only into a row of the same type.
		 */
		public int getViewTypeCount(){
			return 10;
		}
		
		/**
		 * Types 1 and 4 share the users layout; any feedbackType not listed uses type 5.
		 */
		public int getItemViewType(int pos){
			switch(notifications.get(pos).feedbackType){
			case 3:
				return 0;
			case 1:
			case 4:
				return 1;
			case 2:
				return 2;
			case 5:
				return 3;
			case 6:
				return 4;
			default:
				return 5;
			}
		}
		
		public boolean isEnabled(int pos){
			// Dividers and action-3 rows ignore taps.
			return notifications.get(pos).feedbackType!=5 && notifications.get(pos).action!=3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView, result = null;
			try{
			ViewHolder holder;
			NotificationEntry e=notifications.get(position);
			// Divider text never changes, and view type 3 guarantees a recycled divider, so it is
			// returned as is.
			if(e.feedbackType==5){
				if(v!=null)
					return v;
				TextView textView=new TextView(getContext());
				result=textView;
				textView.setTextColor(0xFF858585);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setPadding(Global.scale(17), Global.scale(10), 0, 0);
				textView.setText(getResources().getString(R.string.viewed_replies).toUpperCase());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				return result;
			}else if(e.feedbackType==6){
				TextView text;
				if(v!=null){
					text=(TextView) v;
					result=text;
				}else{
					text=new OverlayTextView(getContext());
					result=text;
				}
				text.setText(Global.langPlural(R.array.show_more_notifications, ((ArrayList<NotificationEntry>)e.extra).size(), getResources()));
				if(v==null){
					text.setBackgroundResource(R.drawable.bg_post_comments_mid);
					((OverlayTextView)result).setOverlay(R.drawable.highlight);
					((OverlayTextView)result).setOverlayPadding(text.getPaddingLeft(), 0, text.getPaddingRight(), 0);
					text.setPadding(text.getPaddingLeft(), Global.scale(10), text.getPaddingRight(), Global.scale(10));
					text.setGravity(Gravity.CENTER);
					text.setTextColor(0xFF338CC9);
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				}
				return result;
			}else{
			String info=null;
			if(e.feedbackType==3){
				if(v==null){
					v=inflate(getContext(), R.layout.notifications_item_comment, null);
                    holder=new ViewHolder(v);
                    v.setTag(holder);
                    holder.userPhoto.setOnClickListener(profileClickListener);
                    // The font preference is read only when a row is inflated: 16 dp plus 2 per
                    // step, e.g. "2" gives 20 dp.
                    int fontSize=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("fontSize", "0"));
                    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + fontSize * 2);
				}
                holder=(ViewHolder) v.getTag();
                holder.name.setText(e.commentUser.fullName);
                holder.text.setText(e.displayableText);
                if(imgWrapper.isAlreadyLoaded(e.commentUser.photo))
                	holder.userPhoto.setImageBitmap(imgWrapper.get(e.commentUser.photo));
                else
                	holder.userPhoto.setImageResource(R.drawable.user_placeholder);
                // The author's uid becomes the avatar tag read by profileClickListener.
                holder.userPhoto.setTag(e.commentUser.uid);
			}else if(e.feedbackType==1 || e.feedbackType==4){
				if(v==null){
					v=inflate(getContext(), R.layout.notifications_item_users, null);
                    holder=new ViewHolder(v);
                    v.setTag(holder);
                    holder.userPhoto.setOnClickListener(profileClickListener);
                    holder.photoStrip.setListener(photoStripClickListener);
				}
                holder=(ViewHolder) v.getTag();
                info=Global.langDateRelative(e.time, getResources());
                int num=e.users.size();
                SpannableStringBuilder title=new SpannableStringBuilder(e.users.get(0).fullName);
                int nameLength=title.length();
                if(e.users.size()>1){
                	title.append(" ");
                	// The plural text marks its bold part with <b>…</b>, and both tags must be
                	// present. Example: "and <b>3 others</b>" gives start 4; after removing <b>,
                	// </b> is at 12, so "3 others" (4..12) is bold.
                	String qty=Global.langPlural(R.array.ntf_x_more_users, e.users.size()-1, getResources());
                	int start=qty.indexOf("<b>"), end;
                	qty=qty.replace("<b>", "");
                	end=qty.indexOf("</b>");
                	qty=qty.replace("</b>", "");
                	Spannable qtys=Spannable.Factory.getInstance().newSpannable(qty);
                	qtys.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                	title.append(qtys);
                }
                // idx1 and idx3 stay 0 when action or parentType is outside the listed values.
                int idx1=0, idx2, idx3=0;
                switch(e.action){
                case 1:
                	idx1=0;
                	holder.actionIcon.setImageResource(R.drawable.ic_feedback_like);
                	break;
                case 2:
                	idx1=1;
                	holder.actionIcon.setImageResource(R.drawable.ic_feedback_repost);
                	break;
                case 3:
                	idx1=2;
                	holder.actionIcon.setImageResource(R.drawable.ic_feedback_add);
                	break;
                case 6:
                	idx1=3;
                	holder.actionIcon.setImageResource(R.drawable.ic_feedback_added);
                	break;
                }
                switch(e.parentType){
                case 1:
                	idx3=0;
                	break;
                case 2:
                	idx3=1;
                	break;
                case 3:
                	idx3=2;
                	break;
                case 4:
                	idx3=3;
                	break;
                }
                // A single user selects the gender column; several users select column 2.
                idx2=num==1 ? (e.users.get(0).female ? 1 : 0) : 2;
                title.append(" "+langInfo[idx1][idx2][idx3]);
                Spannable link=null;
                // Likes and reposts link to the target: the video title, nothing for photos,
                // otherwise retweet text, then preview text, then the post date as a last resort.
                if(e.action==1 || e.action==2){
                	if(e.parentType==3){
                		link=Spannable.Factory.getInstance().newSpannable(((VideoAttachment)e.parent.attachments.get(0)).title);
                	}else if(e.parentType==2){
                		link=null;
                	}else if(e.parent.displayableRetweetText!=null && e.parent.displayableRetweetText.length()>0){
                		link=Spannable.Factory.getInstance().newSpannable(e.parent.displayableRetweetText);
                    }
                	else if(e.parent.displayablePreviewText!=null && e.parent.displayablePreviewText.length()>0){
                		link=Spannable.Factory.getInstance().newSpannable(e.parent.displayablePreviewText);
                	}else{
                		link=Spannable.Factory.getInstance().newSpannable(Global.langDate(getResources(), e.parent.time));
                	}
                }
                int photoIndex=0;
                // The strip shows users 2..6 at most; the first user fills the main avatar, and
                // the loop stops after 6.
                holder.photoStrip.setCount(Math.min(6,  e.users.size())-1);
                holder.photoStrip.setVisibility(e.users.size()>1 ? View.VISIBLE : View.GONE);
                for(UserProfile p:e.users){
                	if(photoIndex==0){
                		if(imgWrapper.isAlreadyLoaded(p.photo))
                			holder.userPhoto.setImageBitmap(imgWrapper.get(p.photo));
                        else
                        	holder.userPhoto.setImageResource(R.drawable.user_placeholder);
                		holder.userPhoto.setTag(p.uid);
                	}else{
                		if(imgWrapper.isAlreadyLoaded(p.photo))
                			holder.photoStrip.setBitmap(photoIndex-1, imgWrapper.get(p.photo));
                		else
                			holder.photoStrip.setBitmap(photoIndex-1, null);
                	}
                	photoIndex++;
                	if(photoIndex>=6)
                		break;
                }
                if(e.users.size()>1)
                	holder.photoStrip.setTag(e.users.subList(1, e.users.size()));
                if(link!=null)
                	title.append(" ");
                // Everything after the first name, including the "N more" and action text, gets
                // the hint colour; the link is coloured separately.
                title.setSpan(new ForegroundColorSpan(getResources().getColorStateList(R.color.hint).getDefaultColor()), nameLength, title.length(), 0);
                if(link!=null){
                	link.setSpan(new ForegroundColorSpan(getResources().getColorStateList(R.color.link).getDefaultColor()), 0, link.length(), 0);
                	title.append(link);
                }
                holder.name.setText(title);
			}else if((e.action==4 && e.ppost==null) || e.action==5){
				NewsItemView nv;
				if(v!=null)
					nv=(NewsItemView) v;
				else
					nv=null;
				if(nv==null){
					NewsItemView newsItem=(NewsItemView)inflate(getContext(), R.layout.news_item_feedback, null);
					newsItem.setOnInfoUpdateListener(new NewsItemView.OnInfoUpdateListener(){
						@Override
						public void onInfoUpdate(NewsItemView view, NewsEntry e) {
							// flag 8 selects the active like style and flag 4 the active repost
							// style; padding narrows from 15 to 10 when the count is non-zero.
							if(e.flag(8)){
								((OverlayTextView)view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post_act);
								((OverlayTextView)view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_act_hl);
								((OverlayTextView)view.findViewById(R.id.post_likes)).setTextColor(0xFFFFFFFF);
								((OverlayTextView)view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_liked, 0, 0, 0);
							}else{
								((OverlayTextView)view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post);
								((OverlayTextView)view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_hl);
								((OverlayTextView)view.findViewById(R.id.post_likes)).setTextColor(0xFF999999);
								((OverlayTextView)view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_like, 0, 0, 0);
							}
							view.findViewById(R.id.post_likes).setPadding(Global.scale(e.numLikes>0 ? 10 : 15), 0, Global.scale(e.numLikes>0 ? 10 : 15), 0);
							if(e.flag(4)){
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post_act);
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_act_hl);
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setTextColor(0xFFFFFFFF);
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_reposted, 0, 0, 0);
							}else{
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post);
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_hl);
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setTextColor(0xFF999999);
								((OverlayTextView)view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_repost, 0, 0, 0);
							}
							view.findViewById(R.id.post_reposts).setPadding(Global.scale(e.numRetweets>0 ? 10 : 15), 0, Global.scale(e.numRetweets>0 ? 10 : 15), 0);
						}
					});
					nv=newsItem;
				}
				// The view may be recycled from another entry, so it is reset before new data is
				// bound.
				nv.reset();
				nv.setData(e.parent, false, imgWrapper);
				if(imgWrapper.isAlreadyLoaded(e.parent.userPhotoURL))
					((ImageView)nv.findViewById(R.id.user_photo)).setImageBitmap(imgWrapper.get(e.parent.userPhotoURL));
				else
					((ImageView)nv.findViewById(R.id.user_photo)).setImageResource(e.parent.userID>0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
				if(e.parent.flag(32)){
					if(imgWrapper.isAlreadyLoaded(e.parent.retweetUserPhoto))
						((ImageView)nv.findViewById(R.id.post_retweet_photo)).setImageBitmap(imgWrapper.get(e.parent.retweetUserPhoto));
					else
						((ImageView)nv.findViewById(R.id.post_retweet_photo)).setImageResource(e.parent.userID>0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
				}
				// i is the container child index and counts every attachment, so each image
				// attachment is bound to the child at its own position.
				int i=0;
				ViewGroup ac=(ViewGroup) nv.findViewById(R.id.post_repost_attach_container);
				for(Attachment att:e.parent.repostAttachments){
					if(att instanceof ImageAttachment){
						ImageAttachment ia=(ImageAttachment)att;
						if(imgWrapper.isAlreadyLoaded(ia.getImageURL()))
							ia.setImage(ac.getChildAt(i), imgWrapper.get(ia.getImageURL()), true);
						else
							ia.clearImage(ac.getChildAt(i));
					}
					i++;
				}
				i=0;
				ac=(ViewGroup) nv.findViewById(R.id.post_attach_container);
				for(Attachment att:e.parent.attachments){
					if(att instanceof ImageAttachment){
						ImageAttachment ia=(ImageAttachment)att;
						if(imgWrapper.isAlreadyLoaded(ia.getImageURL()))
							ia.setImage(ac.getChildAt(i), imgWrapper.get(ia.getImageURL()), true);
						else
							ia.clearImage(ac.getChildAt(i));
					}
					i++;
				}
				v=nv;
			}else{
                if(v==null){
                    v=new TextView(NotificationsView.this.getContext());
                    ((TextView)v).setText("UNKNOWN!!");
                }
			}
			holder=(ViewHolder) v.getTag();
			if(e.parentType>0){
				// Users rows already set info; other rows get the relative time plus a "to
				// post/photo/video/comment/topic" suffix.
				boolean noInfo=info==null;
				if(noInfo)
					info=Global.langDateRelative(e.time, getResources());
				CharSequence link="";
				switch(e.parentType){
				case 1:
					if(noInfo)
						info=info+" "+getResources().getString(R.string.ntf_to_post);
					link=e.parent.displayablePreviewText;
					break;
				case 2:
					if(noInfo)
						info=info+" "+getResources().getString(R.string.ntf_to_photo);
					break;
				case 3:
					if(noInfo)
						info=info+" "+getResources().getString(R.string.ntf_to_video);
					link=((VideoAttachment)e.parent.attachments.get(0)).title;
					break;
				case 4:
					if(noInfo)
						info=info+" "+getResources().getString(R.string.ntf_to_comment);
					link=e.parent.displayablePreviewText;
					break;
				case 5:
					if(noInfo)
						info=info+" "+getResources().getString(R.string.ntf_to_topic);
					link=e.parent.displayablePreviewText;
					break;
				}
				// Users rows show the link inside the title, so the separate link field stays
				// empty.
				if(e.feedbackType==1 || e.feedbackType==4)
					link=null;
				if(holder.link!=null){
					holder.link.setText(link!=null ? link : "");
					// A max height of 0 collapses an empty link while keeping it visible; 999 lets
					// text show at full height.
					holder.link.setMaxHeight(link!=null && link.length()>0 ? 999 : 0);
				}
				String postphoto=null;
				for(Attachment att:e.parent.attachments)
					if(att instanceof ImageAttachment){
						postphoto=((ImageAttachment)att).getImageURL();
						break;
					}
				if(postphoto==null){
					holder.postPhoto.setVisibility(View.GONE);
				}else{
					holder.postPhoto.setVisibility(View.VISIBLE);
					if(imgWrapper.isAlreadyLoaded(postphoto))
						holder.postPhoto.setImageBitmap(imgWrapper.get(postphoto));
					else
						holder.postPhoto.setImageResource(R.drawable.photo_loading_black);
				}
				if(holder.postPhoto!=null){
					holder.postPhoto.setTag(position);
					holder.info.setTag(position);
					if(holder.link!=null)
						holder.link.setTag(position);
				}
			}else if((e.action==4 && e.ppost==null) || e.action==5){
			}else{
				if(holder.link!=null)
					holder.link.setVisibility(View.GONE);
				if(holder.postPhoto!=null)
					holder.postPhoto.setVisibility(View.GONE);
				if(holder.postPhoto!=null){
					holder.postPhoto.setTag(null);
					holder.info.setTag(null);
					if(holder.link!=null)
						holder.link.setTag(null);
				}
			}
			if(holder!=null && holder.info!=null)
				holder.info.setText(info);
			// A recycled row may still show another entry's badge, so it is hidden first. It is
			// then added once per row view; the commented icon takes precedence over the liked
			// one.
			if(v.findViewById(ID_REPLY_OVERLAY_ICON)!=null)
				v.findViewById(ID_REPLY_OVERLAY_ICON).setVisibility(View.GONE);
			if(e.replyID>0 || e.isLiked){
				ImageView iv;
				if(v.findViewById(ID_REPLY_OVERLAY_ICON)==null){
					iv=new ImageView(getContext());
				    iv.setScaleType(ImageView.ScaleType.FIT_END);
				    RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				    iv.setLayoutParams(lp);
				    iv.setId(ID_REPLY_OVERLAY_ICON);
				    ((ViewGroup)v).addView(iv);
				}else{
					iv=(ImageView) v.findViewById(ID_REPLY_OVERLAY_ICON);
				}
			    iv.setImageResource(e.replyID>0 ? R.drawable.ic_replies_commented : R.drawable.ic_replies_liked);
			    iv.setVisibility(View.VISIBLE);
			}
			// The row's card piece depends on its neighbours. Example: [A, divider, B, C] gives A
			// a single card, B a top piece and C a bottom piece; rows between get the middle
			// piece.
			boolean prevIsDivider=position>0 && notifications.get(position-1).feedbackType==5;
			boolean nextIsDivider=position<notifications.size()-1 && notifications.get(position+1).feedbackType==5;
			if(position==0 || prevIsDivider){
				if(position==getCount()-1 || nextIsDivider)
					v.setBackgroundResource(R.drawable.bg_post);
				else
					v.setBackgroundResource(R.drawable.bg_post_comments_top);
			}else{
				if(position==getCount()-1 || nextIsDivider)
					v.setBackgroundResource(R.drawable.bg_post_comments_btm);
				else
					v.setBackgroundResource(R.drawable.bg_post_comments_mid);
			}
			}
			}catch(Exception x){
				Log.w("vk", x);
			}
			return v;
		}
		
	}
}
