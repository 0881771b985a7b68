/*
 * Shows the user's purchased sticker packs in two sections, active and inactive, and lets them
 * activate, deactivate and, from API 14, drag to reorder the active ones. onCreate builds a frame
 * with the list, a spinner and an error view, then loadData fills the active and inactive lists
 * that both adapters read. Activation goes through setActiveState and drag drops through
 * sendReorder. After a server success, each calls applyChanges, which saves the active order in
 * preferences and broadcasts an update. dragPrevPos, recorded at drag start, lets a failed reorder
 * put the pack back.
 */
package com.syvitix.androidgvnu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.StoreGetPurchases;
import com.syvitix.androidgvnu.api.StoreReorderProducts;
import com.syvitix.androidgvnu.api.StoreSetActive;
import com.syvitix.androidgvnu.data.StickerPack;
import com.syvitix.androidgvnu.data.Stickers;
import com.syvitix.androidgvnu.ui.EmptyView;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.MultiSectionAdapter;
import com.syvitix.androidgvnu.ui.ReorderableListView;

import java.util.ArrayList;
import java.util.List;

public class StickerManagerActivity extends VKActivity{
	private FrameLayout content, listWrap;
	private ProgressBar progress;
	private ErrorView error;
	private ListView list;
	private StickerAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	private APIRequest currentReq;
	private APIRequest reorderReq;
	/**
	 * The model for both adapters: section 0 reads active and section 1 reads inactive, so any
	 * change here needs updateList to show.
	 */
	private ArrayList<StickerPack> active=new ArrayList<StickerPack>();
	private ArrayList<StickerPack> inactive=new ArrayList<StickerPack>();
	
	private int draggingItem=-1;
	/**
	 * Index in active of the dragged pack when the drag began, kept so a failed reorder can move
	 * it back.
	 */
	private int dragPrevPos=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		content=new FrameLayout(this);
		content.setBackgroundColor(0xffffffff);
		
		listWrap=new FrameLayout(this);
		content.addView(listWrap);
		
		// Only API 14 and up get the reorderable list; older devices get a plain ListView with no
		// drag listener.
		if(Build.VERSION.SDK_INT>=14){
			list=new ReorderableListView(this);
			((ReorderableListView) list).setDragListener(new ReorderableListView.DragListener() {
				@Override
				public void onDragStart(long id) {
					// Captured before any swap, because swapItems rewrites active while the drag
					// is in progress.
					for(int i=0;i<active.size();i++){
						if(active.get(i).id==id){
							dragPrevPos=i;
							break;
						}
					}
				}

				@Override
				public void onDragDrop(long id) {
					// By drop time swapItems has already moved the pack, so this finds its final
					// index.
					int pos=-1;
					for(int i=0;i<active.size();i++){
						if(active.get(i).id==id){
							pos=i;
							break;
						}
					}
					// The new position is sent relative to a neighbouring pack
					if(pos!=-1 && active.size()>1){
						// Example: active [A,B,C] with C dropped at index 1 becomes [A,C,B] and
						// sends (C, -1, A); dropped at index 0 it becomes [C,A,B] and sends (C, A,
						// -1).
						if(pos==0)
							sendReorder((int)id, active.get(1).id, -1);
						else
							sendReorder((int)id, -1, active.get(pos-1).id);
					}
				}
			});
		}else{
			list=new ListView(this);
		}
		list.setAdapter(adapter=new StickerAdapter());
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setSelector(getResources().getDrawable(R.drawable.highlight));
		listWrap.addView(list);
		
		EmptyView empty=EmptyView.create(this);
		list.setEmptyView(empty);
		listWrap.addView(empty);
		// Hidden until loadData succeeds and fades it in.
		listWrap.setVisibility(View.GONE);
		
