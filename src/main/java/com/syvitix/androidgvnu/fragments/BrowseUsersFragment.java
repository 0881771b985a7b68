/*
 * Runs a people search screen: a SearchView in the action bar and a filter panel (country, city,
 * gender, age range, relation) feed UsersSearch requests whose results fill a card-style list with
 * lazily loaded photos. Clearing the query, changing the country and, on tablets, the other filter
 * edits go through a 700 ms debounce in searchDelayed; submitting, closing the phone panel and
 * attaching search at once. loadData turns the panel into request parameters, skips a reload whose
 * query and parameters hash the same as last time, and pages onward as the list reaches its end. A
 * normal page fetches 100 users but shows 50, keeping the rest in preloadedResults so the next
 * scroll to the end shows them at once while a further 50 preload. On phones the panel slides over
 * the list beneath a 48-unit button, on tablets it stays at the right edge, and onDestroyView
 * drops the view references and cancels pending work.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.MultiSectionImageLoaderAdapter;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.api.UsersSearch;
import com.syvitix.androidgvnu.data.database.City;
import com.syvitix.androidgvnu.data.database.Country;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.Fonts;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.LoadMoreFooterView;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;
import com.syvitix.androidgvnu.ui.OverlayTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;

/**
 * Implements BackListener so a back press can first close the phone filter panel; the fragment can
 * outlive its views, so asynchronous callbacks check getActivity() or the nulled adapter before
 * touching the UI.
 */
public class BrowseUsersFragment extends SherlockFragment implements BackListener {
    /**
     * content is the root returned by onCreateView; wrap holds the list and its empty view so both
     * can be hidden, dimmed or given margins together while the progress bar and filter panel stay
     * in place.
     */
    private FrameLayout content, wrap;
    private ListView list;
    private UsersAdapter adapter;
    /**
     * searchResults is what the list shows; preloadedResults holds users already fetched but not
     * yet shown, which are appended the next time the list is scrolled to its end.
     */
    private ArrayList<UserProfile> searchResults = new ArrayList<UserProfile>(), preloadedResults = new ArrayList<UserProfile>();
    /**
     * The in-flight UsersSearch, kept so a new search or onDestroyView can cancel it; both
     * callbacks reset it to null.
     */
    private APIRequest currentReq;
    private ProgressBar progress;
    private ListImageLoaderWrapper imgLoader;
    private LoadMoreFooterView loadMoreView;
    private EmptyView empty;
    private SearchView searchView;
    /**
     * The debounced search posted on handler; non-null only while a SearchRunner is waiting, and
     * reused by searchDelayed so repeated edits move one deadline instead of queuing many
     * searches.
     */
    private Runnable delayedSearch;
    /**
     * The filter panel: on phones the inflated layout wrapped with a shadow in a touch-catching
     * LinearLayout, on tablets the inflated layout itself.
     */
    private View extParamsView;
    /**
     * Created only on phones; toggleExtParams swaps its arrow icon.
     */
    private OverlayTextView paramsBtn;

    /**
     * offset is the server index of the next page to request; total is the uncapped count last
     * reported by the server. country, city, relation, ageFrom and ageTo hold filter choices with
     * 0 meaning no filter; country is only used to detect a changed selection and for selectCity,
     * since loadData reads the spinner itself.
     */
    private int offset, total, country, city, relation, ageFrom, ageTo;
    /**
     * dataLoading is true while a request runs; moreAvailable gates paging; isEmpty marks a search
     * with no query and no filters; preloading marks a request whose results go to
     * preloadedResults; preloadOnReady asks for a preload as soon as the current request finishes.
     */
    private boolean dataLoading, moreAvailable, isEmpty = false, preloading, preloadOnReady;
    /**
     * Used for the change hash and isEmpty and updated on submit or when the box is cleared, while
     * the request itself sends the text currently in searchView.
     */
    private String query = "";
    /**
     * Hash of the last loaded query and parameters; -1 marks that nothing has been loaded yet.
     */
    private int prevHash = -1;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the debounced
     * searches.
     */
    private Handler handler=new Handler();

