/*
 * Shows the newsfeed ban list of people and groups, and lets the user unban an entry or open its
 * profile. The two lists `users` and `groups` are filled by `NewsfeedGetBanned`. They feed both
 * the visible two-section adapter and a parallel image adapter that drives
 * `ListImageLoaderWrapper`. `onCreate` builds the view tree in code, with the list hidden behind a
 * centered spinner, and then calls `loadData`. `unban` sends `NewsfeedDeleteBan` and removes the
 * matching entry locally on success. The image loader is switched off in `onPause` and on in
 * `onResume`.
 */
package com.syvitix.androidgvnu;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.api.NewsfeedDeleteBan;
import com.syvitix.androidgvnu.api.NewsfeedGetBanned;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;

import java.util.ArrayList;

public class NewsfeedBanlistActivity extends SherlockActivity implements ListImageLoaderWrapper.Listener, ListView.OnItemClickListener {
    private BanListAdapter adapter;
    private ListImageLoaderWrapper imgLoader;
    private FrameLayout contentWrap;
    protected ProgressBar progress;
    protected FrameLayout contentView;
    protected ListView list;
    private TextView emptyView;

    /**
     * Shared by both adapters, by `onItemClick` and by the unban callback. Section 0 always maps
     * to `users` and section 1 to `groups`, so every place that maps sections must keep this
     * order.
     */
    private ArrayList<UserProfile> users=new ArrayList<UserProfile>(), groups=new ArrayList<UserProfile>();
    /**
     * Gives the image loader the same two sections with exactly one photo per row. Its counts must
     * match `BanListAdapter`, or photo requests would point at the wrong rows.
     */
    private class PhotosAdapter extends MultiSectionImageLoaderAdapter {

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getItemCount(int section) {
            switch(section){
                case 0:
                    return users.size();
                case 1:
                    return groups.size();
            }
            return 0;
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            switch(section){
                case 0:
                    return users.size()>0;
                case 1:
                    return groups.size()>0;
            }
            return false;
        }

        @Override
        public int getImageCountForItem(int section, int position) {
            return 1;
        }

        @Override
        public String getImageURL(int section, int position, int image) {
            switch(section){
                case 0:
                    return users.get(position).photo;
                case 1:
                    return groups.get(position).photo;
            }
            return null;
        }

        @Override
        public void imageLoaded(final int item, int image, final Bitmap bitmap) {
            // Only rows on screen are updated here. Rows scrolled off get the bitmap from the
            // loader's cache through `isAlreadyLoaded` when `getView` binds them again.
            if(item>=list.getFirstVisiblePosition() && item<=list.getLastVisiblePosition()){
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        // By the time this runs, the row may have scrolled away or been rebound,
                        // so the child lookup can fail. Any exception is swallowed and that bitmap
                        // is simply not shown.
                        try{
                            ImageView photoView = (ImageView) list.getChildAt(item-list.getFirstVisiblePosition()).findViewById(R.id.flist_item_photo);
                            photoView.setImageBitmap(bitmap);
                        }catch(Exception x){}
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView=new FrameLayout(this);
        contentView.setBackgroundColor(0xffffffff);
        // An optional `"title"` extra replaces the default activity title.
        if(getIntent().hasExtra("title"))
            setTitle(getIntent().getStringExtra("title"));
        setContentView(contentView);
        list = new ListView(this);
        // The wrapper is given the same `ListView` it later listens to for scrolling.
        imgLoader=new ListImageLoaderWrapper(new PhotosAdapter(), list, this);
        list.setAdapter(adapter = new BanListAdapter());
        list.setDivider(new ColorDrawable(0xffe5e5e5));
        list.setDividerHeight(Global.scale(1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            list.setCacheColorHint(0xffffffff);
            list.setBackgroundColor(0xffffffff);
        }
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnScrollListener(imgLoader);
        list.setSelector(R.drawable.highlight);
        list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setOnItemClickListener(this);
        contentWrap=new FrameLayout(this);
        contentWrap.addView(list);
        // Starts invisible so the empty-list text does not flash before data arrives. The load
        // success callback fades this in and fades the spinner out.
        contentWrap.setVisibility(View.INVISIBLE);
        emptyView=new TextView(this);
        emptyView.setTextAppearance(this, R.style.EmptyTextView);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.news_banlist_empty);
        emptyView.setPadding(Global.scale(10),0,Global.scale(10),0);
        contentWrap.addView(emptyView);
        // The list switches to this text whenever the adapter reports no rows, including after the
        // last entry has been unbanned.
        list.setEmptyView(emptyView);
        contentView.addView(contentWrap);
        progress=new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40));
        params.gravity = Gravity.CENTER;
        progress.setLayoutParams(params);
        progress.setVisibility(View.VISIBLE);
        contentView.addView(progress);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button just closes this screen.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return false;
    }

