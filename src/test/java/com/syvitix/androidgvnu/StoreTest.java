/*
 * Drives the stickers store, its pack manager, the download service and Play purchases against an
 * ApiServer and a PlayBilling registered with it. Helpers open the store and the manager through
 * the launcher and the store's menu, and turn their rows and notifications into strings. Others
 * run the queued StickerDownloaderService starts to their end and read the user's packs through
 * StoreGetPurchases. Tests check the UI, the files under stickers/<pack>, stored preferences and
 * what the server returns next.
 */
package com.syvitix.androidgvnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.StoreGetPurchases;
import com.syvitix.androidgvnu.data.StickerPack;
import com.syvitix.androidgvnu.data.Stickers;
import com.syvitix.androidgvnu.fragments.StickersDetailsFragment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.PlayBilling;

/** The launcher's Stickers section: the store, its pack manager, downloads and Play purchases. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	ApiServer server;
	/**
	 * The Play billing side: tests give it purchases and ask it which ones remain.
	 */
	PlayBilling billing;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		// Registered before the store opens, so the store's binds to Play reach it.
		billing = PlayBilling.register(server);
		StandIns.signIn("anna@example.com", "anna-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the launcher's Stickers section and waits for the store's list. */
	static StoreActivity openStore() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView sections = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// Launcher row 8 opens the store.
		shadowOf(sections).performItemClick(8);
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The list becomes visible once the store has its packs.
		StandIns.await(() -> list(store).getVisibility() == View.VISIBLE);
		return store;
	}

	static ListView list(Activity act) {
		// The list is the first child of the first child of the content view, so this depends on
		// the store's layout nesting.
		return (ListView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** The store's rows as drawn: title, author and what the row offers (its button, "ok" or the progress). */
	static String rows(StoreActivity store) {
		ListView list = list(store);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds a new row for every position, so rows scrolled out of view are read
			// as well.
			View v = list.getAdapter().getView(i, null, list);
			b.append(b.length() > 0 ? "; " : "").append(text(v, R.id.sticker_title)).append(" by ").append(text(v, R.id.sticker_subtitle)).append(": ")
					.append(shown(v, R.id.sticker_ok) ? "ok" : shown(v, R.id.sticker_progress) ? "progress" : text(v, R.id.sticker_button));
		}
		return b.toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Runs the downloads that the app started, as Android does: on the service's own thread, to their end. */
	static void runServices() throws Exception {
		Intent intent;
		// Each call takes one started service off the queue, so the loop ends when every queued
		// start has been run.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// the billing binds are listed with them
			if (intent.getComponent() == null)
				continue;
			// Starts the service with flags 0 and start id 1, then waits until it stops itself
			// after its work on its own thread.
			StickerDownloaderService service = Robolectric.buildService(StickerDownloaderService.class, intent).create().startCommand(0, 1).get();
			StandIns.await(() -> shadowOf(service).isStoppedBySelf());
			// onDestroy is called here by hand, after the service has stopped itself.
			service.onDestroy();
		}
	}

	static String notifications() {
		StringBuilder b = new StringBuilder();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification as its id and ticker text, joined by "; ", for example "2307 Stickers
		// downloaded: Dogs".
		for (StatusBarNotification n : nm.getActiveNotifications())
			b.append(b.length() > 0 ? "; " : "").append(n.getId()).append(" ").append(n.getNotification().tickerText);
		return b.toString();
	}

	@Test
	public void storeListsThePacksAndShowsTheirDetails() throws Exception {
		StoreActivity store = openStore();
		// Cats is the user's, not downloaded; Dogs and Birds are free; Fish has its price from Play
		StandIns.await(() -> rows(store).startsWith("Cats by Anna Petrova: Download"));
		assertEquals("Cats by Anna Petrova: Download; Dogs by Boris Ivanov: Free; Birds by Clara Smirnova: Free; Fish by Dmitri Kuznetsov: $0.99", rows(store));
		// Play holds no purchase, so once both of the store's calls to Play are done, nothing is restored
		StandIns.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() == 2);
		assertNull(shadowOf(store).getNextStartedActivity());
		// Position 1 is Dogs.
		shadowOf(list(store)).performItemClick(1);
		StandIns.await(() -> store.getSupportFragmentManager().findFragmentByTag("detail") != null);
		Dialog dialog = ((StickersDetailsFragment) store.getSupportFragmentManager().findFragmentByTag("detail")).getDialog();
		// The detail dialog's texts in view order: title, author, description, and the count with
		// the price.
		assertEquals("Dogs|Boris Ivanov|Two good dogs|2 stickers, Free|", texts(dialog.getWindow().getDecorView()));
	}

	/** The texts that the view shows, each followed by "|"; buttons left out. */
	static String texts(View v) {
		// Button extends TextView, so it is tested for within this branch; a view that is neither
		// text nor group gives "".
		if (v instanceof TextView)
			return v instanceof Button ? "" : ((TextView) v).getText() + "|";
		String r = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			r += texts(((ViewGroup) v).getChildAt(i));
		return r;
	}

	/** Opens the pack manager from the store's menu and waits for its list. */
	static StickerManagerActivity openManager(StoreActivity store) throws Exception {
		// The store's settings menu item starts the manager.
		shadowOf(store).clickMenuItem(R.id.settings);
		StickerManagerActivity manager = Robolectric.buildActivity(StickerManagerActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		StandIns.await(() -> managerList(manager).getAdapter().getCount() > 0);
		return manager;
	}

	static ListView managerList(StickerManagerActivity manager) {
		// The list sits four levels below the content view.
		return (ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) manager.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0);
	}

	/** The manager's rows: "[section]" or a pack's title. */
	static String managerRows(StickerManagerActivity manager) {
		ListView list = managerList(manager);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			// Section headers are plain TextViews, while pack rows hold their title in
			// flist_item_text, giving for example "[Active], Cats, [Inactive], Birds".
			b.append(b.length() > 0 ? ", " : "").append(v instanceof TextView ? "[" + ((TextView) v).getText() + "]" : text(v, R.id.flist_item_text));
		}
		return b.toString();
	}

	@Test
	public void freePackDownloadsAndShowsActiveInTheManager() throws Exception {
		StoreActivity store = openStore();
		StandIns.await(() -> rows(store).contains("Dogs by Boris Ivanov: Free"));
		// Child 1 is the Dogs row, whose button reads Free.
		list(store).getChildAt(1).findViewById(R.id.sticker_button).performClick();
		// store.purchase gives Dogs to the user, and its download starts
		StandIns.await(() -> Stickers.getPackState(2) == 3);
		// Runs the download that the purchase queued.
		runServices();
		StandIns.await(() -> rows(store).contains("Dogs by Boris Ivanov: ok"));
		assertEquals(100, ((ProgressBar) list(store).getChildAt(1).findViewById(R.id.sticker_progress)).getProgress());
		assertEquals("2307 Stickers downloaded: Dogs", notifications());
		// unzipped, with the sizes file that the stickers are read with
		File dir = new File(store.getFilesDir(), "stickers/2");
		// Thumbnails are dropped and the names sorted, since dir.list has no set order: each
		// sticker comes in 64, 128 and 256 files, plus background.png and sizes.
		assertEquals(Arrays.asList("4_128b.png", "4_256b.png", "4_64b.png", "5_128b.png", "5_256b.png", "5_64b.png", "background.png", "sizes"),
				Arrays.asList(dir.list()).stream().filter(n -> !n.startsWith("thumb")).sorted().collect(Collectors.toList()));
		// The stickers are read back through the sizes file, and their images point at the local
		// files.
		assertEquals("4 256x256 local; 5 256x256 local; ", sizes(2));
		// when the manager reads the user's packs, a sticker whose file went missing is fetched alone,
		// and Cats, which ships with the app, is put in place from the app's own copy, silently
		new File(dir, "4_64b.png").delete();
		StickerManagerActivity manager = openManager(store);
		// Dogs now appears among the active packs, after Cats.
		assertEquals("[Active], Cats, Dogs, [Inactive], Birds", managerRows(manager));
		// Runs the fetch of the missing file that the manager queued.
		runServices();
		assertTrue(new File(dir, "4_64b.png").exists());
		assertEquals("4 256x256 local; 5 256x256 local; ", sizes(2));
		// Pack 1, Cats, is now complete from the app's own copy.
		assertEquals("1 256x256 local; 2 256x256 local; 3 256x256 local; ", sizes(1));
		// The same single notification as before shows that restoring Cats added none.
		assertEquals("2307 Stickers downloaded: Dogs", notifications());
	}

	/** The pack's stickers as read from its files: id, size, and whether the image is the local file. */
	static String sizes(int pack) {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stickers/" + pack);
		StringBuilder b = new StringBuilder();
		for (StickerAttachment a : Stickers.getStickers(pack))
			b.append(a.id).append(" ").append(a.width).append("x").append(a.height).append(a.images[0].startsWith("A|file://" + dir + "/") ? " local; " : " ?; ");
		return b.toString();
	}

	/** Drags the row at one position to another: a long press, a move over the other row, and up. */
	static void drag(ListView list, int from, int to) throws Exception {
		// ListView children are only the visible rows, so a position becomes a child index by
		// subtracting the first visible position.
		View row = list.getChildAt(from - list.getFirstVisiblePosition()), target = list.getChildAt(to - list.getFirstVisiblePosition());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + row.getHeight() / 2, 0));
		// The second of idle time between the press and the move lets the long press fire, so the
		// move drags the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Event times of 1000 and 1100 ms follow on from the second that just passed.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, target.getTop() + target.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 10, target.getTop() + target.getHeight() / 2, 0));
	}

	/** The user's packs as the next store.getProducts gives them: title and state. */
	static String products() {
		final StringBuilder b = new StringBuilder();
		// execSync fills b before it returns; a failed call leaves the string empty.
		new StoreGetPurchases().setCallback(new StoreGetPurchases.Callback() {
			@Override
			public void success(List<StickerPack> packs) {
				for (StickerPack p : packs)
					b.append(b.length() > 0 ? ", " : "").append(p.title).append(" ").append(p.state);
			}

			@Override
			public void fail(int ecode, String emsg) {
			}
		}).execSync();
		return b.toString();
	}

	@Test
	public void reorderAndDeactivateChangeTheNextGetProducts() throws Exception {
		StickerManagerActivity manager = openManager(openStore());
		ListView list = managerList(manager);
		// Dogs was never taken in this test, so only Cats is active and Birds is inactive.
		assertEquals("[Active], Cats, [Inactive], Birds", managerRows(manager));
		// Runs whatever downloads opening the manager queued.
		runServices();
		// Child 3 is the Birds row; its button makes the pack active.
		list.getChildAt(3).findViewById(R.id.flist_item_btn).performClick();
		StandIns.await(() -> managerRows(manager).equals("[Active], Cats, Birds"));
		// Drags Birds at position 2 above Cats at position 1.
		drag(list, 2, 1);
		StandIns.await(() -> products().startsWith("Birds"));
		// The server's next answer lists Birds first.
		assertEquals("Birds 3, Cats 4, Dogs 6", products());
		assertEquals("[Active], Birds, Cats", managerRows(manager));
		// The stored order holds the active packs' ids, Birds then Cats.
		assertEquals("3,1", manager.getSharedPreferences("stickers", Context.MODE_PRIVATE).getString("order", null));
		// a move that the server doesn't take is undone
		PreferenceManager.getDefaultSharedPreferences(manager).edit().putString("api_server", "http://127.0.0.1:1/").commit();
		drag(list, 2, 1);
		// The move shows at once, then is reverted when the call fails.
		assertEquals("[Active], Cats, Birds", managerRows(manager));
		StandIns.await(() -> managerRows(manager).equals("[Active], Birds, Cats"));
		// The real address is put back before the next call.
		PreferenceManager.getDefaultSharedPreferences(manager).edit().putString("api_server", server.url()).commit();
		// turning Cats off asks first, then deletes its files
		list.getChildAt(2).findViewById(R.id.flist_item_btn).performClick();
		StandIns.awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(() -> managerRows(manager).equals("[Active], Birds, [Inactive], Cats"));
		assertEquals("Birds 3, Cats 5, Dogs 6", products());
		// Deactivating Cats also removes its folder.
		assertFalse(new File(manager.getFilesDir(), "stickers/1").exists());
	}

	/** Taps the Fish pack's price: returns the billing activity that the store starts, and its intent. */
	static Object[] buyFish(StoreActivity store) throws Exception {
		// The Fish row is child 3; its button is enabled once the price has come from Play.
		StandIns.await(() -> list(store).getChildAt(3).findViewById(R.id.sticker_button).isEnabled());
		list(store).getChildAt(3).findViewById(R.id.sticker_button).performClick();
		Intent intent = shadowOf(store).getNextStartedActivity();
		BillingActivity buy = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		// Play's buy screen opens
		StandIns.await(() -> shadowOf(buy).getLastIntentSenderRequest() != null);
		// The intent is returned as well, because receiveResult needs the same intent to give the
		// result back to the store.
		return new Object[] {buy, intent};
	}

	@Test
	public void buyingAPaidPackEndsUnpaidAndLeavesItNotOwned() throws Exception {
		StoreActivity store = openStore();
		StandIns.await(() -> rows(store).endsWith("Fish by Dmitri Kuznetsov: $0.99"));
		BillingActivity buy = (BillingActivity) buyFish(store)[0];
		// and the user doesn't pay
		buy.onActivityResult(1001, Activity.RESULT_CANCELED, PlayBilling.UNPAID);
		assertTrue(buy.isFinishing());
		// Fish is pack 4 and stays at state 0.
		assertEquals(0, Stickers.getPackState(4));
		// an answer of the buy screen that Play never gave: the server finds no such purchase and refuses it
		Object[] started = buyFish(store);
		BillingActivity forged = (BillingActivity) started[0];
		// Purchase data whose token Play never issued, so the server's check finds no such
		// purchase.
		forged.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{orderId: 'GPA.1', productId: 'stickers.fish', purchaseToken: 'made-up'}"));
		StandIns.await(() -> forged.isFinishing());
		// Gives the forged result to the store, which then shows the refusal.
		shadowOf(store).receiveResult((Intent) started[1], shadowOf(forged).getResultCode(), shadowOf(forged).getResultIntent());
		assertEquals("The pack is not paid for", shadowOf(StandIns.awaitAlert()).getMessage());
		assertEquals(0, Stickers.getPackState(4));
		// The user's packs are unchanged, with no Fish.
		assertEquals("Cats 3, Birds 5, Dogs 6", products());
		// The rows are unchanged too, with Fish still offered at its price.
		assertEquals("Cats by Anna Petrova: Download; Dogs by Boris Ivanov: Free; Birds by Clara Smirnova: Free; Fish by Dmitri Kuznetsov: $0.99", rows(store));
	}

	@Test
	public void aPurchaseOnPlayIsConfirmedByTheServerAndRestored() throws Exception {
		// Puts an owned Fish purchase on Play before the store opens, so the store finds it at
		// start.
		billing.purchase("stickers.fish", 1, 4);
		StoreActivity store = openStore();
		// the store finds the user's purchase on Play and starts the restore
		StandIns.await(() -> shadowOf(store).peekNextStartedActivity() != null);
		Intent intent = shadowOf(store).getNextStartedActivity();
		BillingActivity restore = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		// store.purchase answers that the payment is being checked, then, asked again, gives the pack
		StandIns.await(() -> restore.isFinishing() && Stickers.getPackState(4) == 3);
		// Hands the restore's result back to the store, which then shows the pack as owned.
		shadowOf(store).receiveResult(intent, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
		StandIns.await(() -> rows(store).endsWith("Fish by Dmitri Kuznetsov: Download"));
		assertEquals("Cats 3, Birds 5, Fish 3, Dogs 6", products());
		// the purchase is used up on Play
		assertEquals("[]", billing.getPurchases(3, store.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString());
		// a download that can't reach the server says so, and leaves no files
		list(store).getChildAt(3).findViewById(R.id.sticker_button).performClick();
		// The server is stopped after the tap but before the queued download runs, so the download
		// cannot reach it.
		server.stop();
		runServices();
		assertEquals("2609 Could not download stickers: Fish", notifications());
		// The failed download leaves no stickers/4 folder.
		assertFalse(new File(store.getFilesDir(), "stickers/4").exists());
	}
}
