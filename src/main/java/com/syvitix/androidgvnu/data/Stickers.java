/*
 * Keeps sticker pack ownership and download state in a private "stickers" SharedPreferences file,
 * keyed by pack id, and derives each pack's numeric state from those keys plus whether a folder
 * exists under the app's files directory. doUpdateInfo rewrites these keys from a server pack
 * list, queues missing images or archives with StickerDownloaderService, then broadcasts
 * ACTION_STICKERS_UPDATED; activateFreePack adds a single pack the same way. getActivePacks,
 * getPromotedPacks, getStickers and getTabIcon read the stored "order", "promoted" and per-pack
 * keys back as ids, attachments or image URIs. getPrices binds to the in-app billing service and
 * reports prices through a callback.
 */
package com.syvitix.androidgvnu.data;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.syvitix.androidgvnu.APIController;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.StickerAttachment;
import com.syvitix.androidgvnu.StickerDownloaderService;
import com.syvitix.androidgvnu.VKAlertDialog;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.StoreGetPurchases;
import com.syvitix.androidgvnu.api.StorePurchase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Stickers {
	public static final String ACTION_STICKERS_UPDATED = "com.syvitix.androidgvnu.STICKERS_UPDATED";
	public static final String ACTION_STICKERS_DOWNLOAD_PROGRESS = "com.syvitix.androidgvnu.STICKERS_DOWNLOAD_PROGRESS";

	/**
	 * Codes: 0 not owned, 1 owned but unconfirmed, 2 a token is stored, 3 owned but no folder, 4
	 * folder present, 5 missing from "order". Checks run in this order, so a token gives 2
	 * whatever the order or folder. Example: owned5 and confirmed5 true, no token5, order "3,5",
	 * folder stickers/5 exists gives 4.
	 */
	public static int getPackState(int id){
		int state=0;
		SharedPreferences prefs=VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
		if(prefs.getBoolean("owned"+id, false)){
			if(prefs.getBoolean("confirmed"+id, false)){
				if(prefs.contains("token"+id)){
					state=2;
				}else{
					// Compares as strings, so the id is turned into text before matching against
					// the comma-separated order.
					if(!Arrays.asList(prefs.getString("order", "").split(",")).contains(id+"")){
						state=5; // disabled
					}else{
						File dir=new File(VKApplication.context.getFilesDir(), "stickers/"+id+"/");
						if(dir.exists()){
							state=4; // downloaded and ready to use
						}else{
							state=3; // owned, but not downloaded
						}
					}
				}
			}else{
				state=1; // owned but not confirmed
			}
		}
		return state;
	}

	/**
	 * Fetches purchases in the background and passes them to doUpdateInfo; on failure stored state
	 * is left as it was.
	 */
	public static void updateInfo(){
		new StoreGetPurchases().setCallback(new StoreGetPurchases.Callback(){
			@Override
			public void success(List<StickerPack> packs) {
				doUpdateInfo(packs);
			}
			@Override
			public void fail(int ecode, String emsg) {

			}
		}).setBackground(true).exec();
	}

	/**
	 * Built-in ids come from asset names under "stickers", taking the part before the first dot,
	 * so "12.zip" gives 12; names without a numeric prefix are skipped.
	 */
	public static void doUpdateInfo(List<StickerPack> packs){
		ArrayList<Integer> builtIn=new ArrayList<Integer>();
		try{
			String[] assets=VKApplication.context.getAssets().list("stickers");
			for(String file:assets){
				try{
					builtIn.add(Integer.parseInt(file.split("\\.")[0]));
				}catch(NumberFormatException ignored){
				}
			}
		}catch(Exception x){
			Log.w("vk", x);
		}

		SharedPreferences prefs=VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
		Map<String, ?> all=prefs.getAll();
		ArrayList<Integer> currentIds=new ArrayList<Integer>();
		// Collects every id that has an "owned" key; ids still in this list after the server list
		// is processed are treated as stale.
		for(String key:all.keySet()){
			if(key.startsWith("owned")){
				try{
					int id=Integer.parseInt(key.replace("owned", ""));
					currentIds.add(id);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		}
		ArrayList<Integer> promotedIds=new ArrayList<Integer>();
		ArrayList<Integer> order=new ArrayList<Integer>();
		for(StickerPack pack:packs){
			// Packs in state 6 are only recorded in the promoted list and are never marked owned.
			if(pack.state!=6){
				prefs.edit()
						.putBoolean("owned"+pack.id, true)
						.putBoolean("confirmed"+pack.id, true)
						.putString("content"+pack.id, pack.downloadLink)
						.putString("base_url"+pack.id, pack.baseURL)
						.putString("s_base_url"+pack.id, pack.stickersBaseURL)
						.putString("ordering"+pack.id, TextUtils.join(",", pack.ids))
						.commit();
				// Integer.valueOf makes this remove(Object); a plain int would remove by list
				// index instead.
				currentIds.remove(Integer.valueOf(pack.id));
				// State 5 packs stay owned but are left out of "order", which is what makes
				// getPackState report them as 5.
				if(pack.state!=5)
					order.add(pack.id);

				if(pack.state==4){
					File dir=new File(VKApplication.context.getFilesDir(), "stickers/"+pack.id);
					// check whether all images are there
					for(int id:pack.ids){
						if(!new File(dir, id+"_64b.png").exists()){
							Log.d("vk", "image for sticker "+id+" is missing!");
							for(int scale:new int[]{64, 128, 256}){
								Intent intent=new Intent(VKApplication.context, StickerDownloaderService.class);
								// Example: base URL plus sticker 7 at scale 128 requests
								// "<base>7/128b.png" into stickers/<pack>/7_128b.png.
								intent.putExtra("url", pack.stickersBaseURL+id+"/"+scale+"b.png");
								intent.putExtra("dest_path", new File(VKApplication.context.getFilesDir(), "stickers/"+pack.id+"/"+id+"_"+scale+"b.png").getAbsolutePath());
								VKApplication.context.startService(intent);
							}
						}
					}
				}
				// Downloads the content archive silently, reading back the "content" URL committed
				// just above for this pack.
				if(pack.state==3 && builtIn.contains(pack.id)){
					Intent intent=new Intent(VKApplication.context, StickerDownloaderService.class);
					intent.putExtra("id", pack.id);
					intent.putExtra("url", VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE).getString("content"+pack.id, ""));
					intent.putExtra("title", pack.title);
					intent.putExtra("silent", true);
					VKApplication.context.startService(intent);
				}
			}else{
				promotedIds.add(pack.id);
			}
		}
		// Both lists are replaced, not merged, so packs absent from this server response drop out
		// of them.
		prefs.edit().putString("promoted", TextUtils.join(",", promotedIds))
				.putString("order", TextUtils.join(",", order))
				.commit();

		if(currentIds.size()>0){
			for(int id:currentIds){
				// Only the owned, confirmed, content and token keys are removed; the URL and
				// ordering keys for that id remain.
				prefs.edit()
						.remove("owned"+id)
						.remove("confirmed"+id)
						.remove("content"+id)
						.remove("token"+id)
						.commit();
			}
		}

		// Sent after all commits so receivers see the updated preferences.
		broadcastUpdate();
	}

	public static boolean hasNewStockItems(){
		SharedPreferences prefs=VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
		// Only read here; no code in this class sets "has_new".
		return prefs.getBoolean("has_new", false);
	}

	/**
	 * Purchase is sent with only the pack id; the progress wrapper ties the request to the given
	 * activity.
	 */
	public static void activateFreePack(final int id, final Activity act, final Runnable onSuccess){
		new StorePurchase(id, null, null, null)
				.setCallback(new StorePurchase.Callback(){
					@Override
					public void success(int state, StickerPack pack, String msg, boolean fatal) {
						// Any server message is shown as an error dialog, even when the activation
						// also succeeds.
						if(msg!=null){
							new VKAlertDialog.Builder(act)
									.setTitle(R.string.error)
									.setMessage(msg)
									.setPositiveButton(R.string.ok, null)
									.show();
						}
						if(state==1){
							SharedPreferences prefs=VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
							// The archive URL is derived as the pack base URL followed by
							// "content.zip".
							prefs.edit().putBoolean("owned"+id, true).putBoolean("confirmed"+id, true)
									.putString("content"+id, pack.baseURL+"content.zip")
									.putString("ordering"+id, TextUtils.join(",", pack.ids))
									.commit();
							ArrayList<String> order=new ArrayList<String>();
							// The existing order is kept and the id appended last; duplicates are
							// not removed here, getActivePacks skips them.
							order.addAll(Arrays.asList(prefs.getString("order", "").split(",")));
							order.add(id+"");
							prefs.edit().putString("order", TextUtils.join(",", order)).commit();
							broadcastUpdate();
							if(onSuccess!=null)
								onSuccess.run();
						}
					}

					@Override
					public void fail(int ecode, String emsg) {
						// Code -1 shows err_text; every other code shows the generic error string.
						Toast.makeText(act, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				})
				.wrapProgress(act)
				.exec(act);
	}

	/**
	 * Keeps the stored order, returns only packs in state 3 or 4, and drops repeated ids.
	 */
	public static List<Integer> getActivePacks(){
		List<Integer> ls=Global.stringToIntArray(VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE).getString("order", ""));
		List<Integer> n=new ArrayList<Integer>();
		for(Integer i:ls){
			int st=getPackState(i);
			if((st==4 ||st==3) && !n.contains(i))
				n.add(i);
		}
		return n;
	}

	/**
	 * Returns promoted ids only while the pack is still not owned (state 0).
	 */
	public static List<Integer> getPromotedPacks(){
		List<Integer> ls=Global.stringToIntArray(VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE).getString("promoted", ""));
		List<Integer> n=new ArrayList<Integer>();
		for(Integer i:ls){
			if(getPackState(i)==0)
				n.add(i);
		}
		return n;
	}

	/**
	 * Reads the "sizes" file as big-endian ints: version, count, then count triples of id, width,
	 * height. Example: 1, 2, 10, 128, 120, 11, 256, 256 gives sticker 10 as 128x120 and 11 as
	 * 256x256.
	 */
	public static List<StickerAttachment> getStickers(int pack){
		SharedPreferences prefs=VKApplication.context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
		List<StickerAttachment> stickers=new ArrayList<StickerAttachment>();
		File dir=new File(VKApplication.context.getFilesDir(), "stickers/"+pack);
		if(dir.exists()){
			int[] sizes={64, 128, 256};
			List<Integer> ids=Global.stringToIntArray(prefs.getString("ordering"+pack, ""));
			File isizes=new File(dir, "sizes");
			try{
				DataInputStream in=new DataInputStream(new FileInputStream(isizes));
				HashMap<Integer, Point> fsizes=new HashMap<Integer, Point>();
				int version=in.readInt();
				if(version==1){
					int count=in.readInt();
					for(int i=0;i<count;i++){
						int id=in.readInt();
						Point pt=new Point();
						pt.x=in.readInt();
						pt.y=in.readInt();
						fsizes.put(id, pt);
					}
					in.close();
					// Stickers follow the stored "ordering" list, not the order of entries in the
					// sizes file.
					for(int id:ids){
						StickerAttachment att=new StickerAttachment();
						att.id=id;
						att.images=new String[3];
						for(int i=0;i<3;i++){
							att.images[i]="A|file://"+new File(dir, id+"_"+sizes[i]+"b.png").getAbsolutePath()+"|"+prefs.getString("s_base_url"+pack, "")+id+"/"+sizes[i]+"b.png";
						}
						Point p=fsizes.get(id);
						if(p!=null){
							att.width=p.x;
							att.height=p.y;
						}else{
							// Stickers without a size record default to 256x256.
							att.height=256;
							att.width=256;
							Log.w("vk", "Size for sticker "+id+" is unknown!");
						}
						stickers.add(att);
					}
					return stickers;
				}else{
					// unknown sizes file version: regenerate it and read again
					in.close();
					// Rewrites the sizes file from the folder and then parses it again from the
					// start.
					StickerDownloaderService.generateSizesFile(dir);
					return getStickers(pack);
				}
			}catch(Exception x){
				// A missing or unreadable sizes file fails before any sticker is added, so the
				// result is empty.
				return stickers;
			}
		}else{
			return stickers;
		}
	}

	public static String getPackBackgroundImage(int packID){
		// Builds the URI without checking that the file exists.
		return "file://"+new File(VKApplication.context.getFilesDir(), "stickers/"+packID+"/background.png").getAbsolutePath();
	}

	public static void deleteDownloadedPack(int packID){
		try{
			File dir=new File(VKApplication.context.getFilesDir(), "stickers/"+packID);
			if(dir.exists()){
				File[] content=dir.listFiles();
				// Files are deleted first because File.delete removes a directory only when it is
				// empty; failures are ignored.
				for(File f:content){
					if(f.getName().equals("."))
						continue;
					if(f.getName().equals(".."))
						continue;
					f.delete();
				}
				dir.delete();
			}
		}catch(Exception ignore){}
	}

	/**
	 * Error codes: -2 when binding fails, -1 when the price query fails. Callbacks from a
	 * successful bind run on a background thread, not the caller's.
	 */
	public static void getPrices(final Activity act, final List<String> ids, final GetPricesCallback callback){
		ServiceConnection serviceConn=new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name){
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder){
				final ServiceConnection connection=this;
				final IInAppBillingService service= IInAppBillingService.Stub.asInterface(binder);
				APIController.runInBg(new Runnable(){
					@Override
					public void run(){
						Bundle bundle=new Bundle();
						ArrayList<String> skuList=new ArrayList<String>();
						skuList.addAll(ids);
						Log.d("vk", "Getting prices for "+skuList);
						bundle.putStringArrayList("ITEM_ID_LIST", skuList);
						try{
							// Asks for API version 3 with item type "inapp"; any RESPONSE_CODE
							// other than 0 is reported as an error.
							Bundle details=service.getSkuDetails(3, act.getPackageName(), "inapp", bundle);
							int response=details.getInt("RESPONSE_CODE");
							if(response==0){
								HashMap<String, String> prices=new HashMap<String, String>();
								ArrayList<String> responseList = details.getStringArrayList("DETAILS_LIST");
								for (String thisResponse:responseList) {
									// Each DETAILS_LIST entry is a JSON string; its productId maps
									// to its price text.
									JSONObject object = new JSONObject(thisResponse);
									String sku = object.getString("productId");
									String price = object.getString("price");
									prices.put(sku, price);
								}
								callback.onSuccess(prices);
							}else{
								throw new Exception("error getting prices");
							}
						}catch(Exception x){
							Log.w("vk", x);
							callback.onError(-1, x.getMessage());
						}
						// Unbinds after both success and failure so the connection is not kept
						// open.
						try{
							act.unbindService(connection);
						}catch(Exception ignore){}
					}
				});
			}
		};
		boolean result=act.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), serviceConn, Context.BIND_AUTO_CREATE);
		if(!result){
			callback.onError(-2, "Google Play not available");
		}
	}

	/**
	 * Requires both the store app to be installed and the billing bind intent to resolve to a
	 * service.
	 */
	public static boolean isPlayStoreInstalled(){
		if(Global.isAppInstalled(VKApplication.context, "com.android.vending")){
			Intent intent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
			return VKApplication.context.getPackageManager().resolveService(intent, 0)!=null;
		}
		return false;
	}

	public static String[] getTabIcon(int packID){
		// Icon size by display density: 34 up to 1.0, 51 above 1.0, 68 above 1.5, 102 above 2.0;
		// density 3.0 gives 102.
		int p=34;
		if(Global.displayDensity>1f)
			p=51;
		if(Global.displayDensity>1.5f)
			p=68;
		if(Global.displayDensity>2f)
			p=102;
		// Downloaded packs use local thumbnails; others use remote ones. The second entry is the
		// "b" variant in both cases.
		if(getPackState(packID)==4){
			return new String[]{"file://"+new File(VKApplication.context.getFilesDir(), "stickers/"+packID+"/thumb_"+p+".png").getAbsolutePath(),
					"file://"+new File(VKApplication.context.getFilesDir(), "stickers/"+packID+"/thumb_"+p+"b.png").getAbsolutePath()};
		}else{
			return new String[]{"http://vk.com/images/store/stickers/"+packID+"/thumb_"+p+".png",
					"http://vk.com/images/store/stickers/"+packID+"/thumb_"+p+"b.png"};
		}
	}

	public static void broadcastUpdate(){
		// Only receivers holding the ACCESS_DATA permission get this broadcast.
		VKApplication.context.sendBroadcast(new Intent(ACTION_STICKERS_UPDATED), "com.syvitix.androidgvnu.permission.ACCESS_DATA");
	}

	public interface GetPricesCallback{
		public void onSuccess(HashMap<String, String> prices);
		public void onError(int code, String message);
	}
}