    protected boolean dataLoading=false;
    private void loadData(){
        // On failure only a toast is shown. The spinner stays visible and the content stays
        // hidden, since nothing else reacts to the error.
        new NewsfeedGetBanned().setCallback(new NewsfeedGetBanned.Callback(){
            @Override
            public void success(ArrayList<UserProfile> users, ArrayList<UserProfile> groups) {
                // `addAll` appends rather than replaces. This is correct only because `loadData`
                // runs once, from `onCreate`.
                NewsfeedBanlistActivity.this.users.addAll(users);
                NewsfeedBanlistActivity.this.groups.addAll(groups);
                adapter.notifyDataSetChanged();
                Global.showViewAnimated(contentWrap, true, 300);
                Global.showViewAnimated(progress, false, 300);
                // Runs after the adapter is notified so the loader requests photos for the rows
                // that are now on screen.
                imgLoader.updateImages();
            }

            @Override
            public void fail(int ecode, String emsg) {
                Toast.makeText(NewsfeedBanlistActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).exec(this);
    }

    private void unban(final int id){
        new NewsfeedDeleteBan(id).setCallback(new NewsfeedDeleteBan.Callback(){
            @Override
            public void success() {
                // A positive id is looked up among people and any other id among groups, matching
                // how `getView` chooses placeholders. For example, 42 removes the user with uid
                // 42, while -7 is searched for in `groups`.
                if(id>0){
                    for(UserProfile _p:users){
                        if(_p.uid==id){
                            users.remove(_p);
                            // Stopping right after `remove` keeps the for-each loop from advancing
                            // on a list that was just modified, which would throw
                            // `ConcurrentModificationException`. Only the first matching uid is
                            // removed.
                            break;
                        }
                    }
                    Toast.makeText(NewsfeedBanlistActivity.this, R.string.news_unbanned_user, Toast.LENGTH_LONG).show();
                }else{
                    for(UserProfile _p:groups){
                        if(_p.uid==id){
                            groups.remove(_p);
                            break;
                        }
                    }
                    Toast.makeText(NewsfeedBanlistActivity.this, R.string.news_unbanned_group, Toast.LENGTH_LONG).show();
                }
                // Rows below the removed one shift up, so the images are refreshed for the new
                // visible set.
                adapter.notifyDataSetChanged();
                imgLoader.updateImages();
            }

            @Override
            public void fail(int ecode, String emsg) {
                Toast.makeText(NewsfeedBanlistActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(this).exec(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loader while the activity is not visible. `onResume` turns it back on.
        imgLoader.deactivate();
    }

    @Override
    public void onResume() {
        super.onResume();
        imgLoader.activate();
        // On tablets the whole list is invalidated 10 ms after resuming, which makes every row be
        // rebuilt through `getView`.
        if(Global.isTablet){
            list.postDelayed(new Runnable(){

                @Override
                public void run() {
                    adapter.notifyDataSetInvalidated();
                }
            }, 10);
        }
    }


    protected class BanListAdapter extends MultiSectionAdapter {

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getItemCount(int section) {
            switch(section){
                case 0:
                    return users.size();
                case 1:
                    return groups.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int section, int position) {
            // Every row reports id 0. `onItemClick` ignores the id and looks the entry up by
            // section and position instead.
            return 0;
        }

        @Override
        public String getSectionTitle(int section) {
            switch(section){
                case 0:
                    return getResources().getString(R.string.people);
                case 1:
                    return getResources().getString(R.string.groups);
            }
            return null;
        }

        @Override
        public View getView(int section, int position, View convertView) {
            // The click listener is attached only when a row is first inflated. It reads the
            // button's tag at click time, so a recycled row unbans whichever uid was tagged on it
            // most recently.
            if (convertView == null) {
                convertView = View.inflate(NewsfeedBanlistActivity.this, R.layout.news_banlist_item, null);
                convertView.findViewById(R.id.flist_item_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unban((Integer) view.getTag());
                    }
                });
            }
            convertView.setFocusable(false);
            // Any section other than 0 is read from `groups`.
            UserProfile p=section==0 ? users.get(position) : groups.get(position);
            ((TextView) convertView.findViewById(R.id.flist_item_text)).setText(p.fullName);
            // Uses the cached bitmap right away if the loader has one. Otherwise it shows a
            // placeholder chosen by the uid's sign until `imageLoaded` fills in the photo.
            if (imgLoader.isAlreadyLoaded(p.photo))
                ((ImageView) convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(p.photo));
            else
                ((ImageView) convertView.findViewById(R.id.flist_item_photo)).setImageResource(p.uid>0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
            // The uid is stored as a boxed `Integer`, which the button's click listener casts back
            // for `unban`.
            convertView.findViewById(R.id.flist_item_btn).setTag(p.uid);
            return convertView;
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            switch(section){
                case 0:
                    return users.size()>0;
                case 1:
                    return groups.size()>0;
            }
            return false;
        }
    }

    @Override
    public void onScrolledToLastItem() {}

    @Override
    public void onScrollStarted() {}

    @Override
    public void onScrollStopped() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int _pos, long id) {
        // Header view count is subtracted before `resolveIndex` maps the flat position to a
        // section in `p[0]` and a row in `p[1]`. No header views are added here, so the
        // subtraction is 0.
        int pos=_pos-list.getHeaderViewsCount();
        int[] p=adapter.resolveIndex(pos);
        Bundle b=new Bundle();
        // Passes the tapped entry's uid as `"id"` to `ProfileFragment`, for both people and
        // groups.
        b.putInt("id", (p[0]==0 ? users : groups).get(p[1]).uid);
        Navigate.to("ProfileFragment", b, this);
    }
}
