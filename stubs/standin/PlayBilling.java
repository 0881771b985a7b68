/*
 * Stand-in for Google Play's in-app billing service, the IInAppBillingService that the app binds
 * with the intent "com.android.vending.billing.InAppBillingService.BIND", for the tests and the
 * start. It answers unpaid: it knows the prices of the Play products (the seed's "play_prices"),
 * holds no purchases, and its buy screen never takes a payment (UNPAID is what that screen hands
 * back). Only a test's own call to purchase() puts a purchase in it; consumePurchase uses one up.
 * The purchases live in the API stand-in's state ("play_purchases"), where store.purchase looks a
 * purchase token up before it gives the user a pack sold on Play. register() is the host's part:
 * Play installed, and this service bound for the intent, through Robolectric's shadows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayBilling extends IInAppBillingService.Stub {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND", BUY = "standin.play.BUY";
	/** The buy screen's answer, with its result code RESULT_CANCELED: the user didn't pay. */
	public static final Intent UNPAID = new Intent().putExtra("RESPONSE_CODE", 1);
	private static final int OK = 0, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, OWNED = 7, NOT_OWNED = 8;
	private final ApiServer server;

	private PlayBilling(ApiServer server) {
		this.server = server;
	}

	/** Installs Play with this billing service on the Robolectric host; returns the service. */
	public static PlayBilling register(ApiServer server) {
		PlayBilling billing = new PlayBilling(server);
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		PackageInfo play = new PackageInfo();
		play.packageName = name.getPackageName();
		shadowOf(app.getPackageManager()).installPackage(play);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND), name, billing);
		return billing;
	}

	/** The test's own call: the user (uid) has paid for the product, for the app's pack; its INAPP_PURCHASE_DATA. */
	public JSONObject purchase(String sku, int uid, int packId) throws Exception {
		synchronized (server.db) {
			JSONObject p = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", RuntimeEnvironment.getApplication().getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", uid + ",1," + packId).put("purchaseToken", UUID.randomUUID().toString());
			server.table("play_purchases").put(p);
			return p;
		}
	}

	/** The purchase with this token, used up or not; null when Play has none. */
	static JSONObject find(ApiServer server, String token) throws Exception {
		JSONArray all = server.table("play_purchases");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("purchaseToken").equals(token))
				return all.getJSONObject(i);
		return null;
	}

	private static Bundle answer(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public int isBillingSupported(int version, String pkg, String type) {
		// Play also answers OK for later API versions and, where supported, for subscriptions;
		// this stub answers OK only for version 3 and inapp.
		return version == 3 && "inapp".equals(type) ? OK : UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			synchronized (server.db) {
				JSONObject prices = server.db.optJSONObject("play_prices");
				for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
					if (prices != null && prices.has(sku))
						details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.getString(sku)).toString());
			}
		} catch (Exception x) {
			return answer(UNAVAILABLE);
		}
		Bundle b = answer(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
		synchronized (server.db) {
			if (server.db.optJSONObject("play_prices") == null || !server.db.optJSONObject("play_prices").has(sku))
				return answer(ITEM_UNAVAILABLE);
			if (!owned(sku).isEmpty())
				return answer(OWNED);
		}
		Bundle b = answer(OK);
		Intent buy = new Intent(BUY).putExtra("sku", sku).putExtra("payload", payload);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy, 0));
		return b;
	}

	/** The purchases of the sku (all when null) that are not used up. */
	private List<JSONObject> owned(String sku) {
		ArrayList<JSONObject> r = new ArrayList<JSONObject>();
		try {
			JSONArray all = server.table("play_purchases");
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (!p.optBoolean("consumed") && (sku == null || sku.equals(p.getString("productId"))))
					r.add(p);
			}
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
		return r;
	}

	@Override
	public Bundle getPurchases(int version, String pkg, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		synchronized (server.db) {
			for (JSONObject p : owned(null)) {
				skus.add(p.optString("productId"));
				data.add(p.toString());
				// Play signs each purchase's data so that the app can check it against its public
				// key; here every signature is an empty string.
				signatures.add("");
			}
		}
		Bundle b = answer(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int version, String pkg, String token) {
		synchronized (server.db) {
			for (JSONObject p : owned(null)) {
				if (p.optString("purchaseToken").equals(token)) {
					try {
						p.put("consumed", true);
					} catch (Exception x) {
						return UNAVAILABLE;
					}
					return OK;
				}
			}
		}
		return NOT_OWNED;
	}

	@Override
	public int stub(int version, String pkg, String type) {
		return UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int version, String pkg, List<String> oldSkus, String sku, String type, String payload) {
		// This call and the ones below answer BILLING_UNAVAILABLE (3) whatever their arguments,
		// where Play serves replacement buys, buys with extra params, purchase history and the
		// extra-params support check.
		return answer(UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int version, String pkg, String sku, String type, String payload, Bundle extra) {
		return answer(UNAVAILABLE);
	}

	@Override
	public Bundle getPurchaseHistory(int version, String pkg, String type, String continuationToken, Bundle extra) {
		return answer(UNAVAILABLE);
	}

	@Override
	public int isBillingSupportedExtraParams(int version, String pkg, String type, Bundle extra) {
		return UNAVAILABLE;
	}
}
