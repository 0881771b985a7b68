/*
 * Shows a spinner until loadData's request answers. It then fades in the list or, on failure, an
 * error view whose retry button calls loadData again. UsersAdapter builds the rows from users, and
 * PhotosAdapter lets the ListImageLoaderWrapper fetch each row's photo and put it into the row
 * when it arrives. A row stays until removeUser takes it out of users.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.APIUtils;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of users with a remove button on each row. The list type says which list it shows: 8 is
 * the signed-in user's blacklist (account.getBanned), the one the app opens; args is what a type
 * needs to find its list, and the blacklist needs none. A row's button only tells the listener;
 * the row goes when removeUser is called, once the change is done.
 */
public class EditableUserListView extends FrameLayout {
	public interface OnUserRemovedListener {
		public void onUserRemoved(UserProfile user);
	}

	/**
	 * Both adapters read this list, so every change is followed by notifyDataSetChanged and
	 * updateImages.
	 */
	private ArrayList<UserProfile> users = new ArrayList<UserProfile>();
	private ListView list;
	private FrameLayout contentWrap;
	private ProgressBar progress;
	private ErrorView error;
	private UsersAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	private OnUserRemovedListener listener;

	public EditableUserListView(Context context, int listType, Bundle args) {
		super(context);
		setBackgroundColor(0xffffffff);
		list = new ListView(context);
		list.setAdapter(adapter = new UsersAdapter());
		list.setSelector(R.drawable.highlight);
		imgLoader = new ListImageLoaderWrapper(new PhotosAdapter(), list, null);
		contentWrap = new FrameLayout(context);
		contentWrap.addView(list);
		EmptyView empty = EmptyView.create(context);
		empty.setText(R.string.blacklist_empty);
		contentWrap.addView(empty);
		// setEmptyView makes the list show the blacklist-empty text whenever the adapter has no
		// rows.
		list.setEmptyView(empty);
		// Stays hidden until the first answer, so the empty text never shows while data is
		// loading.
		contentWrap.setVisibility(View.GONE);
		addView(contentWrap);
		error = (ErrorView) View.inflate(context, R.layout.error, null);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		addView(error);
		progress = new ProgressBar(context);
		addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));
	}

	public void setOnUserRemovedListener(OnUserRemovedListener l) {
		listener = l;
	}

	public void loadData() {
		// The error view is hidden again so that a retry shows only the spinner.
		error.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// The photo size is chosen from the display density, and the same key is read back from
		// each user below.
		new APIRequest("account.getBanned").param("fields", Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec").handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				// Clearing first makes a reload replace the list rather than add to it; if parsing
				// fails partway, the users read so far stay.
				users.clear();
				try {
					JSONArray arr = APIUtils.unwrapArray(root, "response").array;
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						UserProfile u = new UserProfile();
						u.uid = o.getInt("id");
						u.fullName = o.getString("first_name") + " " + o.getString("last_name");
						u.photo = o.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
						users.add(u);
					}
				} catch (Exception x) {
					Log.w("vk", x);
				}
				adapter.notifyDataSetChanged();
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				// Asks the image loader to fetch the photos for the new rows.
				imgLoader.updateImages();
			}

			@Override
			public void fail(int ecode, String emsg) {
				error.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(error, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(this);
	}

	/**
	 * The button passes the row's own UserProfile object, so removing that object finds it in
	 * users.
	 */
	public void removeUser(UserProfile user) {
		users.remove(user);
		adapter.notifyDataSetChanged();
		imgLoader.updateImages();
	}

	private class UsersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return users.get(position).uid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.news_banlist_item, null);
				// The click listener is set once for each inflated row and reads the user from the
				// button's tag, which getView updates on every bind.
				convertView.findViewById(R.id.flist_item_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onUserRemoved((UserProfile) v.getTag());
					}
				});
			}
			UserProfile u = users.get(position);
			((TextView) convertView.findViewById(R.id.flist_item_text)).setText(u.fullName);
			ImageView photo = (ImageView) convertView.findViewById(R.id.flist_item_photo);
			// A photo that has already loaded shows at once; otherwise the placeholder stays until
			// imageLoaded fills it in.
			if (imgLoader.isAlreadyLoaded(u.photo))
				photo.setImageBitmap(imgLoader.get(u.photo));
			else
				photo.setImageResource(R.drawable.user_placeholder);
			// The tag is set on every bind, since a recycled row must report its current user, not
			// the first user it showed.
			convertView.findViewById(R.id.flist_item_btn).setTag(u);
			return convertView;
		}
	}

	private class PhotosAdapter extends ListImageLoaderAdapter {
		@Override
		public int getItemCount() {
			return users.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return users.get(item).photo;
		}

		@Override
		public void imageLoaded(final int item, int image, final Bitmap bitmap) {
			post(new Runnable() {
				@Override
				public void run() {
					// item is a position in the whole list, and subtracting the first visible
					// position gives the child index; item 12 with first visible 10 is child 2. A
					// row scrolled off screen gives null and is skipped.
					View row = list.getChildAt(item - list.getFirstVisiblePosition());
					if (row != null)
						((ImageView) row.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
				}
			});
		}
	}
}
