package com.syvitix.androidgvnu.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.LongPollService;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.GroupInvitation;
import com.syvitix.androidgvnu.api.GroupsGetInvites;
import com.syvitix.androidgvnu.api.GroupsJoin;
import com.syvitix.androidgvnu.api.GroupsLeave;
import com.syvitix.androidgvnu.cache.Cache;
import com.syvitix.androidgvnu.cache.GroupsCache;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupInvitationsFragment extends SherlockFragment implements View.OnClickListener, RefreshableListView.OnRefreshListener{

	private ListImageLoaderWrapper imgLoader;
	private RefreshableListView list;
	private ProgressBar bigProgress;
	private ArrayList<GroupInvitation> reqs=new ArrayList<GroupInvitation>();
	private FrameLayout footerView;
	private FrameLayout contentView;
	private boolean dataLoading=false;
	private APIRequest currentReq;
	private boolean moreAvailable=false;
	private boolean refreshing=false;
	private int lastUpdate=(int) (System.currentTimeMillis()/1000);
	private boolean loaded=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView=new FrameLayout(getActivity());
		contentView.setBackgroundColor(0xffe5e5e5);
		footerView=new FrameLayout(getActivity());
		ProgressBar footerProgress=new ProgressBar(getActivity());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		footerProgress.setLayoutParams(lp);
		footerView.setBackgroundResource(R.drawable.bottom_shadow);
		footerView.setPadding(Global.scale(7), Global.scale(10), Global.scale(7), Global.scale(7));
		footerView.addView(footerProgress);
		footerView.setVisibility(View.GONE);
		list=new RefreshableListView(getActivity());
		// Footers must be added before setAdapter on older Android versions, so this order is
		// required; the list then wraps the adapter in a HeaderViewListAdapter.
		list.addFooterView(footerView);
		list.setAdapter(new InvitationsAdapter());
		
		list.setDivider(null);
		if(android.os.Build.VERSION.SDK_INT<11)
			list.setBackgroundColor(0xffe5e5e5);
		// A cache color hint matching the background keeps rows from turning black while scrolling
		// on older list drawing.
		list.setCacheColorHint(0xffe5e5e5);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnRefreshListener(this);
		list.setSelector(R.drawable.highlight_post);
		list.setDrawSelectorOnTop(true);
		contentView.addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Bundle args=new Bundle();
				// The row id is the group id from getItemId, passed negated.
				args.putInt("id", (int)-id);
				Navigate.to("ProfileFragment", args, getActivity());
			}
		});
		
		// moreAvailable is never set true in this class, so reaching the last item does not start
		// loadData.
		moreAvailable=false;
		imgLoader=new ListImageLoaderWrapper(new InvitationPhotosAdapter(), list, new ListImageLoaderWrapper.Listener(){
			@Override
			public void onScrollStarted() {
			}
			@Override
			public void onScrollStopped() {
			}
			@Override
			public void onScrolledToLastItem() {
				if(moreAvailable)
					loadData();
			}
			
		});
		
		bigProgress=new ProgressBar(getActivity());
		lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp);
		// onCreateView can run again while fields survive, so the big spinner stays hidden once
		// data has arrived.
		bigProgress.setVisibility(loaded ? View.GONE : View.VISIBLE);
		contentView.addView(bigProgress);
		return contentView;
	}
	public void loadData(){
		dataLoading=true;
		currentReq=new GroupsGetInvites().setCallback(new GroupsGetInvites.Callback(){
			@Override
			public void success(ArrayList<GroupInvitation> invitations) {
				currentReq=null;
				
				// Each successful load replaces the whole list; there is no paging.
				reqs.clear();
				reqs.addAll(invitations);
				updateList();
				dataLoading=false;
				Global.showViewAnimated(bigProgress, false, 300);
				loaded=true;
				if(list!=null){
					if(refreshing){
						refreshing=false;
						list.refreshDone();
					}
					// Only receivers holding the ACCESS_DATA permission get this broadcast.
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.GROUP_INVITES_CHANGED"), "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				currentReq=null;
				dataLoading=false;
				// A failed pull ends too, so the next pull can start.
				if(refreshing && list!=null){
					refreshing=false;
					list.refreshDone();
				}
			}
		}).exec(getActivity());
	}
	public void updateList(){
		// Callbacks may arrive after the fragment is detached, when getActivity is null.
		if(getActivity()==null)
			return;
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				imgLoader.updateImages();
			}
		});
	}
	private class InvitationsAdapter extends MultiSectionAdapter{
		@Override
		public View getView(int section, int position, View convertView) {
			// Tags and listeners are set only when a view is inflated; recycled views keep them.
			if(convertView==null){			
				convertView=View.inflate(getActivity(), R.layout.groups_invite_item, null);
				convertView.findViewById(R.id.friend_req_btn_add).setTag("add");
				convertView.findViewById(R.id.friend_req_btn_add).setOnClickListener(GroupInvitationsFragment.this);
				convertView.findViewById(R.id.friend_req_btn_add2).setTag("unsure");
				convertView.findViewById(R.id.friend_req_btn_add2).setOnClickListener(GroupInvitationsFragment.this);
				convertView.findViewById(R.id.friend_req_btn_decline).setTag("decline");
				convertView.findViewById(R.id.friend_req_btn_decline).setOnClickListener(GroupInvitationsFragment.this);
				// Each button keeps its row view, so onClick can read the group id from the row's
				// tag, which always holds the group currently shown.
				convertView.findViewById(R.id.friend_req_btn_add).setTag(R.id.freqs_tag_parent, convertView);
				convertView.findViewById(R.id.friend_req_btn_add2).setTag(R.id.freqs_tag_parent, convertView);
				convertView.findViewById(R.id.friend_req_btn_decline).setTag(R.id.freqs_tag_parent, convertView);
			}
			GroupInvitation req=reqs.get(position);
			((TextView)convertView.findViewById(R.id.friend_req_name)).setText(req.group.name);
			// Type 1 rows show the extra "unsure" button and the event accept label.
			if(req.group.type==1){
				convertView.findViewById(R.id.friend_req_btn_add2).setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.req_add_btn_text)).setText(R.string.group_inv_event_accept);
			}else{
				convertView.findViewById(R.id.friend_req_btn_add2).setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.req_add_btn_text)).setText(R.string.group_inv_accept);
			}
			((TextView)convertView.findViewById(R.id.friend_req_info)).setText(getResources().getString(R.string.group_invites_you, req.inviter.fullName));
			((TextView)convertView.findViewById(R.id.friend_req_nmutual)).setText(Global.langPlural(R.array.group_members, req.size, getResources()));
			ViewFlipper flipper=(ViewFlipper)convertView.findViewById(R.id.friend_req_flipper);
			
			// Animations are cleared so a recycled row jumps straight to its state, then restored
			// so a later click animates.
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			// state: 0 - pending, 1 - in progress, 2 - joined, 3 - declined, 4 - not sure
			switch(req.state){
			case 0:
				flipper.setDisplayedChild(0);
				break;
			case 1:
				flipper.setDisplayedChild(1);
				break;
			case 2:
			case 3:
			case 4:
				flipper.setDisplayedChild(2);
				break;
			}
			flipper.setInAnimation(getActivity(), R.anim.push_up_in);
			flipper.setOutAnimation(getActivity(), R.anim.push_up_out);
			
			
			// Not sure (4) shows the same accepted text as joined (2).
			if(req.state==2 || req.state==4)
				((TextView)flipper.findViewById(R.id.friend_req_result_text)).setText(R.string.friend_req_accepted);
			if(req.state==3)
				((TextView)flipper.findViewById(R.id.friend_req_result_text)).setText(R.string.friend_req_declined);
			if(imgLoader.isAlreadyLoaded(req.group.photo)){
				((ImageView)convertView.findViewById(R.id.friend_req_photo)).setImageBitmap(imgLoader.get(req.group.photo));
			}else{
				((ImageView)convertView.findViewById(R.id.friend_req_photo)).setImageResource(R.drawable.group_placeholder);
			}
			// onClick reads this group id through the buttons' parent tag.
			convertView.setTag(req.group.id);
			return convertView;
		}
		@Override
		public String getSectionTitle(int section) {
			if(section==1)
				return getResources().getString(R.string.suggest_friends);
			return null;
		}
		@Override
		public int getSectionCount() {
			return 1;
		}
		@Override
		public int getItemCount(int section) {
			return reqs.size();
		}
		@Override
		public long getItemId(int section, int position) {
			// An out-of-range position yields 0 instead of throwing.
			try{
				return reqs.get(position).group.id;
			}catch(Exception x){}
			return 0;
		}
		@Override
		public boolean isSectionHeaderVisible(int section) {
			return false;
		}
	}
	private class InvitationPhotosAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount() {
			return reqs.size();
		}
		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}
		@Override
		public String getImageURL(int item, int image) {
			return image==0 ? reqs.get(item).group.photo : null;
		}
		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bitmap) {
			if(getActivity()==null || list==null)
				return;
			// List positions are turned into reqs indices by removing header rows; images for rows
			// off screen are picked up later in getView through isAlreadyLoaded.
			int vstart=list.getFirstVisiblePosition()-list.getHeaderViewsCount();
			int vend=list.getLastVisiblePosition()-list.getHeaderViewsCount();
			if(item>=vstart && item<=vend){
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The +1 skips one leading child before the first invitation row.
						View view=list.getChildAt(item-list.getFirstVisiblePosition()+1);
						if(view==null || view.findViewById(R.id.friend_req_photo)==null)
							return;
						if(image==0)
							((ImageView)view.findViewById(R.id.friend_req_photo)).setImageBitmap(bitmap);
						else
							getMImageView(image-1, view).setImageBitmap(bitmap);
					}
				});
			}
		}	
	}
	private ImageView getMImageView(int num, View view){
		switch(num){
			case 0:
				return (ImageView)view.findViewById(R.id.friend_req_mf1);
			case 1:
				return (ImageView)view.findViewById(R.id.friend_req_mf2);
			case 2:
				return (ImageView)view.findViewById(R.id.friend_req_mf3);
			case 3:
				return (ImageView)view.findViewById(R.id.friend_req_mf4);
			case 4:
				return (ImageView)view.findViewById(R.id.friend_req_mf5);
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		// The button's plain tag holds the action ("add", "unsure", "decline"); freqs_tag_parent
		// holds its row.
		final int gid=(Integer)((View)v.getTag(R.id.freqs_tag_parent)).getTag();
		boolean isSuggestion=false;
		GroupInvitation req=null;
		for(GroupInvitation _req:reqs){
			if(_req.group.id==gid){
				req=_req;
				break;
			}
		}
		req.state=1;
		
		// Both "add" and "unsure" join the group; "unsure" also sends the not-sure flag.
		if("add".equals(v.getTag().toString()) || "unsure".equals(v.getTag().toString())){
			animateStateTransition((View)v.getTag(R.id.freqs_tag_parent), true, isSuggestion);
			final boolean unsure="unsure".equals(v.getTag().toString());
			final GroupInvitation fReq=req;
			// State is set before the request finishes, so a rebuilt row shows the result panel at
			// once.
			req.state=unsure ? 4 : 2;
			new GroupsJoin(req.group.id, unsure).setCallback(new GroupsJoin.Callback(){
				@Override
				public void success() {
					GroupsCache.add(fReq.group, getActivity());
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.GROUP_INVITES_CHANGED"));
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.GROUP_LIST_CHANGED"));
					// The invitation counter drops only after the server accepts the join.
					LongPollService.numGroupInvitations--;
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.COUNTERS_UPDATED"));
				}
				@Override
				public void fail(int ecode, String emsg) {
					// On failure the row keeps its joined state and the same groups.join
					// parameters are stored with Cache.putApiRequest; the group id is sent as a
					// string.
					try{
						JSONObject args=new JSONObject();
						args.put("group_id", gid+"");
						if(unsure)
							args.put("not_sure", "1");
						Cache.putApiRequest("groups.join", args, null, null);
					}catch(Exception x){}
				}
			}).exec();
		}
		if("decline".equals(v.getTag().toString())){
			animateStateTransition((View)v.getTag(R.id.freqs_tag_parent), false, isSuggestion);
			req.state=3;
			// Declining an invitation is done with GroupsLeave.
			new GroupsLeave(gid).setCallback(new GroupsLeave.Callback(){
				@Override
				public void success() {
					LongPollService.numGroupInvitations--;
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.COUNTERS_UPDATED"));
				}
				@Override
				public void fail(int ecode, String emsg) {
					// On failure the row stays declined and the groups.leave parameters are stored
					// with Cache.putApiRequest.
					try{
						JSONObject args=new JSONObject();
						args.put("group_id", gid+"");
						Cache.putApiRequest("groups.leave", args, null, null);
					}catch(Exception x){}
				}
			}).exec();
		}
	}
	private void animateStateTransition(View view, boolean approved, boolean suggestion){
		ViewFlipper flipper=(ViewFlipper)view.findViewById(R.id.friend_req_flipper);
		((TextView)flipper.findViewById(R.id.friend_req_result_text)).setText(suggestion ? R.string.friend_req_sent : (approved ? R.string.friend_req_accepted : R.string.friend_req_declined));
		((TextView)flipper.findViewById(R.id.friend_req_result_text)).setTextColor(0xff999999);
		// The flipper already holds the push-up animations set in getView, so this switch is
		// animated.
		flipper.setDisplayedChild(2);
	}
	@Override
	public void onRefresh() {
		// The flag makes the next successful load call refreshDone.
		refreshing=true;
		loadData();
	}
	@Override
	public String getLastUpdatedTime() {
		return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Image loading is paused while the fragment is not visible.
		imgLoader.deactivate();
	}
	@Override
	public void onResume() {
		super.onResume();
		imgLoader.activate();
		((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
	}
	@Override
	public void onScrolled(float position) {}
	
}
