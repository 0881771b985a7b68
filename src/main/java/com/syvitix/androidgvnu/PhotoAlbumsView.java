/*
 * Builds a frame holding the album list with its empty view, an error view and a centered progress
 * spinner, and loadData switches between them. The albums list is shared by the row adapter, the
 * thumb loader's adapter and the click handlers, which all read it by position. It is changed only
 * in the load's success handler, addOrReplace and remove, and each of these ends with updateList.
 * Loading starts on the first onActivate, and onPause and onResume stop and restart thumb loading.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.APIUtils;
import com.syvitix.androidgvnu.api.PhotoAlbum;
import com.syvitix.androidgvnu.data.Groups;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photo albums of an owner (0: the signed-in user; negative: a group), from photos.getAlbums,
 * each with its thumb, title and number of photos. A tap opens the album through the callback;
 * where albums may be opened and the user owns them (or administers the group), a long tap offers
 * to edit or delete one, which the callback does; addOrReplace and remove then show the change.
 */
public class PhotoAlbumsView extends FrameLayout {
	public interface AlbumActionsCallback {
		public void deleteAlbum(int aid);

		public void editAlbum(PhotoAlbum album);

		public void openAlbum(PhotoAlbum album);
	}

	public AlbumActionsCallback callback;
	private int ownerID;
	/**
	 * canOpenAlbums gates editing in canEdit. loaded keeps onActivate from loading twice and is
	 * cleared again when a load fails.
	 */
	private boolean canOpenAlbums, loaded;
	private ArrayList<PhotoAlbum> albums = new ArrayList<PhotoAlbum>();
	private ListView list;
	private FrameLayout contentWrap;
	private ProgressBar progress;
	private ErrorView error;
	private AlbumsAdapter adapter;
	private ListImageLoaderWrapper imgLoader;

