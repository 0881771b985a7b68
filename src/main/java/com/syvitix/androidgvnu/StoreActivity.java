/*
 * Shows the sticker store as a list of packs and drives buying, activating and downloading them.
 * loadData fetches the inventory through StoreGetInventory and merges each pack's server state
 * with the local one from Stickers. getPrices then asks the in-app billing service for localized
 * prices before the list is revealed. Row buttons open BillingActivity (request 101), activate a
 * free pack, or start StickerDownloaderService, and results return through onActivityResult and
 * the broadcast receiver. All of these, plus the background price thread, read and change the
 * shared packs list, and onCreate also checks for purchases that need restoring (request 102).
 */
package com.syvitix.androidgvnu;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.syvitix.androidgvnu.api.StoreGetInventory;
import com.syvitix.androidgvnu.data.StickerPack;
import com.syvitix.androidgvnu.data.Stickers;
import com.syvitix.androidgvnu.fragments.StickersDetailsFragment;
import com.syvitix.androidgvnu.ui.CircularProgressDrawable;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StoreActivity extends VKFragmentActivity{
	private ProgressBar progress;
	private ErrorView error;
	private ListView list;
	private FrameLayout content;
	private ListImageLoaderWrapper imgLoader;
	
	private StoreAdapter adapter;

	/**
	 * Positions in this list are the adapter positions and the tags stored on row buttons.
	 * loadData refills this same list object, so every holder keeps seeing current data.
	 */
	private ArrayList<StickerPack> packs=new ArrayList<StickerPack>();
	/**
	 * Shared by the button and the error view of every row. The row is found through the position
	 * tag that getView sets on each bind.
	 */
	private OnClickListener btnClickListener=new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Disabling the view for 300 ms swallows a quick second tap, so one tap cannot start
			// two purchases or downloads.
			v.setEnabled(false);
			v.postDelayed(new Runnable() {
				@Override
				public void run(){
					v.setEnabled(true);
				}
			}, 300);
			int pos=(Integer)v.getTag();
			final StickerPack pck=packs.get(pos);
			// States 3, 4 and 5 start the download again. Any other state takes the acquire path:
			// packs with a non-empty storeID go through BillingActivity, and the rest are
			// activated as free packs.
			if(pck.state==3 || pck.state==4 || pck.state==5){
				// redownload
				downloadPack(pck);
			}else{
				if(pck.storeID!=null && pck.storeID.length()>0){
					Intent intent=new Intent(StoreActivity.this, BillingActivity.class);
					intent.putExtra("product", pck.id);
					intent.putExtra("store_id", pck.storeID);
					startActivityForResult(intent, 101);
				}else{
					// The callback reads the state again and downloads only if activation left the
					// pack in state 3.
					Stickers.activateFreePack(pck.id, StoreActivity.this, new Runnable(){
						@Override
						public void run(){
							if(Stickers.getPackState(pck.id)==3){
								downloadPack(pck);
							}
						}
					});
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		content=new FrameLayout(this);
		content.setBackgroundColor(getResources().getColor(R.color.cards_bg));
		
		// Stays hidden until getPrices has finished, or has found nothing to price.
		list=new ListView(this);
		list.setVisibility(View.GONE);
		list.setAdapter(adapter=new StoreAdapter());
		list.setDividerHeight(0);
		list.setSelector(new ColorDrawable(0));
		// A tap opens the details dialog, built from the pack's fields. Packs in state 7 also get
		// the unavailable flag.
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				StickerPack pck=packs.get(pos);
				StickersDetailsFragment detailsFragment=new StickersDetailsFragment();
				Bundle args=new Bundle();
				args.putInt("id", pck.id);
				args.putString("title", pck.title);
				args.putString("description", pck.description);
				args.putInt("count", pck.count);
				args.putString("price", pck.price);
				args.putString("storeID", pck.storeID);
				args.putString("author", pck.author);
				args.putString("background_src", "http://vk.com/images/store/stickers/"+pck.id+"/background.png");
				args.putStringArrayList("slides", pck.previews);
				if(pck.state==7)
					args.putBoolean("unavailable", true);
				detailsFragment.setArguments(args);
				detailsFragment.show(getSupportFragmentManager(), "detail");
			}
		});
		
		content.addView(list);
		
		progress=new ProgressBar(this);
		// A centered spinner, 40 scaled pixels square, stays visible while loading.
		content.addView(progress, new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40), Gravity.CENTER));
		error=(ErrorView) View.inflate(this, R.layout.error, null);
		error.setVisibility(View.GONE);
		// Retry puts the spinner back, hides the error and runs the whole inventory-then-prices
		// sequence again.
		error.setOnRetryListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				progress.setVisibility(View.VISIBLE);
				error.setVisibility(View.GONE);
				loadData();
			}
		});
		
		content.addView(error);
		setContentView(content);
		
		// Created after the list and its adapter exist, because StickerThumbsAdapter reads both.
		// getView queries this same loader for cached thumbnails.
		imgLoader=new ListImageLoaderWrapper(new StickerThumbsAdapter(), list, null);
		
		loadData();
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.androidgvnu.STICKERS_UPDATED");
		filter.addAction("com.syvitix.androidgvnu.STICKERS_DOWNLOAD_PROGRESS");
		// Registered with a permission, so only senders holding it reach the receiver. It is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter, "com.syvitix.androidgvnu.permission.ACCESS_DATA", null);
		
		checkIncompleteTransactions();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			// Any exception from unregistering, such as the receiver not being registered, is
			// ignored.
			unregisterReceiver(receiver);
		}catch(Exception x){}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.store, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.settings){
			startActivity(new Intent(this, StickerManagerActivity.class));
		}
		// The settings item opens StickerManagerActivity, but the call still falls through to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}
	
	private void downloadPack(StickerPack pck){
		Intent intent=new Intent(StoreActivity.this, StickerDownloaderService.class);
		intent.putExtra("id", pck.id);
		// The download link comes from the "content"+id preference, which loadData writes when the
		// server reports state 3. It is an empty string when the key is missing.
		intent.putExtra("url", getSharedPreferences("stickers", MODE_PRIVATE).getString("content"+pck.id, ""));
		intent.putExtra("title", pck.title);
		startService(intent);
	}
	
	private void updateList(){
		adapter.notifyDataSetChanged();
		// After the rows are rebound, the image loader is told to update, so thumbnails follow the
		// new data.
		imgLoader.updateImages();
	}
	
	private void loadData(){
		new StoreGetInventory().setCallback(new StoreGetInventory.Callback(){
			@Override
			public void success(List<StickerPack> res){
				// The contents are replaced rather than the list itself, because the adapters and
				// listeners hold this list object.
				packs.clear();
				packs.addAll(res);
				boolean changedState=false;
				for(StickerPack pck:packs){
					int state=Stickers.getPackState(pck.id);
					Log.i("vk", "local "+state+", api "+pck.state);
					// Local state wins when it is 4 or already equals the server's. Otherwise a
					// server state of 3 stores ownership and download data in preferences and
					// keeps 3. Any other server value is replaced by the local one. Example: local
					// 0 and server 3 writes the preferences and leaves 3; local 0 and server 5
					// leaves 0.
					if(state!=4 && state!=pck.state){
						if(pck.state==3){
							// commit() writes synchronously, so the keys are stored before
							// broadcastUpdate runs below.
							getSharedPreferences("stickers", MODE_PRIVATE).edit()
							.putBoolean("owned"+pck.id, true)
									.putBoolean("confirmed"+pck.id, true)
									.putString("content"+pck.id, pck.downloadLink)
									.putString("base_url"+pck.id, pck.baseURL)
									.putString("s_base_url"+pck.id, pck.stickersBaseURL)
									.putString("ordering"+pck.id, TextUtils.join(",", pck.ids)).commit();
							changedState=true;
						}else{
							pck.state=state;
						}
					}else{
						pck.state=state;
					}
				}
				// Only one broadcast is sent, however many packs changed.
				if(changedState)
					Stickers.broadcastUpdate();
				updateList();
				
				// getPrices, not this method, decides when the list becomes visible.
				getPrices();
				
				// Once the inventory has loaded, the new-items flag is cleared and listeners are
				// notified.
				if(Stickers.hasNewStockItems()){
					getSharedPreferences("stickers", MODE_PRIVATE).edit().putBoolean("has_new", false).commit();
					Stickers.broadcastUpdate();
				}
			}
			@Override
			public void fail(int ecode, String emsg){
				// On failure the error view replaces the spinner and the list stays hidden.
				error.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(error, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(this);
	}
	
	private void getPrices(){
		// A set, so a SKU shared by several packs is requested only once.
		final HashSet<String> items=new HashSet<String>();
		for(StickerPack pack:packs){
			if(pack.storeID!=null && pack.storeID.length()>0)
				items.add(pack.storeID);
		}
		Log.i("vk", "Get prices for "+items);
		// With no paid packs, the list is shown right away and the billing service is never bound.
		if(items.size()==0){
			Global.showViewAnimated(list, true, 300);
			Global.showViewAnimated(progress, false, 300);
			return;
		}
		ServiceConnection serviceConn=new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name){
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder source){
				// The billing calls below run off the main thread through APIController.runInBg.
				final IInAppBillingService service=IInAppBillingService.Stub.asInterface(source);
				// The connection is kept so the background thread can unbind it when it is done.
				final ServiceConnection connection=this;
				APIController.runInBg(new Runnable(){
					@Override
					public void run(){
						Bundle bundle=new Bundle();
						ArrayList<String> skuList=new ArrayList<String>();
						for(String item:items)
							skuList.add(item);
						Log.d("vk", "Getting prices for "+skuList);
						bundle.putStringArrayList("ITEM_ID_LIST", skuList);
						
						try{
							// Asks for in-app item details using billing API version 3. Only
							// response code 6 is turned into an error. Any other code goes on to
							// read DETAILS_LIST, which is treated as empty when absent.
							Bundle details=service.getSkuDetails(3, getPackageName(), "inapp", bundle);
							int response=details.getInt("RESPONSE_CODE");
							if(response==6) throw new Exception("error getting prices, response="+response);
							
							HashMap<String, String> prices=new HashMap<String, String>();
							ArrayList<String> responseList;
							if(details.containsKey("DETAILS_LIST"))
								responseList=details.getStringArrayList("DETAILS_LIST");
							else
								responseList=new ArrayList<String>();
							// Each entry is a JSON object. Its productId and price strings fill
							// the SKU-to-price map.
							for(String thisResponse:responseList){
								JSONObject object=new JSONObject(thisResponse);
								String sku=object.getString("productId");
								String price=object.getString("price");
								prices.put(sku, price);
							}
							
							// A paid pack whose SKU was not returned gets a null price here.
							for(StickerPack pack:packs){
								if(pack.storeID!=null && pack.storeID.length()>0)
									pack.price=prices.get(pack.storeID);
							}
							Iterator<StickerPack> itr=packs.iterator();
							while(itr.hasNext()){
								StickerPack pack=itr.next();
								// A paid pack with no price whose local state is 0 or 6 becomes
								// state 7, which getView draws as a disabled unavailable button.
								// Example: storeID "a" missing from the map and local state 0
								// gives state 7.
								if(pack.storeID!=null && pack.storeID.length()>0 && pack.price==null && (Stickers.getPackState(pack.id)==0 || Stickers.getPackState(pack.id)==6)){
									Log.w("vk", "Didn't get price for "+pack.title+", id="+pack.id+", store_id="+pack.storeID);
									pack.state=7;
								}
							}
							
							// View changes go back to the main thread.
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									updateList();
									Global.showViewAnimated(list, true, 300);
									Global.showViewAnimated(progress, false, 300);
								}
							});
						}catch(final Exception x){
							Log.w("vk", x);
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									error.setErrorInfo(-2, x.getMessage());
									Global.showViewAnimated(error, true, 300);
									Global.showViewAnimated(progress, false, 300);
								}
							});
						}
						// Unbinding happens after either path. Exceptions from it are ignored.
						try{
							unbindService(connection);
						}catch(Exception x){}
					}
				});
			}
		};
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), serviceConn, Context.BIND_AUTO_CREATE);	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 is the purchase started by btnClickListener. The bought pack's local state
		// is read again, and state 3 starts a download with the same extras as downloadPack.
		if(requestCode==101 && resultCode==RESULT_OK){
			if(data==null) return;
			int id=data.getIntExtra("product", 0);
			for(StickerPack pck:packs){
				if(pck.id==id){
					pck.state=Stickers.getPackState(id);
					if(pck.state==3){
						Intent intent=new Intent(StoreActivity.this, StickerDownloaderService.class);
						intent.putExtra("id", pck.id);
						intent.putExtra("url", getSharedPreferences("stickers", MODE_PRIVATE).getString("content"+pck.id, ""));
						intent.putExtra("title", pck.title);
						startService(intent);
					}
					updateList();
					break;
				}
			}
			// Sent whether or not the product id matched a pack. A "message" extra from
			// BillingActivity is shown in an error dialog.
			Stickers.broadcastUpdate();
			if(data.hasExtra("message")){
				new VKAlertDialog.Builder(this).setTitle(R.string.error).setMessage(data.getStringExtra("message")).setPositiveButton(R.string.ok, null).show();
			}
		}
		// Request 102 is the restore started by checkIncompleteTransactions. Whatever the result
		// code, every pack state is refreshed.
		if(requestCode==102){
			for(StickerPack pck:packs){
				pck.state=Stickers.getPackState(pck.id);
			}
			updateList();
		}
		
	}
	
	private void checkIncompleteTransactions(){
		ServiceConnection serviceConn=new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name){
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder source){
				final IInAppBillingService service=IInAppBillingService.Stub.asInterface(source);
				final ServiceConnection connection=this;
				
				APIController.runInBg(new Runnable(){
					@Override
					public void run(){
						try{
							// The null continuation token asks only for the first page of owned
							// in-app purchases.
							ArrayList<String> dataList=service.getPurchases(3, getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							boolean needRestore=false;
							for(String d:dataList){
								JSONObject purchase=new JSONObject(d);
								// getString throws when a key is missing, so one purchase without
								// a payload, token or order id ends the scan in the catch block.
								String dp=purchase.getString("developerPayload");
								purchase.getString("purchaseToken");
								purchase.getString("orderId");
								// payload starts with the buyer's user id
								int uid=Integer.parseInt(dp.split(",")[0]);
								// For a payload "42,7" the split yields 42. One purchase matching
								// Global.uid is enough to start a restore, and a non-numeric
								// prefix throws and ends the scan.
								if(uid==Global.uid){
									needRestore=true;
								}
							}
							if(needRestore){
								// BillingActivity runs in restore mode and can be cancelled. Its
								// result arrives as request 102.
								Intent intent=new Intent(StoreActivity.this, BillingActivity.class);
								intent.putExtra("restore", true);
								intent.putExtra("cancelable", true);
								startActivityForResult(intent, 102);
							}
						}catch(Exception x){
							Log.w("vk", x);
						}
						// Reached after both the success and the caught-exception paths.
						unbindService((ServiceConnection) connection);
					}
				});
			}
		};
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), serviceConn, Context.BIND_AUTO_CREATE);	
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Re-reads every pack's local state and redraws all rows.
			if("com.syvitix.androidgvnu.STICKERS_UPDATED".equals(intent.getAction())){
				for(StickerPack pck:packs){
					pck.state=Stickers.getPackState(pck.id);
				}
				updateList();
			}
			if("com.syvitix.androidgvnu.STICKERS_DOWNLOAD_PROGRESS".equals(intent.getAction())){
				// Only the row for this pack id is changed, and only while it is on screen. Its
				// child index is its position minus the first visible position.
				int id=intent.getIntExtra("id", 0);
				float progress=intent.getFloatExtra("progress", 0f);
				int i=0;
				for(StickerPack pck:packs){
					if(pck.id==id && i>=list.getFirstVisiblePosition() && i<=list.getLastVisiblePosition()){
						View item=list.getChildAt(i-list.getFirstVisiblePosition());
						item.findViewById(R.id.sticker_progress).setVisibility(View.VISIBLE);
						item.findViewById(R.id.sticker_button).setVisibility(View.GONE);
						((ProgressBar)item.findViewById(R.id.sticker_progress)).setProgress(Math.round(progress*100));
					}
					i++;
				}
			}
		}
	};
	
	/**
	 * Gives each row exactly one image, the pack's thumb URL, indexed like packs.
	 */
	private class StickerThumbsAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return adapter.getCount();
		}

		@Override
		public int getImageCountForItem(int position){
			return 1;
		}

		@Override
		public String getImageURL(int item, int image){
			return packs.get(item).thumb;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap){
			// The loader's item index is shifted by the header count to get a list position. Rows
			// off screen are skipped, and the bitmap is set on the main thread.
			item+=list.getHeaderViewsCount();
			if(item>=list.getFirstVisiblePosition() && item<=list.getLastVisiblePosition()){
				final View v=list.getChildAt(item-list.getFirstVisiblePosition());
				runOnUiThread(new Runnable(){
					public void run(){
						if(v!=null){
							View vv=v.findViewById(R.id.sticker_thumb);
							if(vv!=null){
								((ImageView)vv).setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * getItem returns null and getItemId returns 0. Rows read packs directly by position.
	 */
	private class StoreAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return packs.size();
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view=convertView;
			if(view==null){
				view=View.inflate(StoreActivity.this, R.layout.store_item, null);
				// Listeners are attached once per inflated row. Recycled rows keep them, and only
				// their tags change.
				view.findViewById(R.id.sticker_button).setOnClickListener(btnClickListener);
				view.findViewById(R.id.sticker_error).setOnClickListener(btnClickListener);
				CircularProgressDrawable pd=new CircularProgressDrawable();
				pd.setColors(0xfff0f0f0, 0xffbfbfbf);
				pd.setThickness(2);
				pd.setPad(false);
				pd.setDimBackground(false);
				((ProgressBar)view.findViewById(R.id.sticker_progress)).setProgressDrawable(pd);
			}
			StickerPack pack=packs.get(position);
			((TextView)view.findViewById(R.id.sticker_title)).setText(pack.title);
			if(pack.isNew){
				Drawable d=getResources().getDrawable(R.drawable.ic_stickers_list_new);
				// setCompoundDrawables uses the drawable's bounds as given, so a 7-pixel square is
				// set first. The else branch clears the marker left by a recycled row.
				d.setBounds(0, 0, Global.scale(7), Global.scale(7));
				((TextView)view.findViewById(R.id.sticker_title)).setCompoundDrawables(d, null, null, null);
				((TextView)view.findViewById(R.id.sticker_title)).setCompoundDrawablePadding(Global.scale(8));
			}else{
				((TextView)view.findViewById(R.id.sticker_title)).setCompoundDrawables(null, null, null, null);
			}
			((TextView)view.findViewById(R.id.sticker_subtitle)).setText(pack.author);
			// A download that is running or queued for this pack overrides its state. Queued packs
			// show 0 and the current pack shows the service's live progress.
			if(StickerDownloaderService.currentInstance!=null && (StickerDownloaderService.currentInstance.getCurrentPackId()==pack.id || StickerDownloaderService.currentInstance.isInQueue(pack.id))){
				view.findViewById(R.id.sticker_button).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_ok).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_progress).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sticker_error).setVisibility(View.GONE);
				if(StickerDownloaderService.currentInstance.isInQueue(pack.id)){
					((ProgressBar)view.findViewById(R.id.sticker_progress)).setProgress(0);
				}else{
					((ProgressBar)view.findViewById(R.id.sticker_progress)).setProgress(Math.round(StickerDownloaderService.currentInstance.getCurrentProgress()*100));
				}
			}else if(pack.state==4){
				// State 4 shows only the ok mark.
				view.findViewById(R.id.sticker_button).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_progress).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_ok).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sticker_error).setVisibility(View.GONE);
			}else if(pack.state==3 || pack.state==5){
				((TextView)view.findViewById(R.id.sticker_button)).setText(R.string.download);
				// States 3 and 5 show a Download button. Enabled and alpha are reset because a
				// recycled row may have been the disabled state 7.
				view.findViewById(R.id.sticker_ok).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_progress).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_button).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sticker_error).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_button).setEnabled(true);
				view.findViewById(R.id.sticker_button).getBackground().setAlpha(255);
			}else if(pack.state==0 || pack.state==7){
				((TextView)view.findViewById(R.id.sticker_button)).setText(pack.price!=null ? pack.price : getString(R.string.price_free));
				// States 0 and 7 show the price, or the free label when the price is null. State 7
				// then turns it into a disabled unavailable button at alpha 128 of 255.
				view.findViewById(R.id.sticker_ok).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_progress).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_button).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sticker_error).setVisibility(View.GONE);
				if(pack.state==7){
					((TextView)view.findViewById(R.id.sticker_button)).setText(R.string.unavailable);
					view.findViewById(R.id.sticker_button).setEnabled(false);
					view.findViewById(R.id.sticker_button).getBackground().setAlpha(128);
				}else{
					view.findViewById(R.id.sticker_button).setEnabled(true);
					view.findViewById(R.id.sticker_button).getBackground().setAlpha(255);
				}
			}else{
				// Any other state, for example 6, shows only the error view. Tapping it takes the
				// acquire path, since the state is not 3 to 5.
				view.findViewById(R.id.sticker_ok).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_progress).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_button).setVisibility(View.GONE);
				view.findViewById(R.id.sticker_error).setVisibility(View.VISIBLE);
			}
			// Tags are refreshed on every bind because views are recycled between positions.
			view.findViewById(R.id.sticker_button).setTag(position);
			view.findViewById(R.id.sticker_error).setTag(position);
			// An uncached thumbnail becomes transparent, so a recycled row does not show another
			// pack's image.
			if(imgLoader.isAlreadyLoaded(pack.thumb)){
				((ImageView)view.findViewById(R.id.sticker_thumb)).setImageBitmap(imgLoader.get(pack.thumb));
			}else{
				((ImageView)view.findViewById(R.id.sticker_thumb)).setImageDrawable(new ColorDrawable(0));
			}
			
			// The background depends on position: a single row gets the full card, and longer
			// lists get top, middle and bottom pieces. Example: with 3 packs, 0 is top, 1 is
			// middle and 2 is bottom.
			if(getCount()==1){
				view.setBackgroundResource(R.drawable.bg_post);
			}else if(position==0){
				view.setBackgroundResource(R.drawable.bg_post_comments_top);
			}else if(position==packs.size()-1){
				view.setBackgroundResource(R.drawable.bg_post_comments_btm);
			}else{
				view.setBackgroundResource(R.drawable.bg_post_comments_mid);
			}
			
			return view;
		}
		
	}
}
