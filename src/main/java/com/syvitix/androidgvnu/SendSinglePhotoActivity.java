/*
 * Shows one picked photo with a description field and, when the action-bar send control is tapped,
 * queues it with UploaderService as an album photo, then closes. The starting intent supplies
 * "file", "req_params", "info" and an optional "show_hint". loadPhoto decodes the image on a
 * background thread into bmp. It then hands bmp to the UI thread, which sets it on the ImageView
 * and sizes the view's height to keep the bitmap's aspect ratio.
 */
package com.syvitix.androidgvnu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.mediapicker.providers.GalleryPickerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/** Экран отправки одной фотки */
public class SendSinglePhotoActivity extends SherlockActivity {

	private EditText edit;
	private ImageView image;
	private Bitmap bmp;
	private View sendBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_photo);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black));
		edit = (EditText) findViewById(R.id.photo_descr);
		image = (ImageView) findViewById(R.id.photo_image);
		// Inflated here and attached as the action view in onCreateOptionsMenu, so this click
		// listener, not onOptionsItemSelected, is what triggers send.
		sendBtn = View.inflate(this, R.layout.ab_done_right, null);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The hint stays visible only when the intent has a "show_hint" extra; its value is not
		// read.
		if(!getIntent().hasExtra("show_hint")) findViewById(R.id.photo_hint).setVisibility(View.GONE);
		loadPhoto(getIntent().getStringExtra("file"));

		edit.requestFocus();
		// Posted so the keyboard request runs on a later pass of the UI message queue, after the
		// view is attached.
		edit.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.send);
		item.setActionView(sendBtn);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	private void send() {
		// finish only schedules closing; the rest of the method still runs and reads this
		// activity's intent and text.
		finish();
		Intent intent = new Intent(this, UploaderService.class);
		intent.putExtra("file", getIntent().getStringExtra("file"));
		// The caller's parameter map is reused; "text" gets the typed description, replacing any
		// earlier "text" entry.
		HashMap<String, String> params = (HashMap<String, String>)getIntent().getSerializableExtra("req_params");
		params.put("text", edit.getText().toString());
		intent.putExtra("req_params", params);
		intent.putExtra("info", getIntent().getStringExtra("info"));
		intent.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
		startService(intent);
	}
	
	private void loadPhoto(final String uri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//заюзаем свои маленькие картинки из галлереи
					Uri url = Uri.parse(uri);
					// Gallery-picker URIs that want a styled thumbnail use a cached thumbnail at
					// thumbs/t<md5 of uri>.jpg in the cache dir instead of decoding the full
					// image.
					if("impick".equals(url.getScheme()) && GalleryPickerProvider.instance().getNeedUseStyledThumb(uri)){
						//TODO: сделать более gently к сдкарте
						String fname="thumbs/t"+APIRequest.md5(uri)+".jpg";
						bmp = GalleryPickerProvider.instance().getThumbnail(uri, new File(VKApplication.context.getCacheDir(), fname).getAbsolutePath() );
					}else{
						//загружаем картинку
						if("impick".equals(url.getScheme()))
							url = GalleryPickerProvider.getOriginalUri(uri);
						InputStream stream = getContentResolver().openInputStream(url);
						
						//определяем размер с помощью inJustDecodeBounds
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// First pass reads only the dimensions into opts; no pixels are decoded.
						BitmapFactory.decodeStream(stream, null, opts);
						
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// Example: a 4000x3000 photo on a 1080x1920 screen gives 4000/1080 = 3,
						// which BitmapFactory rounds down to a power of two, 2; an image smaller
						// than the screen gives 0, decoded at full size.
						int sample = Math.max(opts.outWidth, opts.outHeight) / Math.min(metrics.widthPixels, metrics.heightPixels);

						((FileInputStream) stream).getChannel().position(0);
						opts = new BitmapFactory.Options();
						opts.inSampleSize = sample;
						bmp = BitmapFactory.decodeStream(stream, null, opts);
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// bmp is null when decoding failed, and the view is then left
							// unchanged.
							if (bmp == null) return;
							image.setImageBitmap(bmp);
							// Example: a view 720 wide and a 1000x750 bitmap give a height of
							// 0.72*750 = 540.
							int ih = (int) (((float)image.getWidth() / bmp.getWidth()) * bmp.getHeight());
							image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ih));
						}
					});
				} catch (Exception x) {
					// Any failure is only logged, and the image stays empty.
					Log.w("vk",x);
				}
			}
		}).start();
	}
}
