/*
 * Runs one in-app purchase or restore against the Play billing service and returns the outcome as
 * this activity's result. onCreate binds the service, and onServiceConnected then picks
 * processPurchase or processRestore from the launching intent. A purchase comes back through
 * onActivityResult into confirmAndConsume, while a restore walks the owned items. Both paths end
 * in pollForResult, which confirms with the server through StorePurchase, consumes the item and
 * records state in the "stickers" preferences.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.syvitix.androidgvnu.api.StorePurchase;
import com.syvitix.androidgvnu.data.StickerPack;
import com.syvitix.androidgvnu.data.Stickers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends Activity{
	private IInAppBillingService service;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(Stickers.isPlayStoreInstalled()){
			// Nothing else happens here; the purchase or restore starts only once the binding
			// reports a connection and sets service.
			bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), serviceConn, BIND_AUTO_CREATE);
		}else{
			Toast.makeText(this, R.string.sticker_pack_not_available, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void processPurchase(){
		try{
			// Billing API version 3. The developer payload packs the current uid, a literal 1 and
			// the product number, e.g. "123,1,45". processRestore later splits it to match the
			// account and recover the product id.
			Bundle buyIntentBundle = service.getBuyIntent(3, getPackageName(), getIntent().getStringExtra("store_id"), "inapp", Global.uid+","+1+","+getIntent().getIntExtra("product", 0));
			// Response code 7 means the item is already owned, so the owned purchases are restored
			// instead of buying again.
			if(buyIntentBundle.getInt("RESPONSE_CODE")==7){
				// item already owned by user
				// let's try to restore it
				processRestore();
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Request code 1001 is the value onActivityResult checks to recognise this purchase
			// flow's result.
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	
	private void processRestore(){
		final ProgressDialog progress=new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		progress.setCancelable(false);
		progress.show();
		APIController.runInBg(new Runnable(){
			@Override
			public void run(){
				try{
					// Lists every in-app purchase owned through this package; the data list holds
					// one JSON string per purchase.
					Bundle ownedItems = service.getPurchases(3, getPackageName(), "inapp", null);
					final ArrayList<String> dataList=ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// Handles owned purchases one at a time. Each run takes the head of the list
					// and either skips it or polls the server, passing itself as onDone so the
					// next entry starts only after the current one settles. An empty list ends
					// with RESULT_OK.
					final Runnable r=new Runnable(){
						public void run(){
							if(dataList.size()==0){
								setResult(RESULT_OK);
								finish();
								return;
							}
							try{
								String d=dataList.remove(0);
								JSONObject o=new JSONObject(d);
								String dp=o.getString("developerPayload");
								String token=o.getString("purchaseToken");
								String orderId=o.getString("orderId");
								String[] t=dp.split(",");
								int uid=Integer.parseInt(t[0]);
								// Payload "123,1,45" yields uid 123 and product id 45. Entries
								// whose uid differs from the signed-in account are skipped by
								// reposting this runnable for the next item.
								if(uid!=Global.uid){
									// this token belongs to a different account, ignoring
									new Handler().post(this);
									return;
								}
								int id=Integer.parseInt(t[2]);
								String productId=o.getString("productId");
								
								SharedPreferences prefs=getSharedPreferences("stickers", MODE_PRIVATE);
								// Writes the same owned, token and order keys that
								// confirmAndConsume writes for a new purchase.
								prefs.edit().putBoolean("owned"+id, true).putString("token"+id, token).putString("order"+id, orderId).commit();
								// finish is false here, so pollForResult sets no result itself and
								// the chain continues through onDone.
								pollForResult(id, orderId, productId, token, progress, false, this);
							}catch(Exception x){
								Log.w("vk", x);
							}
						}
					};

					r.run();
					
					finish();
				}catch(Exception x){
					Log.w("vk", x);
					runOnUiThread(new Runnable(){
						public void run(){
							Toast.makeText(BillingActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							finish();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unbinds only while a connection is held; after onServiceDisconnected the field is null
		// and unbinding is skipped.
		if(service!=null){
			unbindService(serviceConn);
		}
	}

	private ServiceConnection serviceConn=new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name){
			service=null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder sv){
			service=IInAppBillingService.Stub.asInterface(sv);
			
			if(getIntent().hasExtra("restore"))
				processRestore();
			else
				processPurchase();
		}
	};

	private void confirmAndConsume(final int id, final String orderId, final String productId, final String token){
		final SharedPreferences prefs=getSharedPreferences("stickers", MODE_PRIVATE);
		// Ownership, token and order id are saved before server confirmation, so these keys hold
		// the purchase even if the later steps never complete.
		prefs.edit().putBoolean("owned"+id, true).putString("token"+id, token).putString("order"+id, orderId).commit();
		
		final ProgressDialog progress=new ProgressDialog(this);
		progress.setMessage(getString(R.string.completing_purchase));
		progress.setCancelable(false);
		progress.show();

		// finish is true for a fresh purchase, so pollForResult sets the activity result and
		// closes; no continuation is needed.
		pollForResult(id, orderId, productId, token, progress, true, null);
	}

	/**
	 * Confirms one purchase with the server and branches on the returned state. State 0 means not
	 * ready, and the whole call is repeated after 1000 ms. State 1 means confirmed, and the item
	 * is consumed. Any other state means rejected. With finish set the outcome goes into the
	 * activity result, and onDone, if given, runs afterwards.
	 */
	private void pollForResult(final int id, final String orderId, final String productId, final String token, final ProgressDialog progress, final boolean finish, final Runnable onDone){
		final SharedPreferences prefs=getSharedPreferences("stickers", MODE_PRIVATE);
		final int[] count={0};
		new StorePurchase(id, productId, orderId, token).setCallback(new StorePurchase.Callback(){
			@Override
			public void success(int state, final StickerPack pack, String message, boolean fatal){
				count[0]++;
				if(state==0){
					if(count[0]>=30){
						if(finish){
							Intent intent=new Intent();
							intent.putExtra("product", id);
							intent.putExtra("incomplete", true);
							intent.putExtra("message", message);
							setResult(RESULT_OK, intent);
							finish();
						}
						if(onDone!=null)
							onDone.run();
					}else{
						new Handler().postDelayed(new Runnable(){
							public void run(){
								pollForResult(id, orderId, productId, token, progress, finish, onDone);
							}
						}, 1000);
					}
				}else if(state>=0 && state==1){
					prefs.edit().putBoolean("confirmed"+id, true).commit();
					APIController.runInBg(new Runnable(){
						public void run(){
							try{
								int result=service.consumePurchase(3, getPackageName(), token);
								
								// Result 0 is the billing success code. Only then are token and
								// order dropped and the pack's content URL and sticker ordering
								// stored.
								if(result==0){
									prefs.edit().remove("token"+id)
										.remove("order"+id)
										.putString("content"+id, pack.baseURL+"content.zip")
										.putString("ordering"+id, TextUtils.join(",", pack.ids))
										.commit();
									
									// The plain "order" key is the comma list of owned packs,
									// distinct from "order"+id. For example, "3,7" with id 9
									// becomes "3,7,9".
									ArrayList<Integer> order = new ArrayList<Integer>();
									order.addAll(Global.stringToIntArray(prefs.getString("order", "")));
									order.add(id);
									prefs.edit().putString("order", TextUtils.join(",", order)).commit();
									
									if(finish){
										Intent intent=new Intent();
										intent.putExtra("product", id);
										intent.putExtra("message", message);
										setResult(RESULT_OK, intent);
										finish();
									}
								}else{
									// A failed consume leaves token and order stored and flags the
									// pack incomplete.
									prefs.edit().putBoolean("incomplete"+id, true).commit();
									if(finish){
										Intent intent=new Intent();
										intent.putExtra("product", id);
										intent.putExtra("incomplete", true);
										intent.putExtra("message", message);
										setResult(RESULT_OK, intent);
										finish();
									}
								}
							}catch(Exception x){
								Log.w("vk", x);
								prefs.edit().putBoolean("incomplete"+id, true).commit();
								if(finish){
									Intent intent=new Intent();
									intent.putExtra("product", id);
									intent.putExtra("incomplete", true);
									intent.putExtra("message", message);
									setResult(RESULT_OK, intent);
									finish();
								}
							}
							if(onDone!=null)
								onDone.run();
						}
					});
				}else{
					APIController.runInBg(new Runnable(){
						public void run(){
							try{
								service.consumePurchase(3, getPackageName(), token);
							}catch(Exception x){}
							prefs.edit().remove("owned"+id).commit();
							// Only a fatal rejection forgets the token and order; otherwise they
							// stay stored.
							if(fatal)
								prefs.edit().remove("token"+id).remove("order"+id).commit();
							if(finish){
								Intent intent=new Intent();
								intent.putExtra("fatal", fatal);
								intent.putExtra("message", message);
								setResult(RESULT_OK, intent);
								finish();
							}
							if(onDone!=null)
								runOnUiThread(onDone);
						}
					});
				}
			}
			
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(BillingActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				prefs.edit().putBoolean("incomplete"+id, true).commit();
				if(finish){
					Intent intent=new Intent();
					intent.putExtra("product", id);
					intent.putExtra("incomplete", true);
					setResult(RESULT_OK, intent);
					finish();
				}
				if(onDone!=null)
					onDone.run();
			}
		}).exec(this);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if(reqCode==1001){
			int responseCode=data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature=data.getStringExtra("INAPP_DATA_SIGNATURE");
			
			if(resCode==RESULT_OK){
				try{
					JSONObject jo = new JSONObject(purchaseData);
		            String orderId=jo.getString("orderId");
		            String productId=jo.getString("productId");
		            String token=jo.getString("purchaseToken");
		            // The product number comes from the launching intent, not from the purchase
		            // data.
		            confirmAndConsume(getIntent().getIntExtra("product", 0), orderId, productId, token);
				}catch(JSONException x){
					Log.w("vk", x);
				}
			}else{
				finish();
			}
		}
	}
}
