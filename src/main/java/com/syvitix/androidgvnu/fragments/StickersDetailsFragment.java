/*
 * Builds the dialog that shows one sticker pack in the store, using only the fragment's arguments.
 * onCreateDialog lays out a vertical column: the background image, three text lines (author,
 * description, and a count-and-price line), then a horizontal strip of slide images. Each image is
 * filled in later by loadImage, which looks up the bitmap off the main thread and sets it back on
 * the UI thread. Nothing is stored in fields, so each rebuild of the dialog reads the arguments
 * again.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.syvitix.androidgvnu.APIController;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.ImageCache;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.VKAlertDialog;

import java.util.ArrayList;

/**
 * A store pack's details, from the arguments StoreActivity gives: title, author, description,
 * the number of stickers, the price (or free, or unavailable), the background and the slides.
 */
public class StickersDetailsFragment extends SherlockDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = Global.scale(10);
		content.setPadding(pad, pad, pad, pad);
		ImageView background = new ImageView(getActivity());
		background.setAdjustViewBounds(true);
		content.addView(background);
		loadImage(args.getString("background_src"), background);
		String price;
		// The unavailable flag wins over any price, and a missing price means free.
		if (args.getBoolean("unavailable"))
			price = getString(R.string.unavailable);
		else if (args.getString("price") != null)
			price = args.getString("price");
		else
			price = getString(R.string.price_free);
		// The third line joins the plural string for the count with the price. For example, count
		// 3 and price "$1" give the plural text for 3, then ", $1".
		for (String line : new String[] {args.getString("author"), args.getString("description"), getResources().getQuantityString(R.plurals.stickers_count, args.getInt("count"), args.getInt("count")) + ", " + price}) {
			TextView text = new TextView(getActivity());
			text.setText(line);
			text.setPadding(0, pad / 2, 0, 0);
			content.addView(text);
		}
		LinearLayout slides = new LinearLayout(getActivity());
		ArrayList<String> urls = args.getStringArrayList("slides");
		// A missing "slides" list leaves the strip empty instead of throwing.
		for (int i = 0; urls != null && i < urls.size(); i++) {
			ImageView slide = new ImageView(getActivity());
			// The placeholder stays until the slide's bitmap arrives, and it also stays if the
			// bitmap never arrives.
			slide.setImageResource(R.drawable.sticker_placeholder);
			slides.addView(slide, new LinearLayout.LayoutParams(Global.scale(120), Global.scale(120)));
			loadImage(urls.get(i), slide);
		}
		HorizontalScrollView scroll = new HorizontalScrollView(getActivity());
		scroll.addView(slides);
		content.addView(scroll);
		return new VKAlertDialog.Builder(getActivity()).setTitle(args.getString("title")).setView(content).setPositiveButton(R.string.ok, null).create();
	}

	/**
	 * Captures the activity before going off the main thread, because the background task needs it
	 * to post back to the UI thread.
	 */
	private void loadImage(final String url, final ImageView view) {
		final Activity act = getActivity();
		APIController.runInBg(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = ImageCache.get(url);
				// A null bitmap leaves the view as it is: an empty background, or the placeholder
				// for a slide.
				if (bmp != null) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bmp);
						}
					});
				}
			}
		});
	}
}
