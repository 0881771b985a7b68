package com.syvitix.androidgvnu.mediapicker;

import static com.syvitix.androidgvnu.fragments.FriendsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.androidgvnu.MainActivity;
import com.syvitix.androidgvnu.StandIns;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.mediapicker.providers.GalleryPickerProvider;
import com.syvitix.androidgvnu.mediapicker.ui.ImageViewer;
import com.syvitix.androidgvnu.mediapicker.ui.holders.ImageViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.ApiServer;

/** The launcher's photo picker on images in the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPickerTest {
	ApiServer server;
	File shot, beach, forest;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
		// Inserted in this order, so the media store row ids are shot 1, beach 2 and forest 3;
		// later tests open row 2 by id.
		shot = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/shot.jpg"), 0xff204060);
		beach = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg"), 0xff806020);
		forest = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "forest.jpg"), 0xff206020);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A 400x300 JPEG of one colour, in the media store, taken after the ones before. */
	public static File image(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		// Timestamps taken in insert order rise, which makes each image later than the ones
		// before. The grid shows the newest first, so in Pictures position 0 is forest and
		// position 1 is beach.
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.nanoTime());
		VKApplication.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** Opens the launcher's picker section, with the extras a caller adds. */
	static GalleryPickerActivity open(Intent extras) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(find(main.getWindow().getDecorView(), ListView.class)).performItemClick(9);
		// Robolectric doesn't start the activity that the launcher asks for, so its intent is
		// taken and rebuilt with the caller's extras added.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GalleryPickerActivity.class, intent.putExtras(extras)).setup().get();
	}

	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		// Texts are collected depth first through the view tree and joined with one space, with
		// empty texts skipped, so an album row reads like "Pictures 2 photos".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			b.append(b.length() > 0 && t.length() > 0 ? " " : "").append(t);
		}
		return b.toString();
	}

	/** The album list once it shows, its rows' texts. */
	public static String albums(GalleryPickerActivity picker) throws Exception {
		// The album list is added after the activity starts, so the wait covers both its existence
		// and its first rows.
		StandIns.await(() -> find(picker.findViewById(257), ListView.class) != null && find(picker.findViewById(257), ListView.class).getAdapter().getCount() > 0);
		ListView list = find(picker.findViewById(257), ListView.class);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i > 0 ? ", " : "").append(texts(list.getAdapter().getView(i, null, list)));
		return b.toString();
	}

	/** Opens the album at the position; returns its grid once the cells show. */
	public static GridView openAlbum(GalleryPickerActivity picker, int position, final int cells) throws Exception {
		ListView list = find(picker.findViewById(257), ListView.class);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// Waits until the grid has laid out exactly cells children, so getChildAt(position) in the
		// other helpers finds a cell.
		StandIns.await(() -> find(picker.findViewById(257), GridView.class) != null && find(picker.findViewById(257), GridView.class).getChildCount() == cells);
		return find(picker.findViewById(257), GridView.class);
	}

	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A tap: down and up at the same point, 50 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps a cell's check mark. */
	public static void check(GridView grid, int position) {
		ImageViewHolder cell = (ImageViewHolder) grid.getChildAt(position).getTag();
		// The coordinates are in the image view's own frame: the check mark's horizontal centre
		// and half its bottom edge.
		touch(cell.image, cell.check.getLeft() + cell.check.getWidth() / 2f, cell.check.getBottom() / 2f);
	}

	public static ArrayList<String> result(Activity a, int code) throws Exception {
		StandIns.await(() -> a.isFinishing());
		assertEquals(code, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringArrayListExtra("images");
	}

	@Test
	public void picksTwoImagesOfAnAlbum() throws Exception {
		GalleryPickerActivity picker = open(new Intent());
		assertEquals("Camera 1 photo, Pictures 2 photos", albums(picker));
		GridView grid = openAlbum(picker, 1, 2);
		// Checked in reverse grid order, so the result lists beach before forest, the order in
		// which they were selected.
		check(grid, 1);
		check(grid, 0);
		// back in the album list, the album counts its selected photos
		picker.onBackPressed();
		assertEquals("Camera 1 photo, Pictures 2 photos; selected: 2", albums(picker));
		((View) picker.findViewById(289).getParent()).performClick();
		ArrayList<String> images = result(picker, Activity.RESULT_OK);
		// in the order they were selected
		assertEquals("[file://" + beach + ", file://" + forest + "]", images.toString());
	}

	@Test
	public void selectionStopsAtTheLimit() throws Exception {
		GalleryPickerActivity picker = open(new Intent().putExtra("selection_limit", 1));
		albums(picker);
		GridView grid = openAlbum(picker, 1, 2);
		// With a limit of 1, the first tap selects forest and the second is refused.
		check(grid, 0);
		check(grid, 1);
		assertFalse(((ImageViewHolder) grid.getChildAt(1).getTag()).check.getIsChecked());
		((View) picker.findViewById(289).getParent()).performClick();
		assertEquals("[file://" + forest + "]", result(picker, Activity.RESULT_OK).toString());
	}

	/** Opens the cell's image in the viewer; returns the viewer once its image shows. */
	static ImageViewer view(GalleryPickerActivity picker, GridView grid, int position) throws Exception {
		ImageViewHolder cell = (ImageViewHolder) grid.getChildAt(position).getTag();
		touch(cell.image, cell.image.getWidth() / 2f, cell.image.getHeight() / 2f);
		return viewer(picker);
	}

	public static ImageViewer viewer(GalleryPickerActivity picker) throws Exception {
		StandIns.await(() -> find(picker.findViewById(256), ImageViewer.class) != null && !find(picker.findViewById(256), ImageViewer.class).isAnimating()
				&& find(picker.findViewById(256), ImageViewer.class).getCurrentImage().getIsImageLoaded());
		return find(picker.findViewById(256), ImageViewer.class);
	}

	/** Clicks the view, past the footer's 400 ms between two taps. */
	public static void press(View v) throws Exception {
		// 450 ms is just over the footer's 400 ms gap, so two presses in a row both count.
		Thread.sleep(450);
		v.performClick();
		StandIns.await(() -> true);
	}

	@Test
	public void cropAndCaptionMakeAStyledImage() throws Exception {
		GalleryPickerActivity picker = open(new Intent());
		albums(picker);
		// The Camera album holds only the shot, in cell 0.
		ImageViewer viewer = view(picker, openAlbum(picker, 0, 1), 0);
		press(picker.findViewById(321));
		// the cropper's square on the image's middle, applied
		press((View) picker.findViewById(289).getParent());
		// A centred square cut from the 400x300 image is 300 wide, from x 50 to 350. The crop
		// string below carries those edges, then 0 and 300 vertically, then the image's 400x300.
		StandIns.await(() -> viewer.getCurrentImage().getIsStyled() && viewer.getCurrentImage().getImageData().get().getWidth() == 300);
		press(picker.findViewById(322));
		AlertDialog caption = StandIns.awaitAlert();
		find(caption.getWindow().getDecorView(), EditText.class).setText("Sunset");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(() -> viewer.getCurrentImage().getStyle().getIsTexted());
		press(picker.findViewById(292));
		String styled = result(picker, Activity.RESULT_OK).get(0);
		assertTrue(styled, styled.startsWith("impick://" + shot + "?crop=50.0,0.0,350.0,300.0,400.0,300.0,"));
		assertTrue(styled, styled.endsWith("&text=Sunset"));
		// the uploads' JPEG: the cropped square, the caption in white at its bottom
		File jpeg = new File(VKApplication.context.getCacheDir(), "upload.jpg");
		// Writes the styled image as a JPEG to the given path and returns that path.
		assertEquals(jpeg.getAbsolutePath(), GalleryPickerProvider.instance().getPathForStyledImage(styled, 1024, 92, jpeg.getAbsolutePath()));
		Bitmap bmp = BitmapFactory.decodeFile(jpeg.getAbsolutePath());
		assertEquals("300x300", bmp.getWidth() + "x" + bmp.getHeight());
		int white = 0;
		// Counts near-white pixels in the bottom third (rows 200 to 299), where the caption is
		// drawn; more than 300 is more than one full row's worth.
		for (int y = 200; y < 300; y++)
			for (int x = 0; x < 300; x++)
				white += Color.red(bmp.getPixel(x, y)) > 230 && Color.blue(bmp.getPixel(x, y)) > 230 ? 1 : 0;
		assertTrue("white pixels: " + white, white > 300);
		// and above it the photo
		assertTrue(Integer.toHexString(bmp.getPixel(5, 5)), Math.abs(Color.blue(bmp.getPixel(5, 5)) - 0x60) < 8);
	}

	@Test
	public void squareCropForAnOptionReturnsTheCropExtras() throws Exception {
		ArrayList<String> single = new ArrayList<String>();
		single.add("Profile photo");
		GalleryPickerActivity picker = open(new Intent().putExtra("need_square", true).putExtra("complete_single_options", single));
		albums(picker);
		// Grid position 1 in Pictures is beach.
		view(picker, openAlbum(picker, 1, 2), 1);
		press(picker.findViewById(292));
		AlertDialog options = StandIns.awaitAlert();
		assertEquals("Profile photo", options.getListView().getAdapter().getItem(0));
		shadowOf(options).clickOnItem(0);
		// the square cropper opens, its button says Done
		StandIns.await(() -> texts(picker.findViewById(289)).equals("DONE"));
		press((View) picker.findViewById(289).getParent());
		assertEquals("[file://" + beach + "]", result(picker, Activity.RESULT_OK).toString());
		Intent data = shadowOf(picker).getResultIntent();
		assertEquals(0, data.getIntExtra("chosen_option", -1));
		assertTrue(data.getBooleanExtra("cropped", false));
		// The square crop of a 400x300 image starts at x 50 and is 300 wide.
		assertEquals("50,0,300 of 400x300", data.getIntExtra("crop_x", -1) + "," + data.getIntExtra("crop_y", -1) + "," + data.getIntExtra("crop_width", -1)
				+ " of " + data.getIntExtra("crop_image_width", -1) + "x" + data.getIntExtra("crop_image_height", -1));
	}

	@Test
	public void sharedImageOpensInTheViewer() throws Exception {
		// Row 2 of the media store is beach, as inserted in setUp.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"));
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, share.setClass(VKApplication.context, GalleryPickerActivity.class)).setup().get();
		ImageViewer viewer = viewer(picker);
		assertEquals(beach.getAbsolutePath(), viewer.getCurrentImage().getPath());
		press(picker.findViewById(292));
		assertEquals("[file://" + beach + "]", result(picker, Activity.RESULT_OK).toString());
	}

	@Test
	public void sharedImageWithoutAFileCancels() throws Exception {
		// the sharing app's row names no file
		ContentValues noFile = new ContentValues();
		noFile.putNull(MediaStore.Images.Media.DATA);
		Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2");
		// Clearing row 2's DATA leaves the shared URI with no file to open, and the picker
		// cancels.
		VKApplication.context.getContentResolver().update(uri, noFile, null, null);
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
		GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, share.setClass(VKApplication.context, GalleryPickerActivity.class)).setup().get();
		StandIns.await(() -> picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void cameraShotJoinsTheCameraAlbumSelected() throws Exception {
		// The shadow package manager reports no camera unless told, so the feature is set before
		// the picker is built.
		shadowOf(VKApplication.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		GalleryPickerActivity picker = open(new Intent());
		albums(picker);
		picker.findViewById(272).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 100", capture.intent.getAction() + " " + capture.requestCode);
		// the camera app writes its shot where it was asked to, in the camera folder
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// The shot is written through the content resolver to the URI that the picker passed in
		// EXTRA_OUTPUT, as a camera app would.
		OutputStream out = VKApplication.context.getContentResolver().openOutputStream(output);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ImageViewer viewer = viewer(picker);
		// The new shot lands in the same folder as the existing camera shot.
		assertEquals(shot.getParent(), new File(viewer.getCurrentImage().getPath()).getParent());
		assertTrue(viewer.getCurrentImage().getIsChecked());
		// back to the camera album's grid, and to the albums
		picker.onBackPressed();
		// The first Back leaves the viewer; the wait lets it close before the second Back returns
		// to the albums.
		StandIns.await(() -> !picker.showingViewer && picker.findViewById(256).getVisibility() == View.GONE);
		picker.onBackPressed();
		// The Camera album now counts the new shot and keeps it selected.
		assertEquals("Camera 2 photos; selected: 1, Pictures 2 photos", albums(picker));
	}

	@Test
	public void editModeReportsRemovedAndUpdatedImages() throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(beach.getAbsolutePath());
		paths.add(forest.getAbsolutePath());
		GalleryPickerActivity picker = open(new Intent().putStringArrayListExtra("edit_images", paths));
		// In edit mode the viewer opens at once on the first given image, beach.
		ImageViewer viewer = viewer(picker);
		press(picker.findViewById(322));
		AlertDialog caption = StandIns.awaitAlert();
		find(caption.getWindow().getDecorView(), EditText.class).setText("Sand");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// a swipe to the next image, which is taken out
		long t = SystemClock.uptimeMillis();
		// A left swipe: down at x 280, eleven moves from 260 to 60 in steps of 20, spread over 300
		// ms, and up at 60, which brings in the next image.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
		for (int x = 260; x >= 60; x -= 20)
			viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 60, 200, 0));
		StandIns.await(() -> viewer.getCurrentImage().getPath().equals(paths.get(1)) && !viewer.isAnimating());
		ViewGroup content = (ViewGroup) picker.findViewById(256).getParent();
		// The content's last child is tapped near its top-left corner; afterwards forest is no
		// longer checked.
		touch(content.getChildAt(content.getChildCount() - 1), 30, 30);
		assertFalse(viewer.getCurrentImage().getIsChecked());
		press(picker.findViewById(292));
		result(picker, Activity.RESULT_OK);
		Intent data = shadowOf(picker).getResultIntent();
		assertEquals("[1]", data.getIntegerArrayListExtra("removed_indexes").toString());
		assertEquals("[0]", data.getIntegerArrayListExtra("updated_indexes").toString());
		assertTrue(data.getStringArrayListExtra("updated_images").get(0).equals("impick://" + beach + "?text=Sand"));
	}
}
