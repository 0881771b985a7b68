/*
 * Lays out an optional header view (the list selector or the search field) above a NewsView that
 * takes the remaining height. It picks the view's setup from the mode, then loads data except in
 * search mode. A receiver registered in onCreate and unregistered in onDestroy feeds broadcast
 * post changes into the view. Menu item ids are mode numbers, so choosing one opens a new
 * NewsActivity in that mode.
 */
package com.syvitix.androidgvnu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.api.NewsfeedGetLists;
import com.syvitix.androidgvnu.cache.NewsfeedCache;
import com.syvitix.androidgvnu.data.Groups;

import java.util.ArrayList;

/**
 * The launcher's host for the News section: a NewsView in the mode of the extra "mode"
 * (NewsView.MODE_*; the news feed by default), with its owner in "owner" for the postponed and
 * suggested posts of a wall; MODE_COMMENTS is the feed of the posts whose comments the user
 * follows. The feed offers its lists (a selector above it) and, in its menu,
 * the other modes: search (a query field above the results), the photos feed, bookmarks and the
 * user's postponed posts. It hands the view the activity's pause, resume and end, and the posts
 * that other screens deleted, changed or published.
 */
public class NewsActivity extends VKActivity {
	private NewsView news;
	private int mode;
	/**
	 * Parallel to the selector's adapter: spinner position i selects list id listIDs.get(i), so
	 * both must always be filled in the same order.
	 */
	private final ArrayList<Integer> listIDs = new ArrayList<Integer>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.syvitix.androidgvnu.POST_DELETED".equals(intent.getAction())) {
				// Missing extras read as 0.
				news.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
			} else if ("com.syvitix.androidgvnu.POST_REPLACED".equals(intent.getAction())) {
				news.replace((NewsEntry) intent.getParcelableExtra("entry"));
			} else {
				NewsEntry e = intent.getParcelableExtra("entry");
				// a published postponed or suggested post leaves those lists, and joins the feed
				if (mode == NewsView.MODE_POSTPONED || mode == NewsView.MODE_SUGGESTED)
					news.remove(e.ownerID, e.postID);
				else if (mode == NewsView.MODE_DEFAULT)
					news.prepend(e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the activity shows the main news feed.
		mode = getIntent().getIntExtra("mode", NewsView.MODE_DEFAULT);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		if (mode == NewsView.MODE_DEFAULT) {
			setTitle(R.string.news);
			news = new NewsView(this);
			content.addView(listSelector());
		} else if (mode == NewsView.MODE_COMMENTS) {
			setTitle(R.string.comments);
			news = new NewsView(this);
			news.setCommentsMode(true);
		} else {
			// Every mode other than the feed and comments uses the two-argument constructor,
			// followed by one init call for that mode.
			news = new NewsView(this, true);
			// The owner defaults to the current user and is read only by the postponed and
			// suggested modes.
			int owner = getIntent().getIntExtra("owner", Global.uid);
			if (mode == NewsView.MODE_PHOTOS) {
				setTitle(R.string.news_photos);
				news.initPhotos();
			} else if (mode == NewsView.MODE_FAVE) {
				setTitle(R.string.bookmarks);
				news.initFave();
			} else if (mode == NewsView.MODE_SEARCH) {
				setTitle(R.string.news_search);
				news.initWithSearch();
				content.addView(searchField());
			} else if (mode == NewsView.MODE_POSTPONED) {
				setTitle(R.string.postponed_posts);
				news.initPostponed(owner);
			} else if (mode == NewsView.MODE_SUGGESTED) {
				setTitle(R.string.suggested_posts);
				// the admin buttons need the user's rights in the group, asked for before the posts
				Groups.reload(true);
				news.initSuggests(owner);
			}
		}
		// A height of 0 with weight 1 gives the NewsView all the space left below the header view.
		content.addView(news, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
		IntentFilter filter = new IntentFilter("com.syvitix.androidgvnu.POST_DELETED");
		filter.addAction("com.syvitix.androidgvnu.POST_REPLACED");
		filter.addAction("com.syvitix.androidgvnu.NEW_POST_ADDED");
		// Registration comes after news is created, because onReceive dereferences it.
		registerReceiver(receiver, filter);
		// Search mode loads nothing until the user submits a query.
		if (mode != NewsView.MODE_SEARCH) {
			// a feed shown from the cache asks whether there are newer posts (the "new posts" bar)
			boolean cached = mode == NewsView.MODE_DEFAULT && NewsfeedCache.hasEntries(this);
			news.loadData(false);
			if (cached)
				news.preloadNew();
		}
	}

	/**
	 * The feed's lists: all, friends, groups, recommendations, then the user's own lists.
	 */
	private View listSelector() {
		final Spinner lists = new Spinner(this);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		int[] titles = { R.string.news_all, R.string.news_friends, R.string.news_groups, R.string.news_recommendations };
		// The ids pair with the titles by index: all 0, friends -2, groups -3, recommendations -1.
		// The user's lists that follow use the ids the server returns.
		int[] ids = { 0, -2, -3, -1 };
		for (int i = 0; i < ids.length; i++) {
			adapter.add(getString(titles[i]));
			listIDs.add(ids[i]);
		}
		lists.setAdapter(adapter);
		lists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A Spinner also reports its first selection once it is laid out. The feed reloads
				// only when setList returns true.
				if (news.setList(listIDs.get(position)))
					news.loadData(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The user's lists arrive asynchronously and are appended after the four fixed ones;
		// ArrayAdapter.add refreshes the spinner. On failure the selector keeps just the fixed
		// four.
		new NewsfeedGetLists().setCallback(new NewsfeedGetLists.Callback() {
			@Override
			public void success(ArrayList<NewsfeedList> result) {
				for (NewsfeedList l : result) {
					adapter.add(l.title);
					listIDs.add(l.id);
				}
			}

			@Override
			public void fail(int error_code, String error_message) {
			}
		}).exec(this);
		return lists;
	}

	private View searchField() {
		final EditText q = new EditText(this);
		q.setHint(R.string.news_search);
		q.setSingleLine();
		q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		q.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action runs the search, not only IME_ACTION_SEARCH, and returning
				// true consumes it.
				news.setSearchQuery(q.getText().toString());
				news.loadData(true);
				return true;
			}
		});
		return q;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mode == NewsView.MODE_DEFAULT) {
			// Each item's id is its mode constant, which onOptionsItemSelected passes on as the
			// "mode" extra.
			menu.add(0, NewsView.MODE_SEARCH, 0, R.string.news_search);
			menu.add(0, NewsView.MODE_PHOTOS, 0, R.string.news_photos);
			menu.add(0, NewsView.MODE_FAVE, 0, R.string.bookmarks);
			menu.add(0, NewsView.MODE_POSTPONED, 0, R.string.postponed_posts);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids in the range above MODE_DEFAULT up to MODE_POSTPONED are treated as modes; every
		// other id goes to the superclass.
		if (item.getItemId() > NewsView.MODE_DEFAULT && item.getItemId() <= NewsView.MODE_POSTPONED) {
			startActivity(new Intent(this, NewsActivity.class).putExtra("mode", item.getItemId()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		news.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		news.onResume();
	}

	@Override
	public void onDestroy() {
		// The receiver is dropped before the view is torn down, so no broadcast reaches a
		// destroyed NewsView.
		unregisterReceiver(receiver);
		news.beforeDestroy();
		super.onDestroy();
	}
}