		progress=new ProgressBar(this);
		content.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));
		
		error=(ErrorView)View.inflate(this, R.layout.error, null);
		error.setVisibility(View.GONE);
		content.addView(error);
		error.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		// The loader takes thumbnail URLs from StickerThumbAdapter, which mirrors the rows of
		// StickerAdapter.
		imgLoader=new ListImageLoaderWrapper(new StickerThumbAdapter(), list, null);
		
		setContentView(content);
		loadData();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancels the purchase load so its callback does not touch this activity's views after
		// destroy.
		if(currentReq!=null){
			currentReq.cancel();
			currentReq=null;
		}
	}

	private void setActiveState(final StickerPack pack, final boolean activate){
		new StoreSetActive(pack.id, activate)
		.setCallback(new StoreSetActive.Callback() {
			@Override
			public void success() {
				if(activate){
					inactive.remove(pack);
					active.add(pack);
					// Built-in IDs come from file names under the "stickers" assets, taking the
					// text before the first dot as an integer; a file named "7.x" gives 7, and
					// non-numeric names are skipped.
					ArrayList<Integer> builtInIDs=new ArrayList<Integer>();
					try{
						String[] files=VKApplication.context.getAssets().list("stickers");
						for(String name:files){
							try{
								builtInIDs.add(Integer.parseInt(name.split("\\.")[0]));
							}catch(NumberFormatException x){}
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
					// Only for a built-in pack, the downloader service starts silently with the
					// URL saved under "content"+id, or an empty string if none was saved.
					if(builtInIDs.contains(pack.id)){
						Intent intent=new Intent(StickerManagerActivity.this, StickerDownloaderService.class);
						intent.putExtra("id", pack.id);
						intent.putExtra("url", getSharedPreferences("stickers", MODE_PRIVATE).getString("content"+pack.id, ""));
						intent.putExtra("title", pack.title);
						intent.putExtra("silent", true);
						startService(intent);
					}
				}else{
					// Deactivating removes the downloaded files and puts the pack at the top of
					// the inactive section.
					Stickers.deleteDownloadedPack(pack.id);
					active.remove(pack);
					inactive.add(0, pack);
				}
				// Refresh the rows first, then persist the new active order and broadcast it.
				updateList();
				applyChanges();
			}

			@Override
			public void fail(int ecode, String emsg) {
				// An error code of -1 shows err_text, and any other code shows the generic error.
				Toast.makeText(StickerManagerActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		})
		.wrapProgress(this)
		.exec(this);
	}

	private View.OnClickListener activationClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView sets each button's tag to its row's pack, so the click knows which pack to
			// change.
			final StickerPack pack=(StickerPack)v.getTag();
			// Membership in active decides the action; only deactivation asks for confirmation
			// first.
			final boolean activate=!active.contains(pack);
			if(activate){
				setActiveState(pack, true);
			}else{
				new VKAlertDialog.Builder(StickerManagerActivity.this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.stickers_deactivate_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setActiveState(pack, false);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
		}
	};

	private void updateList() {
		adapter.notifyDataSetChanged();
		// Also lets the loader start fetching thumbnails for rows that are now visible.
		imgLoader.updateImages();
	}

	private void loadData() {
		currentReq=new StoreGetPurchases().setCallback(new StoreGetPurchases.Callback() {
			@Override
			public void success(final List<StickerPack> list) {
				currentReq=null;
				// Receives the whole list before filtering, including packs shown in neither
				// section.
				Stickers.doUpdateInfo(list);
				for(StickerPack pack:list){
					// State 3 or 4 goes to active and state 5 to inactive; packs in any other
					// state are not listed.
					if(pack.state==4 || pack.state==3)
						active.add(pack);
					else if(pack.state==5)
						inactive.add(pack);
				}
				updateList();
				Global.showViewAnimated(listWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
			@Override
			public void fail(int ecode, String emsg) {
				currentReq=null;
				error.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(error, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(this);
	}

	/**
	 * item is the moved pack; before and after name the neighbour it now sits before or after,
	 * with -1 marking the unused one.
	 */
	private void sendReorder(final int item, final int before, final int after) {
		reorderReq=new StoreReorderProducts(item, before, after).setCallback(new StoreReorderProducts.Callback() {
			@Override
			public void success(){
				reorderReq=null;
				applyChanges();
			}

			@Override
			public void fail(final int ecode, String emsg){
				reorderReq=null;
				// The rollback changes views and the adapter's data, so it runs on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(StickerManagerActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
						int pos=-1;
						for(int i=0;i<active.size();i++){
							if(active.get(i).id==item){
								pos=i;
								break;
							}
						}
						if(pos!=-1){
							// Undoes the local drop by moving the pack back to dragPrevPos: after
							// [A,C,B] from a drag that began at index 2, C goes back to give
							// [A,B,C].
							StickerPack pack=active.remove(pos);
							active.add(dragPrevPos, pack);
							updateList();
						}
					}
				});
			}
		}).exec();
	}

	private void applyChanges(){
		ArrayList<Integer> order=new ArrayList<Integer>();
		for(StickerPack pack:active){
			order.add(pack.id);
		}
		// Ids 3, 7 and 12 in that order are saved as "3,7,12"; commit writes to disk before
		// returning.
		getSharedPreferences("stickers", MODE_PRIVATE).edit().putString("order", TextUtils.join(",", order)).commit();
		Stickers.broadcastUpdate();
	}
	
	private class StickerAdapter extends MultiSectionAdapter implements ReorderableListView.Swappable, ReorderableListView.DraggableChecker{

		@Override
		public View getView(int section, int item, View convertView) {
			// The click listener is attached once per inflated row; only the tag changes when the
			// row is reused.
			if(convertView==null){
				convertView=View.inflate(StickerManagerActivity.this, R.layout.news_banlist_item, null);
				convertView.findViewById(R.id.flist_item_btn).setOnClickListener(activationClickListener);
			}
			((ImageView)convertView.findViewById(R.id.flist_item_btn)).setImageResource(section==0 ? R.drawable.ic_list_remove : R.drawable.ic_list_add);
			StickerPack pack=section==0 ? active.get(item) : inactive.get(item);
			convertView.findViewById(R.id.flist_item_btn).setTag(pack);
			((TextView)convertView.findViewById(R.id.flist_item_text)).setText(pack.title);
			// A cached thumbnail shows at once; otherwise the placeholder stays until imageLoaded
			// replaces it.
			if(imgLoader.isAlreadyLoaded(pack.thumb))
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(pack.thumb));
			else
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.sticker_placeholder);
			return convertView;
		}

		@Override
		public String getSectionTitle(int section){
			switch(section){
				case 0:
					return getString(R.string.stickers_active);
				case 1:
					return getString(R.string.stickers_inactive);
			}
			// Any other section has no title.
			return null;
		}

		@Override
		public int getSectionCount(){
			return 2;
		}

		@Override
		public int getItemCount(int section){
			switch(section){
				case 0:
					return active.size();
				case 1:
					return inactive.size();
			}
			return 0;
		}

		@Override
		public long getItemId(int section, int item) {
			return (section==0 ? active.get(item) : inactive.get(item)).id;
		}

		@Override
		public boolean isSectionHeaderVisible(int section){
			switch(section){
				case 0:
					// A section's header is hidden while that section is empty.
					return active.size()>0;
				case 1:
					return inactive.size()>0;
			}
			return true;
		}

		@Override
		public void swapItems(int first, int second) {
			// resolveIndex turns a flat list position into section and item; only item [1] is used
			// because the drag checks allow section 0 alone.
			int firstIndex=resolveIndex(first)[1];
			int secondIndex=resolveIndex(second)[1];
			StickerPack tmp=active.get(firstIndex);
			active.set(firstIndex, active.get(secondIndex));
			active.set(secondIndex, tmp);
		}

		@Override
		public boolean canDragItem(int position) {
			int[] index=resolveIndex(position);
			// Positions whose item index is -1 cannot be dragged, and neither can rows in the
			// inactive section.
			return index[1]!=-1 && index[0]==0;
		}

		@Override
		public boolean canDragToPosition(int position) {
			// Flat position 0 is never accepted as a drop target.
			if(position==0)
				return false;
			int[] index=resolveIndex(position);
			return index[0]==0;
		}
	}
	
	/**
	 * Mirrors StickerAdapter's sections and counts so that image indexes line up with list rows.
	 */
	private class StickerThumbAdapter extends MultiSectionImageLoaderAdapter{
		@Override
		public int getSectionCount(){
			return adapter.getSectionCount();
		}
		
		@Override
		public int getItemCount(int section){
			return adapter.getItemCount(section);
		}
		
		@Override
		public boolean isSectionHeaderVisible(int section){
			return adapter.isSectionHeaderVisible(section);
		}
		
		@Override
		public int getImageCountForItem(int section, int position){
			// Each row has exactly one thumbnail.
			return 1;
		}
		
		@Override
		public String getImageURL(int section, int item, int image){
			return (section==0 ? active.get(item) : inactive.get(item)).thumb;
		}
		
		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap){
			// item is a flat row index; shifting it by the header count gives the ListView
			// position, and off-screen rows are skipped.
			item+=list.getHeaderViewsCount();
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition())
				return;
			// Child views are indexed from the first visible position, so this picks the row on
			// screen now.
			final View v=list.getChildAt(item-list.getFirstVisiblePosition());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The row view was found before posting, so this check guards against a child
					// that was not there.
					if(v!=null){
						View photo=v.findViewById(R.id.flist_item_photo);
						if(photo!=null)
							((ImageView)photo).setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
