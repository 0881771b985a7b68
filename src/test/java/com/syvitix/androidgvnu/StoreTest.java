package com.syvitix.androidgvnu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.androidgvnu.fragments.StickersDetailsFragment;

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
	PlayBilling billing;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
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
		shadowOf(sections).performItemClick(2);
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		StandIns.await(() -> list(store).getVisibility() == View.VISIBLE);
		return store;
	}

	static ListView list(Activity act) {
		return (ListView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** The store's rows as drawn: title, author and what the row offers (its button, "ok" or the progress). */
	static String rows(StoreActivity store) {
		ListView list = list(store);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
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

	/** The visible row of the pack at this position, laid out as the list shows it. */
	static View row(ListView list, int pos) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Runs the services that the app started, as Android does: on the service's own thread, to their end. */
	static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			StickerDownloaderService service = Robolectric.buildService(StickerDownloaderService.class, intent).create().startCommand(0, 1).get();
			StandIns.await(() -> shadowOf(service).isStoppedBySelf());
			service.onDestroy();
		}
	}

	static String notifications() {
		StringBuilder b = new StringBuilder();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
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
		// Play holds no purchase, so nothing is restored
		assertNull(shadowOf(store).getNextStartedActivity());
		shadowOf(list(store)).performItemClick(1);
		StandIns.await(() -> store.getSupportFragmentManager().findFragmentByTag("detail") != null);
		Dialog dialog = ((StickersDetailsFragment) store.getSupportFragmentManager().findFragmentByTag("detail")).getDialog();
		assertEquals("Dogs", shadowOf((AlertDialog) dialog).getTitle());
	}
}