	/**
	 * userNameIns: the owner's name as the caller words it; this list doesn't show it.
	 */
	public PhotoAlbumsView(Context context, int ownerID, String userNameIns, boolean canOpenAlbums) {
		super(context);
		// An owner id of 0 means the signed-in user, so it is replaced by Global.uid here, and
		// canEdit compares against that same value.
		this.ownerID = ownerID == 0 ? Global.uid : ownerID;
		this.canOpenAlbums = canOpenAlbums;
		setBackgroundColor(0xffffffff);
		list = new ListView(context);
		list.setAdapter(adapter = new AlbumsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null)
					callback.openAlbum(albums.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false when editing isn't allowed leaves the long tap unhandled, so no
				// menu opens.
				if (!canEdit())
					return false;
				showActions(albums.get(position));
				return true;
			}
		});
		// Thumbs load through a separate adapter that reports one image per album, its thumbURL,
		// at the same positions as the rows.
		imgLoader = new ListImageLoaderWrapper(new ThumbsAdapter(), list, null);
		contentWrap = new FrameLayout(context);
		contentWrap.addView(list);
		EmptyView empty = EmptyView.create(context);
		empty.setText(R.string.no_albums);
		contentWrap.addView(empty);
		// With no albums, the list shows the "no albums" view in its place. The whole wrap stays
		// hidden until the first successful load.
		list.setEmptyView(empty);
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

	private boolean canEdit() {
		// Editing needs albums that can be opened, a callback to do the work, and an owner that is
		// either the signed-in user or a group (a negative id) the user administers. For owner
		// -42, group 42 is checked.
		return canOpenAlbums && callback != null && (ownerID == Global.uid || (ownerID < 0 && Groups.isGroupAdmin(-ownerID)));
	}

	private void showActions(final PhotoAlbum album) {
		new VKAlertDialog.Builder(getContext()).setTitle(album.title).setItems(new String[] { getContext().getString(R.string.edit), getContext().getString(R.string.delete) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is edit and item 1 is delete, following the order of the strings
						// above.
						if (which == 0)
							callback.editAlbum(album);
						else
							callback.deleteAlbum(album.id);
					}
				}).show();
	}

	/**
	 * The screen shows the list: the albums load the first time.
	 */
	public void onActivate() {
		// The flag is set before loading, so a second onActivate while the request runs doesn't
		// start another one.
		if (!loaded) {
			loaded = true;
			loadData();
		}
	}

	public void onDeactivate() {
	}

	public void onPause() {
		imgLoader.deactivate();
	}

	public void onResume() {
		imgLoader.activate();
	}

	private void loadData() {
		error.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// need_covers=1 asks for each album's cover with the list, which fills the thumbURL the
		// rows show.
		new APIRequest("photos.getAlbums").param("owner_id", ownerID).param("need_covers", 1).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject root) {
				// The old albums are cleared before parsing. A parse error part way through leaves
				// only the albums read before it, and the list is still shown.
				albums.clear();
				try {
					JSONArray arr = APIUtils.unwrapArray(root, "response").array;
					for (int i = 0; i < arr.length(); i++)
						albums.add(new PhotoAlbum(arr.getJSONObject(i)));
				} catch (Exception x) {
					Log.w("vk", x);
				}
				updateList();
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}

			@Override
			public void fail(int ecode, String emsg) {
				// Clearing loaded lets the next onActivate try again, in addition to the retry
				// button.
				loaded = false;
				error.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(error, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(this);
	}

	/**
	 * An album of the list with the same id is replaced in its place; a new one goes first.
	 */
	public void addOrReplace(PhotoAlbum album) {
		// Matching is by id, so an edited album keeps its position; only when no id matches is the
		// album added at the top.
		for (int i = 0; i < albums.size(); i++) {
			if (albums.get(i).id == album.id) {
				albums.set(i, album);
				updateList();
				return;
			}
		}
		albums.add(0, album);
		updateList();
	}

	public void remove(int aid) {
		// The i-- after a removal checks the same index again, which now holds the next album, so
		// every album with that id goes, not just the first.
		for (int i = 0; i < albums.size(); i++)
			if (albums.get(i).id == aid)
				albums.remove(i--);
		updateList();
	}

	private void updateList() {
		// Rows are refreshed first, and then the thumb loader is told the images changed, so both
		// read the new albums list.
		adapter.notifyDataSetChanged();
		imgLoader.updateImages();
	}

	private class AlbumsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return albums.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(getContext(), R.layout.photo_album_item, null);
			PhotoAlbum a = albums.get(position);
			((TextView) convertView.findViewById(R.id.flist_item_text)).setText(a.title);
			String info = Global.langPlural(R.array.album_photos, a.numPhotos, getResources());
			((TextView) convertView.findViewById(R.id.flist_item_subtext)).setText(a.descr == null || a.descr.length() == 0 ? info : info + "\n" + a.descr);
			ImageView thumb = (ImageView) convertView.findViewById(R.id.flist_item_photo);
			// A thumb the loader already has is shown at once. Otherwise a light grey placeholder
			// fills the slot until imageLoaded sets the bitmap.
			if (imgLoader.isAlreadyLoaded(a.thumbURL))
				thumb.setImageBitmap(imgLoader.get(a.thumbURL));
			else
				thumb.setImageDrawable(new ColorDrawable(0xFFF1F1F1));
			return convertView;
		}
	}

	private class ThumbsAdapter extends ListImageLoaderAdapter {
		@Override
		public int getItemCount() {
			return albums.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return albums.get(item).thumbURL;
		}

		@Override
		public void imageLoaded(final int item, int image, final Bitmap bitmap) {
			// The bitmap is set inside post, on the view's UI thread. The row is found by its
			// offset from the first visible one, so item 7 with item 5 at the top is child 2, and
			// a row scrolled out of view gives null and is skipped.
			post(new Runnable() {
				@Override
				public void run() {
					View row = list.getChildAt(item - list.getFirstVisiblePosition());
					if (row != null)
						((ImageView) row.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
				}
			});
		}
	}
}
