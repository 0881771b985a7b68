package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.LongPollService;
import com.syvitix.androidgvnu.MultiSectionImageLoaderAdapter;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.FriendRequest;
import com.syvitix.androidgvnu.api.FriendsAdd;
import com.syvitix.androidgvnu.api.FriendsDelete;
import com.syvitix.androidgvnu.api.FriendsDeleteAllRequests;
import com.syvitix.androidgvnu.api.FriendsGetRequests;
import com.syvitix.androidgvnu.cache.Cache;
import com.syvitix.androidgvnu.data.Friends;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;
import com.syvitix.androidgvnu.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Shows three list sections: 0 is recommendations, 1 is incoming friend requests, 2 is
 * suggestions. It also handles the add/decline buttons on each row and pull-to-refresh. A
 * FriendRequest.state of 0 maps to flipper child 0, 1 to child 1, and 2 or 3 to child 2, which
 * holds the result text.
 */
public class FriendRequestsFragment extends SherlockFragment implements View.OnClickListener, RefreshableListView.OnRefreshListener {
    private RefreshableListView list;
    private ArrayList<FriendRequest> reqs = new ArrayList<FriendRequest>();
    private FriendRequestsAdapter adapter;
    private FrameLayout footerView;
    private ListImageLoaderWrapper imgLoader;
    private APIRequest currentReq;
    private EmptyView noReqsView;
    private ProgressBar bigProgress;
    private View markAllViewedBtn;
    private Vector<View> visibleViews = new Vector<View>();
    private Vector<Integer> visibleIDs = new Vector<Integer>();
    private boolean dataLoading = false;
    private boolean moreAvailable = false;
    private boolean refreshing = false;
    private boolean loaded = false;
    private FrameLayout wrap;
    private FrameLayout contentView;
    /**
     * Kept in seconds since the epoch, the unit getLastUpdatedTime passes to
     * Global.langDateRelativeNoDiff.
     */
    private int lastUpdate = (int) (System.currentTimeMillis() / 1000L);
    ArrayList<FriendRequest> recommends=new ArrayList<FriendRequest>();
    ArrayList<FriendRequest> suggestions=new ArrayList<FriendRequest>();
    private boolean showMoreRecommends=false;
    private boolean onlyRecommends=false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("vk", this + " onAttach");
        // Without a "tab" argument the fragment runs on its own screen and sets the activity
        // title. With "recommends" it lists only recommendations and starts loading at once, while
        // still attaching. getArguments() must not be null here.
        if(!getArguments().containsKey("tab")){
            if(getArguments().getBoolean("recommends")){
                onlyRecommends=true;
                activity.setTitle(R.string.friends_recommend);
                loadData();
            }else{
                activity.setTitle(R.string.sett_friend_requests);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending page load so its callback stops touching a destroyed fragment.
        if (currentReq != null) {
            currentReq.cancel();
            currentReq = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = new FrameLayout(getActivity());
        contentView.setBackgroundColor(getResources().getColor(R.color.cards_bg));

        footerView = new FrameLayout(getActivity());
        ProgressBar progress = new ProgressBar(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
        lp.gravity = Gravity.CENTER;
        lp.topMargin = lp.bottomMargin = Global.scale(10);
        progress.setLayoutParams(lp);
        footerView.addView(progress);
        // The footer stays hidden until the first successful load decides what it shows.
        footerView.setVisibility(View.GONE);
        View markAllViewed=View.inflate(getActivity(), R.layout.friend_req_show_all, null);
        ((TextView)markAllViewed.findViewById(R.id.text)).setText(R.string.friend_reqs_mark_viewed);
        markAllViewed.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        footerView.addView(markAllViewed);
        // INVISIBLE, not GONE, so the button keeps its space behind the spinner that is child 0 of
        // the footer.
        markAllViewed.setVisibility(View.INVISIBLE);
        markAllViewedBtn=markAllViewed;
        markAllViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllAsViewed();
            }
        });

        list = new RefreshableListView(getActivity());
        list.addFooterView(footerView);
        list.setAdapter(adapter = new FriendRequestsAdapter());
        list.setDivider(null);
        // Older platforms need the card background on the list and cache hint, or rows flash dark
        // while scrolling.
        if (Build.VERSION.SDK_INT < 11) {
            list.setBackgroundColor(getResources().getColor(R.color.cards_bg));
            list.setCacheColorHint(getResources().getColor(R.color.cards_bg));
        }
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnRefreshListener(this);
        list.setSelector(R.drawable.highlight_post);
        list.setDrawSelectorOnTop(true);

        wrap = new FrameLayout(getActivity());
        wrap.addView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // id -1 is the "show all recommendations" row
                if(id==-1){
                    Bundle args=new Bundle();
                    args.putBoolean("recommends", true);
                    Navigate.to("FriendRequestsFragment", args, getActivity());
                }else{
                    Bundle args=new Bundle();
                    args.putInt("id", (int) id);
                    Navigate.to("ProfileFragment", args, getActivity());
                }
            }
        });


        // Paging stays off after a view is rebuilt until a load succeeds again, so scrolling alone
        // does not fetch.
        moreAvailable = false;
        imgLoader = new ListImageLoaderWrapper(new FriendReqPhotosAdapter(), list, new ListImageLoaderWrapper.Listener() {
            @Override
            public void onScrollStarted() {
            }

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onScrolledToLastItem() {
                if (FriendRequestsFragment.this.moreAvailable) FriendRequestsFragment.this.loadData();
            }
        });

        noReqsView = EmptyView.create(getActivity());
        noReqsView.setText(R.string.empty_list);
        noReqsView.setVisibility(View.GONE);
        wrap.addView(noReqsView);

        contentView.addView(wrap);
        // The list and the big spinner are shown as opposites, keyed on whether any load has
        // succeeded.
        wrap.setVisibility(loaded ? View.VISIBLE : View.GONE);

        bigProgress = new ProgressBar(getActivity());
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER;
        bigProgress.setLayoutParams(lp2);
        bigProgress.setVisibility(loaded ? View.GONE : View.VISIBLE);
        contentView.addView(bigProgress);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Callbacks that outlive the view check these fields for null before touching the UI.
        list = null;
        adapter = null;
        footerView = null;
        noReqsView = null;
        imgLoader = null;
        bigProgress = null;
        markAllViewedBtn = null;
        wrap = null;
        contentView = null;
        super.onDestroyView();
    }

    public void loadData() {
        dataLoading = true;
        // A refresh restarts at offset 0. Otherwise the offset is the number of requests kept so
        // far, which can be smaller than the number fetched once duplicates are dropped. The page
        // size is 20.
        currentReq = new FriendsGetRequests(refreshing ? 0 : reqs.size(), 20, onlyRecommends)
                .setCallback(new FriendsGetRequests.Callback() {
                    @Override
                    public void success(ArrayList<FriendRequest> newReqs, ArrayList<FriendRequest> recoms, int recommCount) {
                        // The first page or a refresh replaces requests and suggestions.
                        // Recommendations are replaced only on refresh and are appended otherwise.
                        if (FriendRequestsFragment.this.reqs.size() == 0 || refreshing) {
                            reqs.clear();
                            suggestions.clear();
                        }
                        if(refreshing){
                            recommends.clear();
                        }
                        recommends.addAll(recoms);
                        // More than three recommendations adds one extra "show all" row to section
                        // 0. It is never added in recommendations-only mode.
                        showMoreRecommends=recommCount>3 && !onlyRecommends;

						// skip requests that are already in the list
						ArrayList<FriendRequest> newReqs2=new ArrayList<FriendRequest>();
						ArrayList<Integer> arrUid=new ArrayList<Integer>();
						for(FriendRequest fr:FriendRequestsFragment.this.reqs){
							arrUid.add(fr.profile.uid);
						}
						for(FriendRequest fr:newReqs){
							if(!arrUid.contains(fr.profile.uid)){
								arrUid.add(fr.profile.uid);
								newReqs2.add(fr);	
							}
						}
                        FriendRequestsFragment.this.reqs.addAll(newReqs2);

                        FriendRequestsFragment.this.dataLoading = false;
                        // Paging goes on while the server returns anything. If the global counter
                        // is above 100, it also stops once the loaded count reaches it. Example:
                        // counter 150 and 150 loaded stops. Counter 80 keeps going until a page
                        // comes back empty.
                        FriendRequestsFragment.this.moreAvailable = newReqs.size() > 0 && (LongPollService.numFriendRequests<=100 || LongPollService.numFriendRequests > FriendRequestsFragment.this.reqs.size());
                        FriendRequestsFragment.this.loaded = true;
                        // The lists are already updated at this point, so a later view recreation
                        // shows this data even though no UI update runs now.
                        if (getActivity() == null) {
                            Log.w("vk", "getActivity==null");
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The view may have been destroyed between the callback and this
                                // runnable.
                                if (FriendRequestsFragment.this.list == null) return;
                                bigProgress.setVisibility(View.GONE);
                                wrap.setVisibility(View.VISIBLE);
                                updateList();
                                Log.i("vk","more="+moreAvailable+" ["+LongPollService.numFriendRequests+" | "+reqs.size()+"]");
                                // The "mark all viewed" button appears only when every page is
                                // loaded and more than 10 requests are listed.
                                markAllViewedBtn.setVisibility(moreAvailable || FriendRequestsFragment.this.reqs.size()<=10 ? View.GONE : View.VISIBLE);
                                FriendRequestsFragment.this.footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
                                // INVISIBLE keeps the footer's height even when the list is empty.
                                footerView.setVisibility(FriendRequestsFragment.this.reqs.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                                if (refreshing) {
                                    FriendRequestsFragment.this.list.refreshDone();
                                    FriendRequestsFragment.this.refreshing = false;
                                }
                            }
                        });
                        currentReq = null;
                    }

                    @Override
                    public void fail(int ecode, String emsg) {
                        FriendRequestsFragment.this.dataLoading = false;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FriendRequestsFragment.this.bigProgress.setVisibility(View.GONE);
                                    if (refreshing) {
                                        FriendRequestsFragment.this.list.refreshDone();
                                        FriendRequestsFragment.this.refreshing = false;
                                    }
                                    Toast.makeText(FriendRequestsFragment.this.getActivity(), R.string.err_text, Toast.LENGTH_SHORT).show();
                                }
                            });
                            currentReq = null;
                        }
                    }
                }).exec(getActivity());
    }

    public void updateList() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                imgLoader.updateImages();
                noReqsView.clearAnimation();
                // The empty view also stays visible while the big spinner shows.
                noReqsView.setVisibility(adapter.getCount() > 0 && bigProgress.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void markAllAsViewed() {
        new FriendsDeleteAllRequests().setCallback(new FriendsDeleteAllRequests.Callback() {
            @Override
            public void success() {
                // Only untouched rows (state 0) move to the declined state. Rows already being
                // handled keep their state.
                for (FriendRequest fr : FriendRequestsFragment.this.reqs)
                    if (fr.state == 0) fr.state = 3;
                FriendRequestsFragment.this.updateList();
                FriendRequestsFragment.this.footerView.setVisibility(View.GONE);
                VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.FRIEND_REQUESTS_CHANGED"));
            }

            @Override
            public void fail(int code, String error) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(getActivity()).exec(getActivity());
    }

    @Override
    public void onClick(final View v) {
        // Each button's freqs_tag_parent tag is its row, and the row's plain tag is the uid. Both
        // are set in getView.
        int uid = (Integer) ((View) v.getTag(R.id.freqs_tag_parent)).getTag();
        FriendRequest found = null;
        boolean isSuggestion=false;
        // Lookup order is requests, then suggestions, then recommendations. Anything not found
        // among requests is treated as a suggestion for the result text.
        for (FriendRequest req : reqs)
            if (req.profile.uid == uid) {
                found = req;
                break;
            }
        if (found == null){
            found=findInSuggestions(uid);
            if (found != null){
                isSuggestion=true;
            }
        }
        if (found == null){
            found=findInRecommends(uid);
            isSuggestion=true;
        }
        if (found == null){
            return;
        }
        final FriendRequest request=found;
        // Only rows in state 0 react. This ignores repeated taps while a row is being handled or
        // after it is done.
        if (request.state != 0) return;
        request.state = 1;
        // The button's plain tag is "add" or "decline", set once when the row is inflated.
        if ("add".equals(v.getTag().toString())) {
            request.state = 2;
            animateStateTransition((View) v.getTag(R.id.freqs_tag_parent), true, isSuggestion);
            new FriendsAdd(uid, null)
                    .setCallback(new FriendsAdd.Callback() {
                        @Override
                        public void success(int uid, int result) {
                            // Only a result of 2 adds the profile to the local friends data.
                            if(result==2){
                                Friends.add(request.profile);
                            }
                            if (visibleIDs.contains(uid)) ((Integer) ((View) v.getParent()).getTag()).intValue();
                            // Only rows from the requests section lower the unread-request counter
                            // and broadcast the change.
                            boolean isReq = (Boolean) ((View) v.getTag(R.id.freqs_tag_parent)).getTag(R.id.freqs_tag_is_req);
                            if (isReq) {
                                LongPollService.numFriendRequests--;
                                VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.FRIEND_REQUESTS_CHANGED"));
                                VKApplication.context.sendBroadcast(new Intent("com.syvitix.androidgvnu.COUNTERS_UPDATED"));
                            }
                        }

                        @Override
                        public void fail(int ecode, String emsg) {
                            // On failure the call is stored through Cache.putApiRequest with
                            // user_id as a string. Errors while building it are ignored.
                            try {
                                JSONObject o = new JSONObject();
                                o.put("user_id", uid + "");
                                Cache.putApiRequest("friends.add", o, null, null);
                            } catch (Exception x) {
                            }
                        }
                    }).exec(getActivity());
        }
        if ("decline".equals(v.getTag().toString())) {
            animateStateTransition((View) v.getTag(R.id.freqs_tag_parent), false, isSuggestion);
            request.state = 3;
            new FriendsDelete(uid)
                    .setCallback(new FriendsDelete.Callback() {
                        @Override
                        public void success(int uid, int result) {
                            boolean isReq = (Boolean) ((View) v.getTag(R.id.freqs_tag_parent)).getTag(R.id.freqs_tag_is_req);
                            if (isReq) {
                                LongPollService.numFriendRequests--;
                                FriendRequestsFragment.this.getActivity().sendBroadcast(new Intent("com.syvitix.androidgvnu.FRIEND_REQUESTS_CHANGED"));
                                FriendRequestsFragment.this.getActivity().sendBroadcast(new Intent("com.syvitix.androidgvnu.COUNTERS_UPDATED"));
                            }
                        }

                        @Override
                        public void fail(int ecode, String emsg) {
                            try {
                                JSONObject o = new JSONObject();
                                o.put("user_id", uid + "");
                                Cache.putApiRequest("friends.delete", o, null, null);
                            } catch (Exception x) {
                            }
                        }
                    }).exec(getActivity());
        }
    }

    /**
     * Switches the row straight to flipper child 2 and sets its result text. Decline shows the
     * same text in either section. Add shows "sent" for suggestions and "accepted" for requests.
     */
    private void animateStateTransition(View parentView, final boolean accepted, boolean isSuggestion) {
        ViewFlipper flipper = (ViewFlipper) parentView.findViewById(R.id.friend_req_flipper);
        TextView text = (TextView) flipper.findViewById(R.id.friend_req_result_text);
        int textID;
        if(isSuggestion){
            if(accepted){
                textID=R.string.friend_req_sent;
            }else{
                textID=R.string.friend_req_declined;
            }
        }else{
            if(accepted){
                textID=R.string.friend_req_accepted;
            }else{
                textID=R.string.friend_req_declined;
            }
        }
        text.setText(textID);
        ((TextView) flipper.findViewById(R.id.friend_req_result_text)).setTextColor(0xff999999);
        flipper.setDisplayedChild(2);
    }

    /**
     * Maps 0 to 4 onto the five mutual-friend image slots. Any other index gives null.
     */
    private ImageView getMImageView(int num, View parent) {
        return num == 0 ? (ImageView) parent.findViewById(R.id.friend_req_mf1) : num == 1 ? (ImageView) parent.findViewById(R.id.friend_req_mf2) : num == 2 ? (ImageView) parent.findViewById(R.id.friend_req_mf3) : num == 3 ? (ImageView) parent.findViewById(R.id.friend_req_mf4) : num == 4 ? (ImageView) parent.findViewById(R.id.friend_req_mf5) : null;
    }

    private FriendRequest findInRecommends(int uid){
        for(FriendRequest req:recommends){
            if(req.profile.uid==uid)
                return req;
        }
        return null;
    }

    private FriendRequest findInSuggestions(int uid) {
        for (FriendRequest req : suggestions)
            if (req.profile.uid == uid) return req;
        return null;
    }

    private class FriendRequestsAdapter extends MultiSectionAdapter {

        @Override
        public int getSectionCount() {
            return 3;
        }

        @Override
        public int getItemCount(int section) {
            switch (section) {
                // The show-all row, when present, sits after the last recommendation at index
                // recommends.size().
                case 0: return recommends.size()+(showMoreRecommends ? 1 : 0);
                case 1: return reqs.size();
                case 2: return suggestions.size();
            }
            return suggestions.size();
        }

        @Override
        public long getItemId(int section, int position) {
            // -1 identifies the show-all row to the item click handler.
            if(section==0 && position==recommends.size()){
                return -1;
            }
            long uid = 0;
            // If the lookup throws (for example an index out of range), the id falls back to 0.
            try { // anti-crash trick
                uid = section==0 && recommends.size()>0 ? recommends.get(position).profile.uid : (section == 1 && reqs.size() > 0 ? reqs.get(position).profile.uid : suggestions.get(position).profile.uid);
            } catch (Exception x) {
            }
            return uid;
        }

        @Override
        public String getSectionTitle(int section) {
            return section==0 ? getResources().getString(R.string.friends_recommend) : (section==1 ? getResources().getString(R.string.friend_requests) : (section==2 ? getResources().getString(R.string.suggest_friends) : null));
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            // In recommendations-only mode no header is shown for section 0. Section 1's header
            // shows only when recommendations sit above it. Section 2's header shows only when
            // requests sit above it.
            if(section==0 && !onlyRecommends){
                return recommends.size()>0;
            }
            if(section==1)
                return recommends.size()>0 && reqs.size()>0;
            if(section==2) {
                return reqs.size()>0 && suggestions.size()>0;
            }
            return false;
        }

        @Override
        public int getExtraViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int section, int position) {
            // The show-all row uses its own view type so a request row is never handed to it for
            // reuse, and the reverse.
            if(section==0 && position==recommends.size()){
                return 2;
            }
            return 0;
        }

        @Override
        public View getView(int section, int position, View _row) {
            View row=_row;

            if(section==0 && position==recommends.size()){
                row=row==null ? View.inflate(getActivity(), R.layout.friend_req_show_all, null) : row;
                return row;
            }

            boolean viewCreated = row == null;
            row = row == null ? View.inflate(getActivity(), R.layout.friends_req_item, null) : row;

            // Buttons are wired only on a new inflation. Recycled rows keep their listeners and
            // parent tags.
            if (viewCreated) {
                row.findViewById(R.id.friend_req_btn_add).setTag("add");
                row.findViewById(R.id.friend_req_btn_add).setOnClickListener(FriendRequestsFragment.this);
                row.findViewById(R.id.friend_req_btn_decline).setTag("decline");
                row.findViewById(R.id.friend_req_btn_decline).setOnClickListener(FriendRequestsFragment.this);
                row.findViewById(R.id.friend_req_btn_add).setTag(R.id.freqs_tag_parent, row);
                row.findViewById(R.id.friend_req_btn_decline).setTag(R.id.freqs_tag_parent, row);
            }

            FriendRequest req=null;
            switch(section){
                case 0:
                    req=recommends.get(position);
                    break;
                case 1:
                    req=reqs.get(position);
                    break;
                case 2:
                    req=suggestions.get(position);
                    break;
            }


            ((TextView) row.findViewById(R.id.friend_req_name)).setText(req.profile.fullName);
            if (req.info != null) {
                ((TextView) row.findViewById(R.id.friend_req_info)).setText(req.info);
                ((TextView) row.findViewById(R.id.friend_req_info)).setMaxHeight(9000);
            } else {
                ((TextView) row.findViewById(R.id.friend_req_info)).setMaxHeight(0);
            }

            if (req.message != null && req.message.length() > 0) {
                row.findViewById(R.id.friend_req_message).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.friend_req_message)).setText(req.message);
            } else {
                row.findViewById(R.id.friend_req_message).setVisibility(View.GONE);
            }

            if (req.numMutualFriends > 0) {
                row.findViewById(R.id.friend_req_nmutual).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.friend_req_nmutual)).setText(Global.langPlural(R.array.num_mutual_friends_req, req.numMutualFriends, getResources()));
                row.findViewById(R.id.friend_req_mf1).setVisibility(View.VISIBLE);
                // One image slot is shown per mutual friend, up to five. Example: 3 mutual friends
                // shows mf1 to mf3.
                row.findViewById(R.id.friend_req_mf2).setVisibility(req.numMutualFriends > 1 ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.friend_req_mf3).setVisibility(req.numMutualFriends > 2 ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.friend_req_mf4).setVisibility(req.numMutualFriends > 3 ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.friend_req_mf5).setVisibility(req.numMutualFriends > 4 ? View.VISIBLE : View.GONE);
                for (int i = 0; i < req.mutualFriends.length; i++) {
                    if (!imgLoader.isAlreadyLoaded(req.mutualFriends[i].photo)) {
                        getMImageView(i, row).setImageResource(R.drawable.user_placeholder);
                    } else {
                        getMImageView(i, row).setImageBitmap(imgLoader.get(req.mutualFriends[i].photo));
                    }
                }
            } else {
                row.findViewById(R.id.friend_req_nmutual).setVisibility(View.GONE);
                for (int i = 0; i < 5; i++) {
                    getMImageView(i, row).setImageResource(R.drawable.user_placeholder);
                    getMImageView(i, row).setVisibility(View.GONE);
                }
            }

            ViewFlipper flipper = (ViewFlipper) row.findViewById(R.id.friend_req_flipper);
            // Animations are cleared so a recycled row jumps to its state without playing the push
            // animation. They are restored afterwards for animateStateTransition.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            switch (req.state) {
                case 0:
                    flipper.setDisplayedChild(0);
                    break;
                case 1:
                    flipper.setDisplayedChild(1);
                    break;

                case 2:
                case 3:
                    flipper.setDisplayedChild(2);
                    break;
            }
            flipper.setInAnimation(getActivity(), R.anim.push_up_in);
            flipper.setOutAnimation(getActivity(), R.anim.push_up_out);
            if(req.state==2)
                ((TextView) flipper.findViewById(R.id.friend_req_result_text)).setText(section==1 ? R.string.friend_req_accepted : R.string.friend_req_sent);
            if(req.state==3)
                ((TextView) flipper.findViewById(R.id.friend_req_result_text)).setText(R.string.friend_req_declined);

            if (!imgLoader.isAlreadyLoaded(req.profile.photo)) {
                ((ImageView) row.findViewById(R.id.friend_req_photo)).setImageResource(R.drawable.user_placeholder);
            } else {
                ((ImageView) row.findViewById(R.id.friend_req_photo)).setImageBitmap(imgLoader.get(req.profile.photo));
            }

            // onClick reads these tags to find the uid, and the add/decline callbacks read them to
            // tell whether it was a request.
            row.setTag(req.profile.uid);
            row.setTag(R.id.freqs_tag_is_req, section==1);
            return row;
        }

        @Override
        public int getHeaderLayoutResource() {
            return R.layout.list_cards_section_header;
        }
    }

    private class FriendReqPhotosAdapter extends MultiSectionImageLoaderAdapter {

        @Override
        public int getSectionCount() {
            return 3;
        }

        @Override
        public int getItemCount(int section) {
            // Image counts follow the list adapter's sections, so both adapters must agree on
            // section sizes.
            return adapter.getItemCount(section);
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            // The list adapter is nulled in onDestroyView while this loader may still ask.
            return adapter==null ? false : adapter.isSectionHeaderVisible(section);
        }

        @Override
        public int getImageCountForItem(int section, int item) {
            // The show-all row has no images.
            if(section==0 && item==recommends.size())
                return 0;
            FriendRequest req=null;
            switch(section){
                case 0:
                    req=recommends.get(item);
                    break;
                case 1:
                    req=reqs.get(item);
                    break;
                case 2:
                    req=suggestions.get(item);
                    break;
            }
            if (req == null) return 0;
            // Image 0 is the profile photo, followed by at most five mutual friends. Example: 3
            // mutual friends gives 4 images.
            return Math.min(req.mutualFriends != null ? req.mutualFriends.length : 0, 5) + 1;
        }

        @Override
        public String getImageURL(int section, int item, int image) {
            FriendRequest req=null;
            switch(section){
                case 0:
                    req=recommends.get(item);
                    break;
                case 1:
                    req=reqs.get(item);
                    break;
                case 2:
                    req=suggestions.get(item);
                    break;
            }
            // Image indexes past 0 are shifted by one into mutualFriends.
            return image == 0 ? req.profile.photo : req.mutualFriends[image - 1].photo;
        }

        @Override
        public void imageLoaded(final int item, final int image, final Bitmap bmp) {
            if (getActivity() == null) return;
            // Off-screen rows are skipped. getView takes their photos from the loader's cache when
            // they scroll into view. The child index is relative to the first visible position.
            // Example: first visible 4, pos 6 gives child 2.
            int pos = item + list.getHeaderViewsCount();
            if (pos < (list.getFirstVisiblePosition()) || pos > (list.getLastVisiblePosition())) return;
            final View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (row == null || row.findViewById(R.id.friend_req_photo) == null) return;
                    if (image == 0) {
                        ((ImageView) row.findViewById(R.id.friend_req_photo)).setImageBitmap(bmp);
                    } else {
                        getMImageView(image - 1, row).setImageBitmap(bmp);
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        refreshing = true;
        loadData();
    }

    @Override
    public String getLastUpdatedTime() {
        return lastUpdate > 0 ? (getResources().getString(R.string.updated) + " " + Global.langDateRelativeNoDiff(lastUpdate, getResources())) : getResources().getString(R.string.not_updated);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops image loading while paused. onResume turns it back on.
        imgLoader.deactivate();
    }

    @Override
    public void onResume() {
        super.onResume();
        imgLoader.activate();
        ((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
    }

    @Override
    public void onScrolled(float by){
        // Pulling more than 10 scaled pixels fades the empty view and big spinner out, and pulling
        // back fades them in. The tag is 0 while faded and null otherwise, so each fade starts
        // only once. fillAfter keeps the final alpha.
        if(by>Global.scale(10)){
            if(noReqsView.getTag()==null){
                AlphaAnimation a=new AlphaAnimation(1f, 0f);
                a.setFillAfter(true);
                a.setDuration(200);
                if(noReqsView.getVisibility()==View.VISIBLE)
                    noReqsView.startAnimation(a);
                if(bigProgress.getVisibility()==View.VISIBLE)
                    bigProgress.startAnimation(a);
                noReqsView.setTag(0);
            }
        }else{
            if(Integer.valueOf(0).equals(noReqsView.getTag())){
                AlphaAnimation a=new AlphaAnimation(0f, 1f);
                a.setFillAfter(true);
                a.setDuration(200);
                if(noReqsView.getVisibility()==View.VISIBLE)
                    noReqsView.startAnimation(a);
                if(bigProgress.getVisibility()==View.VISIBLE)
                    bigProgress.startAnimation(a);
                noReqsView.setTag(null);
            }
        }
    }
}