    @Override
    public void onAttach(Activity act){
        super.onAttach(act);
        // While attached, the action bar uses standard navigation, no title and a SearchView as
        // its custom view; onDetach removes the custom view.
        getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        act.setTitle(R.string.search);
        // The action bar's themed context gives the SearchView the action bar's styling.
        searchView=new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search_people));
        searchView.setIconified(false);
        // Reaches SearchView's private fields by reflection to swap the search icon and lighten
        // the hint color; any failure is swallowed and the default look stays.
        try{
            Field fld=SearchView.class.getDeclaredField("mSearchButton");
            fld.setAccessible(true);
            ImageView btn=(ImageView)fld.get(searchView);
            btn.setImageResource(R.drawable.ic_ab_search);
            fld=SearchView.class.getDeclaredField("mSearchPlate");
            fld.setAccessible(true);
            LinearLayout searchPlate=(LinearLayout)fld.get(searchView);
            // Assumes the query text field is the search plate's first child; otherwise the cast
            // throws and the catch skips the tint.
            TextView text=(TextView)searchPlate.getChildAt(0);
            text.setHintTextColor(0x80ffffff);
        }catch(Exception x){}
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query){
                View focus=getActivity().getCurrentFocus();
                BrowseUsersFragment.this.query=query;
                if(focus!=null){
                    InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    focus.clearFocus();
                }
                if(delayedSearch!=null){
                    handler.removeCallbacks(delayedSearch);
                    delayedSearch.run();
                    delayedSearch=null;
                }else{
                    new SearchRunner().run();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText){
                if(newText.length()==0 && !dataLoading){
                    query=newText;
                    searchDelayed();
                }
                return false;
            }

        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean onClose(){
                return true;
            }
        });
        // A near-maximum width lets the SearchView stretch across the whole custom view area
        // instead of its default cap.
        searchView.setMaxWidth(Integer.MAX_VALUE-10);
        // Puts the SearchView into its expanded state, as no menu item expands it here.
        searchView.onActionViewExpanded();
        getSherlockActivity().getSupportActionBar().setCustomView(searchView);
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
        setHasOptionsMenu(true);
        // A "q" argument fills the box without submitting; the loadData below still sends it,
        // because requests read searchView's current text.
        if(getArguments()!=null && getArguments().containsKey("q")){
            query=getArguments().getString("q");
            searchView.setQuery(query, false);
        }
        // Runs before onCreateView, so extParamsView is null and no filters are sent; dataLoading
        // is already true when the views are built, which shows the progress bar instead of the
        // list.
        loadData(true);
    }

    @Override
    public void onDetach(){
        getSherlockActivity().getSupportActionBar().setCustomView(null);
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Re-lays out the tablet side panel with the same rules as onCreateView's tablet branch;
     * Android calls this only when the activity handles configuration changes itself. Portrait
     * (width < height) stacks the region and gender groups and sizes the panel Global.scale(200);
     * landscape lays them side by side at Global.scale(370). wrap takes the panel width as its
     * right margin so the list does not run under the panel, and the progress bar gets half of it
     * as a right margin, pulling it left toward the list area.
     */
    public void onConfigurationChanged(Configuration cfg){
        super.onConfigurationChanged(cfg);
        if(Global.isTablet){
            int min=200, max=370;
            DisplayMetrics dm=getResources().getDisplayMetrics();
            ((LinearLayout)extParamsView.findViewById(R.id.region_wrap)).setOrientation(dm.widthPixels<dm.heightPixels ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            ((LinearLayout)extParamsView.findViewById(R.id.gender_wrap)).setOrientation(dm.widthPixels<dm.heightPixels ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            int margin=Global.scale(dm.widthPixels<dm.heightPixels ? min : max);
            FrameLayout.LayoutParams wlp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
            wlp.rightMargin=margin;
            wrap.setLayoutParams(wlp);
            FrameLayout.LayoutParams xlp=new FrameLayout.LayoutParams(margin, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP);
            extParamsView.setLayoutParams(xlp);
            ((ViewGroup.MarginLayoutParams)progress.getLayoutParams()).rightMargin=margin/2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        content=new FrameLayout(getActivity());
        content.setBackgroundColor(getResources().getColor(R.color.cards_bg));
        wrap=new FrameLayout(getActivity());
        list=new ListView(getActivity());
        wrap.addView(list);
        empty=EmptyView.create(getActivity());
        empty.setText(R.string.nothing_found);
        empty.setButtonVisible(false);
        wrap.addView(empty);
        // The list shows the nothing-found view whenever its adapter reports no rows.
        list.setEmptyView(empty);
        list.setDividerHeight(0);
        // A transparent selector removes the press highlight; rows draw their own card
        // backgrounds.
        list.setSelector(new ColorDrawable(0));
        content.addView(wrap);
        loadMoreView=new LoadMoreFooterView(getActivity());
        // Added before setAdapter, which older ListView versions require for footers; isSelectable
        // false makes taps on it do nothing.
        list.addFooterView(loadMoreView, null, false);
        progress=new ProgressBar(getActivity());
        progress.setVisibility(dataLoading ? View.VISIBLE : View.GONE);
        wrap.setVisibility(dataLoading ? View.GONE : View.VISIBLE);
        content.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Bundle args=new Bundle();
                // The clicked row's id, narrowed to int, is passed as the profile id.
                args.putInt("id", (int) id);
                Navigate.to("ProfileFragment", args, getActivity());
            }
        });

        extParamsView=inflater.inflate(R.layout.search_ext_params, null);
        extParamsView.setBackgroundColor(0xffffffff);
        // Phone layout: the panel overlays the list under a 48-unit button and starts hidden. The
        // tablet branch keeps the panel always visible at the right.
        if(!Global.isTablet){
            LinearLayout ll=new LinearLayout(getActivity()){
                // Takes every touch that no child control consumes, so nothing falls through to
                // the list beneath; a press on the shadow or empty area closes the open panel, and
                // requestDisallowInterceptTouchEvent keeps parents from taking over the gesture.
                public boolean onTouchEvent(MotionEvent ev){
                    if(ev.getAction()==MotionEvent.ACTION_DOWN){
                        toggleExtParams();
                        requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
            };
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(extParamsView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ImageView shadow=new ImageView(getActivity());
            shadow.setImageResource(R.drawable.full_width_shadow);
            shadow.setScaleType(ImageView.ScaleType.FIT_XY);
            ll.addView(shadow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The top padding leaves room for paramsBtn, which is added later and so drawn above
            // the panel.
            ll.setPadding(0, Global.scale(48), 0, 0);
            extParamsView=ll;

            extParamsView.setVisibility(View.GONE);

            ImageView btnShadow=new ImageView(getActivity());
            btnShadow.setImageResource(R.drawable.full_width_shadow);
            btnShadow.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams bslp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // The shadow sits just under the 48-unit button, over the list.
            bslp.topMargin=Global.scale(48);
            btnShadow.setLayoutParams(bslp);

            paramsBtn=new OverlayTextView(getActivity());
            paramsBtn.setText(R.string.search_params);
            paramsBtn.setTextColor(0xff86888a);
            paramsBtn.setBackgroundColor(0xfff0f1f2);
            paramsBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            paramsBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            paramsBtn.setPadding(Global.scale(12), 0, Global.scale(12), 0);
            paramsBtn.setOverlay(R.drawable.highlight);
            Drawable arrow=getResources().getDrawable(R.drawable.ic_search_arrow_down);
            arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
            paramsBtn.setCompoundDrawables(null, null, arrow, null);

            FrameLayout.LayoutParams wlp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
            // Pushes the list below the button so its first row is not covered.
            wlp.topMargin=Global.scale(48);
            wrap.setLayoutParams(wlp);

            paramsBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    toggleExtParams();
                }
            });

            // Add order is drawing order: button shadow, then the panel, then paramsBtn on top,
            // all above wrap and the progress bar added earlier.
            content.addView(btnShadow);
            content.addView(extParamsView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            content.addView(paramsBtn, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Global.scale(48), Gravity.TOP));
        }else{
            // Same sizing as onConfigurationChanged: portrait gives a Global.scale(200) panel with
            // stacked groups, landscape Global.scale(370) side by side; wrap's right margin keeps
            // the list clear of the panel.
            int min=200, max=370;
            DisplayMetrics dm=getResources().getDisplayMetrics();
            ((LinearLayout)extParamsView.findViewById(R.id.region_wrap)).setOrientation(dm.widthPixels<dm.heightPixels ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            ((LinearLayout)extParamsView.findViewById(R.id.gender_wrap)).setOrientation(dm.widthPixels<dm.heightPixels ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            int margin=Global.scale(dm.widthPixels<dm.heightPixels ? min : max);
            FrameLayout.LayoutParams wlp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
            wlp.rightMargin=margin;
            wrap.setLayoutParams(wlp);
            FrameLayout.LayoutParams xlp=new FrameLayout.LayoutParams(margin, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP);
            ((ViewGroup.MarginLayoutParams)progress.getLayoutParams()).rightMargin=margin/2;
            content.addView(extParamsView, xlp);
        }

        adapter=new UsersAdapter();
        list.setAdapter(adapter);
        // The loader reads URLs through UserPhotosAdapter and reacts to scrolling: starting a
        // scroll hides the keyboard, and reaching the last item drives paging.
        imgLoader=new ListImageLoaderWrapper(new UserPhotosAdapter(), list, new ListImageLoaderWrapper.Listener(){
            public void onScrollStarted(){
                InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus=getActivity().getCurrentFocus();
                if(focus!=null){
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    focus.clearFocus();
                }
            }

            public void onScrollStopped(){}

            public void onScrolledToLastItem(){
                // Pages only when more results exist and no request runs, or the running one is a
                // preload. A preload in flight is re-flagged so its answer goes straight into the
                // list and another preload follows; preloaded users are shown at once and the next
                // 50 preload; with nothing preloaded a normal page of 100 loads. Example: after
                // the first load shows 50 of 100, the first scroll to the end shows the other 50
                // and preloads users 100 to 149.
                if((!dataLoading || preloading) && moreAvailable){
                    if(preloading){
                        preloading=false;
                        preloadOnReady=true;
                    }else{
                        if(preloadedResults.size()>0){
                            searchResults.addAll(preloadedResults);
                            updateList();
                            preloadedResults.clear();
                            preloading=true;
                            loadData(false);
                        }else{
                            loadData(false);
                        }
                    }
                }
            }
        });

        Spinner country=(Spinner) extParamsView.findViewById(R.id.country_spinner);
        final ArrayList<Country> countries=Country.getCountries(true, true, getString(R.string.edit_choose_country));
        ArrayAdapter<Country> cAdapter=new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_spinner_item, countries.toArray(new Country[0])){
            // Returning each Country's id makes the spinner's selected item id the country id that
            // loadData and the listener below use.
            public long getItemId(int pos){
                return getItem(pos).id;
            }

            // Drop-down rows for countries flagged important are drawn bold.
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                View v=super.getDropDownView(position, convertView, parent);
                if(v instanceof TextView){
                    ((TextView) v).setTypeface(getItem(position).important ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                }
                return v;
            }
        };
        cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(cAdapter);
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Repeat selections of the same id do nothing; a new country clears the city,
                // resets the city button text and enables it only for a country id above 0, then
                // schedules a debounced search on phones and tablets alike.
                if(BrowseUsersFragment.this.country!=id){
                    BrowseUsersFragment.this.country=(int) id;
                    city=0;
                    ((TextView) extParamsView.findViewById(R.id.city_btn)).setText(R.string.edit_choose_city);
                    extParamsView.findViewById(R.id.city_btn).setEnabled(BrowseUsersFragment.this.country>0);
                    searchDelayed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        View.OnClickListener genderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three gender views act as a radio group through their selected state, with
                // only the tapped one selected. Only tablets search on change; phones search when
                // the panel closes.
                View[] views = {
                    extParamsView.findViewById(R.id.gender_any),
                    extParamsView.findViewById(R.id.gender_male),
                    extParamsView.findViewById(R.id.gender_female)
                };

                for (View view : views) view.setSelected(view == v);
                if (Global.isTablet) searchDelayed();
            }
        };

        // Any gender is the default selection.
        extParamsView.findViewById(R.id.gender_any).setSelected(true);
        extParamsView.findViewById(R.id.gender_any).setOnClickListener(genderClickListener);
        extParamsView.findViewById(R.id.gender_male).setOnClickListener(genderClickListener);
        extParamsView.findViewById(R.id.gender_female).setOnClickListener(genderClickListener);

        // setup ages spinners
        ArrayAdapter<String> ageAdapterFrom=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        ageAdapterFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageAdapterFrom.add(getResources().getString(R.string.from));

        ArrayAdapter<String> ageAdapterTo=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        ageAdapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageAdapterTo.add(getResources().getString(R.string.to));

        // Each adapter has a placeholder at position 0 followed by 67 entries for ages 14 to 80,
        // so position i stands for age i + 13.
        for(int i=14; i<=80; i++){
            ageAdapterFrom.add(getString(R.string.age_from, i));
            ageAdapterTo.add(getString(R.string.age_to, i));
        }

        ((Spinner)extParamsView.findViewById(R.id.age_from)).setAdapter(ageAdapterFrom);
        ((Spinner)extParamsView.findViewById(R.id.age_to)).setAdapter(ageAdapterTo);

        AdapterView.OnItemSelectedListener ageSelListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View view, int i, long l) {
                // Position 0 means no age limit; position 5 is age 18. When the bounds cross, the
                // other spinner moves to the same age: with ageTo 20 and ageFrom set to 25, age_to
                // goes to position 12, its callback sets ageTo to 25, and the early return on an
                // unchanged value ends the exchange.
                int age = i > 0 ? i + 13 : 0;
                if (av.getId() == R.id.age_from) {
                    if (ageFrom == age) return;
                    ageFrom = age;
                    if (ageTo < ageFrom && ageTo > 0) ((Spinner)extParamsView.findViewById(R.id.age_to)).setSelection(ageFrom - 13);
                } else {
                    if (ageTo == age) return;
                    ageTo = age;
                    if (ageFrom > ageTo && ageTo > 0) ((Spinner)extParamsView.findViewById(R.id.age_from)).setSelection(ageTo - 13);
                }
                // Only tablets search at once; on phones closing the panel runs the search.
                if (Global.isTablet) searchDelayed();
            }

            @Override
            public void onNothingSelected(AdapterView<?> ageAdapterView) {}
        };

        ((Spinner)extParamsView.findViewById(R.id.age_from)).setOnItemSelectedListener(ageSelListener);
        ((Spinner)extParamsView.findViewById(R.id.age_to)).setOnItemSelectedListener(ageSelListener);

        ArrayAdapter<CharSequence> relationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.edit_relation_m, android.R.layout.simple_spinner_item);
        relationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)extParamsView.findViewById(R.id.relation_spinner)).setAdapter(relationAdapter);
        ((Spinner)extParamsView.findViewById(R.id.relation_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View view, int i, long l) {
                // The spinner position itself is sent as the status filter, with position 0
                // meaning none.
                if (relation != i) {
                    relation = i;
                    if (Global.isTablet) searchDelayed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        extParamsView.findViewById(R.id.city_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCity();
            }
        });

        return content;
    }

    /**
     * Opens CitySelectFragment for the current country, with show_none true only when a city is
     * already chosen. The callback stores the city id and shows its title, or restores the hint
     * text when the id is 0 or less.
     */
    private void selectCity() {
        CitySelectFragment fragment = new CitySelectFragment();
        Bundle args = new Bundle();
        args.putString("hint", getString(R.string.edit_choose_city));
        args.putInt("country", country);
        args.putBoolean("show_none", city > 0);
        fragment.setArguments(args);
        fragment.setCallback(new CitySelectFragment.CityCallback() {
            @Override
            public void onItemSelected(City item) {
                city = item.id;
                if (city > 0) ((TextView)extParamsView.findViewById(R.id.city_btn)).setText(item.title);
                else ((TextView)extParamsView.findViewById(R.id.city_btn)).setText(R.string.edit_choose_city);
                if (Global.isTablet) searchDelayed();
            }
        });
        fragment.show(getFragmentManager(), "city");
    }

    /**
     * Feeds the image loader: a single section with one photo URL per user, read from
     * searchResults by index, and header visibility taken from the list adapter.
     */
    protected class UserPhotosAdapter extends MultiSectionImageLoaderAdapter {
        public int getSectionCount() {
            return 1;
        }

        public int getItemCount(int section) {
            return searchResults.size();
        }

        public int getImageCountForItem(int section, int item) {
            return 1;
        }

        public String getImageURL(int section, int item, int image) {
            return searchResults.get(item).photo;
        }

        public boolean isSectionHeaderVisible(int section) {
            return adapter.isSectionHeaderVisible(section);
        }

        @Override
        public void imageLoaded(int item, final int image, final Bitmap bitmap) {
            if (list == null) return;
            int _item = item + list.getHeaderViewsCount();
            if (_item < list.getFirstVisiblePosition() ||
                    _item > list.getLastVisiblePosition()) return;
            final View v = list.getChildAt(_item - list.getFirstVisiblePosition());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (v == null) return;
                    View photo = v.findViewById(R.id.flist_item_photo);
                    if (photo == null) return;
                    ((ImageView)photo).setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Debounces by 700 ms: a pending runner is unposted and posted again, otherwise a new one is
     * created. Example: edits at 0, 300 and 500 ms lead to one search at 1200 ms.
     */
    private void searchDelayed() {
        if (delayedSearch != null) handler.removeCallbacks(delayedSearch);
        else delayedSearch=new SearchRunner();
        handler.postDelayed(delayedSearch, 700);
    }
    
    /**
     * Opens or closes the phone filter panel. Opening, on API 14 and up, slides it down from -100
     * scaled units while fading in over 250 ms and dims the list to 15%, then flips the arrow up
     * and hides the keyboard. Closing reverses this over 200 ms and runs a search at once, which
     * loadData drops if the query and filters are unchanged.
     */
    private void toggleExtParams(){
        if(extParamsView!=null){
            if(extParamsView.getVisibility()==View.GONE){
                extParamsView.setVisibility(View.VISIBLE);
                if(Build.VERSION.SDK_INT>=14){
                    extParamsView.setAlpha(0f);
                    extParamsView.setTranslationY(Global.scale(-100));
                    ViewPropertyAnimator anim=extParamsView.animate().alpha(1f).translationY(0).setDuration(250);
                    // withLayer, available from API 16, renders the view through a hardware layer
                    // for the length of the animation.
                    if(Build.VERSION.SDK_INT>=16)
                        anim.withLayer();
                    anim.start();
                    anim=wrap.animate().alpha(0.15f).setDuration(250);
                    if(Build.VERSION.SDK_INT>=16)
                        anim.withLayer();
                    anim.start();
                }
                Drawable arrow=getResources().getDrawable(R.drawable.ic_search_arrow_up);
                arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
                paramsBtn.setCompoundDrawables(null, null, arrow, null);
                if(getActivity().getCurrentFocus()!=null){
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    getActivity().getCurrentFocus().clearFocus();
                }
            }else{
                if(Build.VERSION.SDK_INT>=14){
                    ViewPropertyAnimator anim=extParamsView.animate().alpha(0).translationY(Global.scale(-100)).setDuration(200);
                    if(Build.VERSION.SDK_INT>=16)
                        anim.withLayer();
                    anim.start();
                    anim=wrap.animate().alpha(1).setDuration(200);
                    // The panel becomes GONE only after the fade, through withEndAction on API 16
                    // and up or a 200 ms post on API 14 and 15, so it stays visible while it
                    // fades.
                    if(Build.VERSION.SDK_INT>=16)
                        anim.withEndAction(new Runnable(){
                            @Override
                            public void run(){
                                extParamsView.setVisibility(View.GONE);
                            }
                        }).withLayer();
                    else
                        extParamsView.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                extParamsView.setVisibility(View.GONE);
                            }
                        }, 200);
                    anim.start();
                }else{
                    // Below API 14 the panel hides without animation.
                    extParamsView.setVisibility(View.GONE);
                }
                Drawable arrow=getResources().getDrawable(R.drawable.ic_search_arrow_down);
                arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
                paramsBtn.setCompoundDrawables(null, null, arrow, null);
                // Closing applies the filters immediately, without the debounce.
                new SearchRunner().run();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imgLoader.deactivate();
        list = null; wrap = null; content = null; extParamsView = null; imgLoader = null; adapter = null;
        progress = null; loadMoreView = null; empty = null;
        if (currentReq != null) {
            currentReq.cancel();
            currentReq = null;
        }
        if (delayedSearch != null) {
            handler.removeCallbacks(delayedSearch);
            delayedSearch = null;
        }
    }

    /**
     * One-section list adapter over searchResults, with a header titled by the result count.
     */
    protected class UsersAdapter extends MultiSectionAdapter{
        @Override
        public int getItemCount(int section){
            return searchResults.size();
        }

        @Override
        public Object getItem(int section, int position){
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int section, int position){
            // Out-of-range positions report id 0 instead of throwing.
            return (position>=0 && position<searchResults.size()) ? searchResults.get(position).uid : 0;
        }

        @Override
        public View getView(int section, int position, View convertView){
            View view=convertView;
            // Font and the hidden online badge are set once when a row is inflated; recycled rows
            // keep them.
            if(view==null){
                view=View.inflate(getActivity(), R.layout.suggest_list_item, null);
                ((TextView) view.findViewById(R.id.flist_item_subtext)).setTypeface(Fonts.getRobotoLight());
                view.findViewById(R.id.flist_item_online).setVisibility(View.GONE);
            }
            // Top, middle and bottom backgrounds make consecutive rows look like one card;
            // position 0 takes the top piece even when it is the only row.
            if(position==0){
                view.setBackgroundResource(R.drawable.bg_post_comments_top);
            }else if(position==searchResults.size()-1){
                view.setBackgroundResource(R.drawable.bg_post_comments_btm);
            }else{
                view.setBackgroundResource(R.drawable.bg_post_comments_mid);
            }
            UserProfile u=searchResults.get(position);
            CharSequence name=u.fullName;
            // Users whose extra is Boolean true get an icon after the name: the non-breaking space
            // keeps it with the last word, and an ImageSpan draws the drawable over a
            // one-character placeholder.
            if(u.extra instanceof Boolean && (Boolean)u.extra){
                SpannableStringBuilder bldr=new SpannableStringBuilder(name);
                Spannable spannable=Spannable.Factory.getInstance().newSpannable("F");
                Drawable img=getResources().getDrawable(R.drawable.ic_user_verified);
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                spannable.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
                bldr.append("\u00A0");
                bldr.append(spannable);
                name=bldr;
            }
            ((TextView) view.findViewById(R.id.flist_item_text)).setText(name);
            ((TextView) view.findViewById(R.id.flist_item_subtext)).setText(u.university);

            // Shows the loader's bitmap when already loaded, otherwise a placeholder, the group
            // one for negative uids.
            if(imgLoader.isAlreadyLoaded(u.photo)){
                ((ImageView) view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(u.photo));
            }else{
                ((ImageView) view.findViewById(R.id.flist_item_photo)).setImageResource(u.uid<0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);
            }
            return view;
        }

        @Override
        public int getSectionCount(){
            return 1;
        }

        @Override
        public boolean isSectionHeaderVisible(int section){
            // The header shows only when there are results.
            return searchResults.size()>0;
        }

        @Override
        public String getSectionTitle(int section){
            // With no query and no filters the title is the now_on_site text; otherwise a plural
            // built from total, the uncapped server count.
            return isEmpty ? getString(R.string.now_on_site) : Global.langPlural(R.array.people_found, total, getResources());
        }

        @Override
        public int getHeaderLayoutResource(){
            return R.layout.list_cards_section_header;
        }
    }

    /**
     * Notifies the list and refreshes images on the UI thread, so it can be called from request
     * callbacks; once onDestroyView nulled the adapter it does nothing.
     */
    private void updateList(){
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                    imgLoader.updateImages();
                }
            }
        });
    }

    /**
     * Builds the filter Bundle from the panel, skips a reload whose parameters are unchanged, then
     * starts a UsersSearch; returns false only for a skipped reload. Before onCreateView the panel
     * is null, so only the query is sent.
     */
    private boolean loadData(boolean reload){
        Bundle xparams = new Bundle();
        if (extParamsView != null) {
            // A city is only sent together with a country.
            int country = (int)((Spinner)extParamsView.findViewById(R.id.country_spinner)).getSelectedItemId();
            if (country > 0) {
                xparams.putInt("country", country);
                if (city > 0) xparams.putInt("city", city);
            }
            if (ageFrom > 0) xparams.putInt("age_from", ageFrom);
            if (ageTo > 0) xparams.putInt("age_to", ageTo);
            // Gender maps to the request's sex value: male 2, female 1, any omitted.
            if (extParamsView.findViewById(R.id.gender_male).isSelected()) xparams.putInt("sex", 2);
            else if (extParamsView.findViewById(R.id.gender_female).isSelected()) xparams.putInt("sex", 1);
            if (relation > 0) xparams.putInt("status", relation);
        }

        // skip the reload when the query and parameters are unchanged
        if(reload){
            // Adds the query hash and every key and value hash, so key order does not matter.
            // Example: the same query with the same country and age_from gives the same sum, so
            // SearchRunner does nothing and the old results stay.
            int hash=query.hashCode();
            Set<String> keys=xparams.keySet();
            for(String key:keys)
                hash+=key.hashCode()+xparams.get(key).hashCode();
            if(hash==prevHash)
                return false;
            prevHash=hash;
        }

        // Chooses the section title: no query and no filters means the unfiltered list.
        isEmpty = query.length() == 0 && xparams.size() == 0;

        // A new search cancels the request still in flight (the list before it, or a preload of
        // the old results), so its answer never lands in the new list.
        if(currentReq!=null){
            currentReq.cancel();
            preloading=false;
        }
        dataLoading=true;
        String s=searchView.getQuery().toString();
        // Preloads ask for 50 users, other requests for 100, of which only 50 are shown at once.
        final int count=preloading ? 50 : 100;
        // A reload starts at index 0; paging continues from offset.
        currentReq=new UsersSearch(s, xparams, reload ? 0 : offset, count)
            .setCallback(new UsersSearch.Callback(){
                public void success(final ArrayList<UserProfile> results, int tot){
                    dataLoading=false;
                    currentReq=null;
                    if(getActivity()==null)
                        return;
                    // offset moves by the requested count, not by how many came back. Example: a
                    // reload of 100 sets offset 100, a following preload of 50 moves it to 150.
                    if(reload)
                        offset=count;
                    else
                        offset+=count;
                    // Reveals the list and hides the progress bar with 300 ms animations.
                    Global.showViewAnimated(wrap, true, 300);
                    Global.showViewAnimated(progress, false, 300);
                    total=tot;
                    // A preload's users are held back; a normal page shows its first 50 and keeps
                    // the rest. Example: 100 results add 50 to searchResults and 50 to
                    // preloadedResults.
                    if(preloading){
                        preloadedResults.addAll(results);
                    }else{
                        if(results.size()>50){
                            searchResults.addAll(results.subList(0, 50));
                            preloadedResults.addAll(results.subList(50, results.size()));
                        }else{
                            searchResults.addAll(results);
                        }
                    }
                    preloading=false;
                    // The user reached the end during a preload, so this answer went straight into
                    // the list and the next preload starts now.
                    if(preloadOnReady){
                        preloading=true;
                        preloadOnReady=false;
                        loadData(false);
                    }

                    // Paging stops once 1000 users are shown or a page comes back empty; total
                    // keeps the uncapped value for the header.
                    tot=Math.min(1000, tot);
                    moreAvailable = tot > searchResults.size() && results.size() > 0;
                    loadMoreView.setVisible(moreAvailable);
                    updateList();
                }

                public void fail(int ec, String em){
                    // On failure the list and progress return to idle; results and moreAvailable
                    // stay as they were.
                    dataLoading=false;
                    currentReq=null;
                    if(getActivity()==null)
                        return;
                    wrap.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
            }).exec(getActivity());
        return true;
    }

    /**
     * Starts a fresh search from index 0; old results are cleared and the spinner shown only when
     * loadData did not skip it as unchanged. Clearing delayedSearch first makes the next
     * searchDelayed post a new runner.
     */
    private class SearchRunner implements Runnable{
        public void run(){
            delayedSearch=null;
            // Does nothing once the fragment is detached.
            if(getActivity()==null)
                return;
            if(loadData(true)){
                searchResults.clear();
                preloadedResults.clear();
                wrap.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                updateList();
            }
        }
    }

    @Override
    public boolean onBackPressed(){
        if(!Global.isTablet && extParamsView.getVisibility()==View.VISIBLE){
            toggleExtParams();
            return true;
        }
        return false;
    }
}
