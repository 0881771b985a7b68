/*
 * A grid screen of video cards that loads pages from one of four requests: search, a user's or
 * album's videos, videos with a user, or favorites. It switches between a big spinner, the grid
 * with its empty view, and an error view. loadData picks the request from searchQuery and type and
 * appends each page to videos, plus listVideos outside search, before updateList refreshes the
 * adapter and thumbnail loader. As the image loader wrapper's listener, the view fetches the next
 * page when the last item is reached. Clicks either return the chosen video to the calling
 * activity, play a search result, or resolve the owner's name and photo before handing off to
 * VideoViewCallback.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.FaveGetVideos;
import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.api.GroupsGetById;
import com.syvitix.androidgvnu.api.VideoAdd;
import com.syvitix.androidgvnu.api.VideoAlbum;
import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.api.VideoGet;
import com.syvitix.androidgvnu.api.VideoGetUserVideos;
import com.syvitix.androidgvnu.api.VideoSearch;
import com.syvitix.androidgvnu.api.WallDelete;
import com.syvitix.androidgvnu.data.Friends;
import com.syvitix.androidgvnu.data.Groups;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.Vector;

public class VideoListView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener{
	
	public static final int COMMENTS_REQ=700;
	/**
	 * Values for type; with no search query, loadData uses them to choose VideoGet,
	 * VideoGetUserVideos or FaveGetVideos.
	 */
	public static final int TYPE_USER=0;
	public static final int TYPE_WITH_USER=1;
	public static final int TYPE_FAVE=2;
	
	/**
	 * videos is what the grid shows. listVideos keeps the non-search list so clearing a search or
	 * localSearch can put it back; search results go only into videos.
	 */
	private Vector<VideoFile> videos=new Vector<VideoFile>();
	private Vector<VideoFile> listVideos=new Vector<VideoFile>();
	/**
	 * dataLoading stops overlapping page requests from scroll callbacks; moreAvailable adds the
	 * trailing spinner cell and allows another page request.
	 */
	private boolean dataLoading=false, moreAvailable=true;
	/**
	 * A non-empty searchQuery switches loadData to VideoSearch and changes click handling and the
	 * referer.
	 */
	private String searchQuery="", localSearchQuery="";
	private boolean firstLoad=true;
	private VideoAdapter adapter;
	private ListImageLoaderWrapper imgWrapper;
	private APIRequest currentRequest=null;
	private int uid;
	private int type;
	private ProgressBar bigProgress;
	private GridView list;
	private ErrorView error;
	private VideoViewCallback callback;
	private FrameLayout footerView, listWrap;
	private EmptyView emptyView;
	private int numLocal=0;
	private String groupName, groupPhoto;
	/**
	 * When true, a click returns the video as the activity result and the per-item action buttons
	 * are hidden.
	 */
	public boolean selectMode=false;
	/**
	 * Cell height set by updateSizes and applied in getView; it is 0 until the first size change.
	 */
	private int itemHeight=0;
	/**
	 * Passed as filters to VideoSearch together with searchLength.
	 */
	public boolean searchHd=false;
	public int searchLength=0;
	
	private Vector<VideoAlbum> albums=null;
	/**
	 * Album id passed to VideoGet; only setAlbum changes it.
	 */
	private int currentAlbum=0;
	private boolean needFullReload=true;
	
	@Override
	public void onDetachedFromWindow() {
		if(currentRequest!=null)
			currentRequest.cancel();
	}
	
	@Override
	public void onSizeChanged(int w, final int h, int oldw, int oldh) {
		post(new Runnable(){
			public void run(){
				updateSizes(w);
			}
		});
	}
	
	/**
	 * Picks columns about maxW wide and a height at ratio 1.5. Suppose Global.scale(350) gives 700
	 * and Global.scale(4) gives 8; then sw=1080 gives round(1.54)=2 columns and
	 * itemHeight=round((540-8)/1.5)=355. Note sw/colCount is integer division.
	 */
	private void updateSizes(int sw){
		// The first visible position is saved and restored so changing the column count keeps the
		// user's place.
		int vis=list.getFirstVisiblePosition();
		float ratio=1.5f, maxW=Global.scale(350);
		int colCount=Math.max(1, Math.round((float)sw/maxW));
		list.setNumColumns(colCount);
		itemHeight=Math.round((sw/colCount-Global.scale(4))/ratio);
		list.setSelection(vis);
	}

	/**
	 * Fields are set before init, because init reads uid and type for the empty view and to decide
	 * whether to load at once.
	 */
	public VideoListView(Context context, int uid, int type, String groupName, String groupPhoto, VideoViewCallback cb) {
		super(context);
		this.uid=uid;
		this.type=type;
		this.groupName=groupName;
		this.groupPhoto=groupPhoto;
		this.callback=cb;
		init();
	}

	/**
	 * The XML constructors leave uid 0, type TYPE_USER and callback null, so init loads the uid-0
	 * list and the callback paths do nothing.
	 */
	public VideoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Order matters: bigProgress starts visible and listWrap starts hidden until the first
	 * successful page reveals it.
	 */
	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), Global.scale(7));
		footerView.addView(pb);

		setBackgroundColor(getResources().getColor(R.color.cards_bg));
		list=new GridView(getContext());
		list.setAdapter(adapter=new VideoAdapter());
		list.setOnItemClickListener(this);
		list.setCacheColorHint(getResources().getColor(R.color.cards_bg));
		list.setBackgroundColor(getResources().getColor(R.color.cards_bg));
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setVerticalSpacing(Global.scale(4));
		list.setSelector(R.drawable.highlight_post);
		list.setDrawSelectorOnTop(true);
		list.setPadding(Global.scale(4), 0, Global.scale(4), Global.scale(10));
		list.setClipToPadding(false);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		listWrap=new FrameLayout(getContext());
		listWrap.addView(list);
		
		// The wrapper loads thumbnails for the grid through VideoImagesAdapter and reports scroll
		// events to this view.
		imgWrapper=new ListImageLoaderWrapper(new VideoImagesAdapter(), list, this);
		
		bigProgress=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		
		emptyView=EmptyView.create(getContext());
		emptyView.setText(uid==Global.uid ? R.string.no_videos_me : R.string.no_videos);
		// The add-video button appears only for the viewer's own list (uid is the current user or
		// 0) in plain user mode.
		emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
		emptyView.setButtonText(R.string.add_video);
		emptyView.setOnBtnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(callback!=null)
					callback.showAddDialog();
			}
		});
		
		listWrap.addView(emptyView);
		// The grid shows emptyView by itself whenever the adapter count is 0.
		list.setEmptyView(emptyView);
		
		listWrap.setVisibility(View.GONE);
		addView(listWrap);
		// Favorites are not loaded here; they load when setType is called.
		if(type!=TYPE_FAVE)
			loadData();
		
		// The error view is added last, so it draws above the list. Retry reloads from the current
		// offset, so pages already loaded are kept.
		error=(ErrorView) LayoutInflater.from(getContext()).inflate(R.layout.error, null);
		addView(error);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new View.OnClickListener(){
			public void onClick(View v) {
				error.setVisibility(View.GONE);
				bigProgress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
	}
	
	/**
	 * Clearing both lists before loadData matters, because the request offset is videos.size();
	 * the album is then fetched from offset 0.
	 */
	public void setAlbum(int id){
		currentAlbum=id;
		type=TYPE_USER;
		videos.clear();
		listVideos.clear();
		updateList();
		bigProgress.setVisibility(View.VISIBLE);
		listWrap.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		loadData();
		emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
	}
	
	/**
	 * Same reset as setAlbum, so the new type starts from an empty list at offset 0.
	 */
	public void setType(int type){
		this.type=type;
		videos.clear();
		listVideos.clear();
		updateList();
		bigProgress.setVisibility(View.VISIBLE);
		listWrap.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		loadData();
		emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
	}
	
	/**
	 * The offset is always videos.size(), with 20 items per page for search and 50 otherwise. For
	 * example, after two pages of 50 the next VideoGet asks for offset 100. Any request still
	 * running is cancelled first, so only one callback set is ever live.
	 */
	public void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();
		if(searchQuery.length()>0){
			dataLoading=true;
			currentRequest=new VideoSearch(searchQuery, videos.size(), 20, searchHd, searchLength).setCallback(new VideoSearch.Callback(){
				public void success(Vector<VideoFile> videos) {
					VideoListView.this.videos.addAll(videos);
					updateList();
					dataLoading=false;
					if(listWrap.getVisibility()==View.GONE){
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(listWrap, true, 300);
						scrollToTop();
					}
					// Here videos is the callback's page, not the field. Search gives no total, so
					// paging goes on until a page comes back empty.
					moreAvailable=videos.size()>0;
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					currentRequest=null;
				}
				public void fail(int ecode, String emsg) {
					currentRequest=null;
					dataLoading=false;
					// Only a failure with nothing loaded shows the full error view; a failed later
					// page just shows a toast and keeps the items.
					if(VideoListView.this.videos.size()==0){
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(error, true, 300);
					}else{
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}else{
			if(type==TYPE_USER){
				dataLoading=true;
				currentRequest=new VideoGet(uid, videos.size(), 50, currentAlbum).setCallback(new VideoGet.Callback(){
					public void success(int total, Vector<VideoFile> _videos) {
						videos.addAll(_videos);
						listVideos.addAll(_videos);
						updateList();
						dataLoading=false;
						// For example, with total 120, two pages give 100 items and paging
						// continues; the third gives 120 and it stops.
						moreAvailable=total>videos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(listWrap.getVisibility()==View.GONE){
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(listWrap, true, 300);
							scrollToTop();
						}
						currentRequest=null;
					}
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentRequest=null;
						if(videos.size()==0){
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(error, true, 300);
						}else{
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
			}
			if(type==TYPE_WITH_USER){
				dataLoading=true;
				currentRequest=new VideoGetUserVideos(uid, videos.size(), 50).setCallback(new VideoGetUserVideos.Callback(){
					public void success(int total, Vector<VideoFile> _videos) {
						videos.addAll(_videos);
						listVideos.addAll(_videos);
						updateList();
						dataLoading=false;
						moreAvailable=total>videos.size();
						Log.i("vk", "More available = "+moreAvailable);
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(listWrap.getVisibility()==View.GONE){
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(listWrap, true, 300);
							scrollToTop();
						}
						currentRequest=null;
					}
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentRequest=null;
						if(videos.size()==0){
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(error, true, 300);
						}else{
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
			}
			if(type==TYPE_FAVE){
				dataLoading=true;
				currentRequest=new FaveGetVideos(videos.size(), 50).setCallback(new FaveGetVideos.Callback(){
					public void success(int total, Vector<VideoFile> _videos) {
						videos.addAll(_videos);
						listVideos.addAll(_videos);
						updateList();
						dataLoading=false;
						// Paging stops only when a page is empty and the count has reached total.
						// With total 60: 50 items gives true, the next 10 gives true, and an empty
						// page at 60 gives false.
						moreAvailable=_videos.size()>0 || total>videos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(listWrap.getVisibility()==View.GONE){
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(listWrap, true, 300);
							scrollToTop();
						}
						currentRequest=null;
					}
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentRequest=null;
						if(videos.size()==0){
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(error, true, 300);
						}else{
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
			}
		}
	}
	
	/**
	 * Runs on the UI thread because request callbacks call it. The adapter refresh resets its
	 * first flag, and updateImages then starts loading thumbnails for the new positions.
	 */
	private void updateList(){
		((Activity)getContext()).runOnUiThread(new Runnable(){
			public void run() {
				Log.i("vk", "UPDATE LIST");
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
			}
		});
	}
	
	/**
	 * Deferred to the next pre-draw so the selection applies after the grid has laid out the new
	 * data; the listener removes itself, so it runs once.
	 */
	private void scrollToTop(){
		list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			public boolean onPreDraw() {
				list.getViewTreeObserver().removeOnPreDrawListener(this);
				list.setSelection(0);
				return true;
			}
		});
	}
	
	/**
	 * With nothing loaded yet, the initial or retry path owns the load, so this only fetches
	 * follow-up pages.
	 */
	public void onScrolledToLastItem() {
		if(!dataLoading && moreAvailable && videos.size()>0){
			loadData();
		}
	}

	/**
	 * Hides the keyboard and clears focus, such as from the search field, once the user starts
	 * scrolling.
	 */
	public void onScrollStarted() {
		Activity act=(Activity) getContext();
		if(act.getCurrentFocus()!=null){
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			act.getCurrentFocus().clearFocus();
		}
	}

	public void onScrollStopped() {}
	
	/**
	 * Thumbnail loading is paused and resumed only when the host forwards its lifecycle calls
	 * here.
	 */
	public void onPause(){
		imgWrapper.deactivate();
	}
	
	public void onResume(){
		imgWrapper.activate();
	}
	
	/**
	 * One thumbnail per item, taken from urlBigThumb. An out-of-range index, such as after a
	 * clear, yields null instead of throwing.
	 */
	private class VideoImagesAdapter extends ListImageLoaderAdapter{
		public int getItemCount() {
			return videos.size();
		}
		public int getImageCountForItem(int item) {
			return 1;
		}
		public String getImageURL(int item, int image) {
			try{
				return item<videos.size() ? videos.get(item).urlBigThumb : null;
			}catch(Exception x){}
			return null;
		}
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Only visible cells are updated. The child index is the position minus the first
			// visible one: item 12 with first visible 10 is child 2.
			if(item>=list.getFirstVisiblePosition() && item<=list.getLastVisiblePosition()){
				post(new Runnable(){
					public void run(){
						View v=list.getChildAt(item-list.getFirstVisiblePosition());
						if(v!=null && v.findViewById(R.id.album_thumb)!=null){
							((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	
	/**
	 * The tag holds the position set in getView. opts and acts are kept parallel, so a menu item
	 * id or dialog index maps to an action. Delete is offered for the viewer's own videos, or a
	 * group's (negative oid) when admin level is at least 2; add is offered for others' videos.
	 * For an own video the menu is comments, delete, copy link.
	 */
	private View.OnClickListener actionsClickListener=new OnClickListener(){
		public void onClick(View v){
			if(v.getTag()!=null){
				int pos=(Integer)v.getTag();
				final ArrayList<String> opts=new ArrayList<String>(), acts=new ArrayList<String>();
				opts.add(getResources().getString(R.string.comments));
				acts.add("comments");
				final VideoFile vf=videos.get(pos);
				if(vf.oid==Global.uid || (vf.oid<0 && Groups.getAdminLevel(-vf.oid)>=2)){
					opts.add(getResources().getString(R.string.delete));
					acts.add("delete");
				}
				if(vf.oid!=Global.uid){
					opts.add(getResources().getString(R.string.add));
					acts.add("add");
				}
				opts.add(getResources().getString(R.string.copy_link));
				acts.add("link");
				
				if(pos>=0 && pos<videos.size()){
					// PopupMenu needs API 14, so older devices get a list dialog with the same
					// parallel action lists.
					if(Build.VERSION.SDK_INT>=14){
						PopupMenu pm=new PopupMenu(getContext(), v);
						for(int i=0;i<opts.size();i++){
							pm.getMenu().add(0, i, 0, opts.get(i));
						}
						pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
							public boolean onMenuItemClick(MenuItem item) {
								// The item id is the index given when the item was added, which is
								// also the index into acts.
								String act=acts.get(item.getItemId());
								if("comments".equals(act))
									openVideoComments(vf);
								else if("add".equals(act))
									addVideo(vf);
								else if("delete".equals(act))
									deleteVideo(vf);
								else if("link".equals(act))
									copyLink(vf);
								return true;
							}
						});
						pm.show();
					}else{
						new VKAlertDialog.Builder(getContext())
							.setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									String act=acts.get(which);
									if("comments".equals(act))
										openVideoComments(vf);
									else if("add".equals(act))
										addVideo(vf);
									else if("delete".equals(act))
										deleteVideo(vf);
									else if("link".equals(act))
										copyLink(vf);
								}
							}).show();
					}
				}
			}
		}
	};

	/**
	 * A position at or beyond videos.size() is the trailing spinner cell and is ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long item) {
		if(pos>=videos.size())
			return;
		if(selectMode){
			Activity a=(Activity) getContext();
			Intent intent=new Intent();
			intent.putExtra("video", videos.get(pos));
			a.setResult(Activity.RESULT_OK, intent);
			a.finish();
		}else if(searchQuery!=null && searchQuery.length()>0){
			Intent intent=new Intent(getContext(), NewVideoPlayerActivity.class);
			intent.putExtra("file", videos.get(pos));
			intent.putExtra("referer", getReferer());
			getContext().startActivity(intent);
		}else
			openVideoComments(videos.get(pos));
	}
	
	/**
	 * Search wins; otherwise a negative uid means a group's list, matching the negative owner ids
	 * used for groups elsewhere.
	 */
	private String getReferer(){
		return (searchQuery!=null && searchQuery.length()>0) ? "search" : uid>=0 ? "videos_user" : "videos_group";
	}
	
	/**
	 * Finds the owner's name and photo in this order: the current user from preferences, a name
	 * carried on the video, the constructor's group data when the video belongs to the viewed
	 * group, a group lookup for negative ids, and otherwise a user lookup behind a progress
	 * dialog. A failed group lookup opens nothing.
	 */
	private void openVideoComments(final VideoFile vf){
		if(vf.oid==Global.uid){
			SharedPreferences prefs=getContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			doOpenComments(prefs.getString("username", "DELETED"), prefs.getString("userphoto", ""), vf);
		}else if(vf.ownerName!=null){
			doOpenComments(vf.ownerName, vf.ownerPhoto, vf);
		}else if(vf.oid==uid && groupName!=null){
			doOpenComments(groupName, groupPhoto, vf);
		}else if(vf.oid<0){
			new GroupsGetById(new int[]{-vf.oid}).setCallback(new GroupsGetById.Callback(){
				public void success(Group[] groups) {
					doOpenComments(groups[0].name, groups[0].photo, vf);
				}
				public void fail(int ecode, String emsg) {}
			}).wrapProgress(getContext()).exec(this);
		}else{
			final ProgressDialog pdlg=new ProgressDialog(getContext());
			pdlg.setMessage(getResources().getString(R.string.loading));
			pdlg.show();
			ArrayList<Integer> al=new ArrayList<Integer>();
			al.add(vf.oid);
			Friends.getUsers(al, new Friends.GetUsersCallback(){
				public void onUsersLoaded(ArrayList<UserProfile> users) {
					pdlg.dismiss();
					if(users.size()<1)
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					else
						doOpenComments(users.get(0).firstName+" "+users.get(0).lastName, users.get(0).photo, vf);
				}
			});
		}
	}
	
	/**
	 * An empty q returns the empty view to normal list mode; otherwise it gets the nothing-found
	 * text and no add button. videos is cleared and the list hidden, so loadData starts at offset
	 * 0 and its success reveals the results. listVideos is left untouched.
	 */
	public void globalSearch(String q) {
		if(q==null || q.length()==0){
			emptyView.setText(uid==Global.uid ? R.string.no_videos_me : R.string.no_videos);
			emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
		}else{
			emptyView.setButtonVisible(false);
			emptyView.setText(R.string.nothing_found);
		}
		list.setSelection(0);
		searchQuery=q!=null ? q : "";
		videos.clear();
		listWrap.setVisibility(View.GONE);
		bigProgress.setVisibility(View.VISIBLE);
		loadData();
	}
	
	/**
	 * Without a callback, as with the XML constructors, nothing opens.
	 */
	private void doOpenComments(String name, String photo, VideoFile vf){
		if(callback!=null)
			callback.openComments(vf, name, photo, getReferer());
	}
	
	private void deleteVideo(final VideoFile vf){
		new VKAlertDialog.Builder(getContext())
		.setMessage(R.string.delete_video_confirm)
		.setTitle(R.string.delete_video)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doDeleteVideo(vf);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
	
	/**
	 * The local item is removed only after the server call succeeds; a failure only shows a toast.
	 */
	private void doDeleteVideo(final VideoFile vf){
		new WallDelete(vf.oid, vf.vid, 2).setCallback(new WallDelete.Callback(){
			public void success() {
				removeItem(vf.oid, vf.vid);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}
	
	/**
	 * The link is built from the owner id and video id, joined by an underscore.
	 */
	private void copyLink(VideoFile vf){
		ClipboardManager cm=(ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText("http://vk.com/video"+vf.oid+"_"+vf.vid);
		Toast.makeText(getContext(), R.string.link_copied, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The loop must break right after removing. Removing from the Vector during for-each would
	 * throw ConcurrentModificationException on the next step. Only the first match is removed, from
	 * videos and from listVideos, which the grid shows again after a search.
	 */
	public void removeItem(int oid, int vid){
		for(VideoFile f:videos){
			if(f.oid==oid && f.vid==vid){
				videos.remove(f);
				updateList();
				break;
			}
		}
		for(VideoFile f:listVideos){
			if(f.oid==oid && f.vid==vid){
				listVideos.remove(f);
				break;
			}
		}
	}
	
	/**
	 * On success the video goes into listVideos only in the viewer's own user list, so it shows
	 * after a search is cleared; the grid on screen is not refreshed.
	 */
	private void addVideo(final VideoFile vf){
		new VideoAdd(vf.oid, vf.vid).setCallback(new VideoAdd.Callback(){
			public void success(int vid) {
				if(type==TYPE_USER && (uid==0 || uid==Global.uid))
					listVideos.add(vf);
				Toast.makeText(getContext(), getResources().getString(R.string.video_added, vf.title), Toast.LENGTH_SHORT).show();
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	/**
	 * getCount returns 0 for an empty list even if moreAvailable is true, so the empty view can
	 * show. Otherwise it adds one spinner cell while more pages exist: 50 videos give 51 cells,
	 * and position 50 is view type 1.
	 */
	private class VideoAdapter extends BaseAdapter{
		boolean first=true;
		public int getCount() {
			return videos.size()==0 ? 0 : videos.size()+(moreAvailable ? 1 : 0);
		}
		public long getItemId(int pos) {
			return pos;
		}
		public Object getItem(int position) {
			return null;
		}
		@Override
		public int getItemViewType(int item) {
			// Two view types keep the grid from reusing a spinner cell as a video card or the
			// other way round.
			return item==videos.size() ? 1 : 0;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		public View getView(int pos, View view, ViewGroup parent) {
			if(pos==videos.size()){
				if(view==null){
					FrameLayout layout=new FrameLayout(getContext());
					ProgressBar pb=new ProgressBar(getContext());
					layout.addView(pb, new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30), Gravity.CENTER));
					layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, Global.scale(50)));
					view=layout;
				}else{
					view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, Global.scale(50)));
				}
			}else{
				// views created right after a data change are tagged and never reused
				if(view==null || view.findViewById(R.id.album_title)==null || (view!=null && "stale".equals(view.getTag()))){
					view=LayoutInflater.from(getContext()).inflate(R.layout.video_list_item, null);
				}
				if(first){
					view.setTag("stale");
					// first is reset by notifyDataSetChanged and cleared 100 ms after a card is
					// bound, so only cards made in that window get the tag.
					view.postDelayed(new Runnable(){
						public void run(){
							first=false;
						}
					}, 100);
				}
				// Every card gets the height from updateSizes, so the grid rows stay even.
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, itemHeight));
				VideoFile v=null;
				try{
					v=videos.get(pos);
				}catch(Exception x){}
				if(v==null){
					Log.e("vk", "DAFUQ");
					return view;
				}
				String d;
				// Durations over an hour show hours: 3725 gives 1:02:05 and 125 gives 2:05, but
				// exactly 3600 gives 60:00.
				if(v.duration>3600)
					d=String.format("%d:%02d:%02d", v.duration/3600, (v.duration%3600)/60, v.duration%60);
				else
					d=String.format("%d:%02d", v.duration/60, v.duration%60);
				((TextView)view.findViewById(R.id.album_title)).setText(v.title);
				((TextView)view.findViewById(R.id.album_qty)).setText(v.views>0 ? Global.langPlural(R.array.video_views, v.views, getResources()) : getResources().getString(R.string.no_views));
				((TextView)view.findViewById(R.id.video_duration)).setText(d);
				view.findViewById(R.id.video_duration).setVisibility(v.duration>0 ? View.VISIBLE : View.GONE);
				// A bitmap already in the loader's cache is shown at once; otherwise a flat color
				// stays until imageLoaded replaces it.
				if(imgWrapper.isAlreadyLoaded(v.urlBigThumb)){
					((ImageView)view.findViewById(R.id.album_thumb)).setImageBitmap(imgWrapper.get(v.urlBigThumb));
				}else
					((ImageView)view.findViewById(R.id.album_thumb)).setImageDrawable(new ColorDrawable(0xFFF2F2F2));
				// The position tag is what actionsClickListener reads to find the video.
				view.findViewById(R.id.album_actions).setTag(pos);
				view.findViewById(R.id.album_actions).setVisibility(selectMode ? View.GONE : View.VISIBLE);
				view.findViewById(R.id.album_actions).setOnClickListener(actionsClickListener);
			}
			return view;
		}
		/**
		 * Resetting first makes cards built right after a data change get the tag.
		 */
		public void notifyDataSetChanged(){
			first=true;
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * The host supplies the add-video dialog for the empty view's button and the comments screen,
	 * with the resolved owner name, photo and referer.
	 */
	public interface VideoViewCallback{
		public void showAddDialog();
		public void openComments(VideoFile file, String ownerName, String ownerPhoto, String source);
	}

	/**
	 * Acts on an IME action (null event) or key-down only, so a key's up event does not repeat it,
	 * and only when the query changed. An empty query restores listVideos; otherwise globalSearch
	 * runs. The event is always consumed.
	 */
	public boolean onEditorAction(TextView view, int actID, KeyEvent event) {
		if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){
			String sq=view.getText().toString();
			if(!sq.equals(searchQuery)){
				searchQuery=sq;
				numLocal=0;
				footerView.getChildAt(0).setVisibility(View.GONE);
				videos.clear();
				if(sq.length()==0){
					videos.addAll(listVideos);
					updateList();
					emptyView.setText(uid==Global.uid ? R.string.no_videos_me : R.string.no_videos);
					emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
				}else{
					updateList();
					emptyView.setVisibility(View.GONE);
					// the results take the list's place when they come, with the search's empty text
					globalSearch(sq);
				}
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		return true;
	}

	/**
	 * Puts the full listVideos back into view and clears searchQuery, so loadData and item clicks
	 * return to list mode.
	 */
	public void localSearch(String q) {
		localSearchQuery=q;
		videos.clear();
		videos.addAll(listVideos);
		updateList();
		searchQuery="";
		scrollToTop();
	}
	
	/**
	 * Counts listVideos, the non-search list, not what the grid shows during a search.
	 */
	public int getCount(){
		return listVideos.size();
	}
}
