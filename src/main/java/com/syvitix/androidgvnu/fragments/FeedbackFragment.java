/*
 * Builds a two-tab screen with a tab strip above a ViewPager: page 0 holds a NotificationsView and
 * page 1 holds a NewsView switched to comments mode. All views are created once in onAttach and
 * reused, so onCreateView only returns the prepared layout and the adapter attaches and detaches
 * the same two instances. The comments page loads its data only the first time it is selected. The
 * filter menu item is visible only on page 0, and the filter dialog saves the chosen categories to
 * preferences and then refreshes the notifications page.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.NewsView;
import com.syvitix.androidgvnu.NotificationsView;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKAlertDialog;

import java.util.ArrayList;

public class FeedbackFragment extends SherlockFragment{
    private LinearLayout contentView;
    private NewsView commentsView;
    private NotificationsView notifyView;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    /**
     * commentsLoaded makes the comments load happen once; showFilter starts true because the pager
     * opens on page 0, and onPrepareOptionsMenu reads it.
     */
    private boolean commentsLoaded=false;
    private boolean showFilter=true;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        SherlockFragmentActivity sherlockActivity=getSherlockActivity();
        sherlockActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        sherlockActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.setTitle(R.string.feedback);
        ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(502);
        contentView=new LinearLayout(activity);
        commentsView=new NewsView(activity);
        commentsView.setCommentsMode(true);
        notifyView=new NotificationsView(activity);
        // When the static notifications list is null or empty, loadData(false) runs first and its
        // result decides whether refresh runs; when the list already has items, refresh always
        // runs.
        boolean load=true;
        if(NotificationsView.notifications==null || NotificationsView.notifications.size()==0){
            load=notifyView.loadData(false);
        }
        if(load)
            notifyView.refresh();
        pager=new ViewPager(activity);
        pager.setAdapter(new FeedbackPagerAdapter());
        tabs=new PagerSlidingTabStrip(activity);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Selecting page 1 loads comments only on the first visit; later visits keep the
                // content already loaded.
                if(i==1 && !commentsLoaded){
                    commentsView.loadData(true);
                    commentsLoaded=true;
                }
                showFilter=i==0;
                // Rebuilding the menu reruns onPrepareOptionsMenu, so the filter item hides on
                // page 1 and shows again on page 0.
                getSherlockActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        tabs.setBackgroundResource(R.color.tab_bg);
        tabs.setIndicatorColorResource(R.color.tab_indicator);
        contentView.setOrientation(LinearLayout.VERTICAL);
        // The tab strip gets a fixed height of 48 passed through Global.scale, and the pager fills
        // the remaining space below it.
        contentView.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Global.scale(48f)));
        contentView.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // Without this call the fragment's menu callbacks are not invoked and the filter item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.replies, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.filter).setVisible(showFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.filter){
            showFilter();
            return true;
        }
        return false;
    }

    private void showFilter(){
        final String[] opts={getString(R.string.wall),getString(R.string.mentions),getString(R.string.comments),getString(R.string.likes),getString(R.string.reposts),getString(R.string.followers)};
        // The setting is a comma-separated list of tokens whose default enables all six options;
        // "followers|friends" stays a single token because the split is on commas only.
        String[] setting=getActivity().getSharedPreferences((String)null, Context.MODE_PRIVATE).getString("notifications_filter", "wall,mentions,comments,likes,reposts,followers|friends").split(",");
        ArrayList<String> sett=new ArrayList<String>();
        for(String val:setting){
            sett.add(val);
        }
        // optsVals must keep the same order and length as opts, because dialog row i maps to
        // optsVals[i].
        final String[] optsVals={"wall","mentions","comments","likes","reposts","followers|friends"};

        // Each checkbox starts checked when its token is in the stored list, e.g. a stored
        // "wall,likes" checks rows 0 and 3.
        final boolean[] vals=new boolean[optsVals.length];
        for(int i=0;i<vals.length;i++){
            vals[i]=sett.contains(optsVals[i]);
        }
        new VKAlertDialog.Builder(getActivity())
                .setTitle(R.string.filter)
                .setMultiChoiceItems(opts, vals, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        // The checkbox state is kept in the shared vals array; pressing cancel
                        // writes nothing to preferences.
                        vals[i]=b;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The checked tokens are rebuilt in optsVals order, so checking only
                        // mentions and reposts stores "mentions,reposts".
                        ArrayList<String> sett=new ArrayList<String>();
                        for(int k=0;k<vals.length;k++){
                            if(vals[k])
                                sett.add(optsVals[k]);
                        }
                        getActivity().getSharedPreferences((String)null, Context.MODE_PRIVATE).edit().putString("notifications_filter", TextUtils.join(",", sett)).commit();
                        notifyView.refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the same layout that onAttach built, rather than inflating a new one.
        return contentView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Both child views get the fragment's pause and resume calls, whichever page is showing.
        notifyView.onPause();
        commentsView.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        notifyView.onResume();
        commentsView.onResume();
    }

    /**
     * Maps the fixed two pages to the two prebuilt views instead of creating new views per page.
     */
    private class FeedbackPagerAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view==o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v=null;
            switch(position){
                case 0:
                    v=notifyView;
                    break;
                case 1:
                    v=commentsView;
            }
            // A position outside 0 and 1 would leave v null, but getCount limits positions to
            // those two.
            container.addView(v);
            return v;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title=null;
            switch(position){
                case 0:
                    title=getString(R.string.replies);
                    break;
                case 1:
                    title=getString(R.string.comments);
                    break;
            }
            return title;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v=null;
            switch(position){
                case 0:
                    v=notifyView;
                    break;
                case 1:
                    v=commentsView;
            }
            // Detaches the same instance that instantiateItem added, so the view can be attached
            // again later.
            container.removeView(v);
        }
    }
}
