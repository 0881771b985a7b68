/*
 * Runs a background Android service that queues file uploads and works through them one at a time:
 * photos for the wall, albums, messages, chats and the profile, plus audio, video and documents.
 * onStartCommand turns intents into UploadTask objects on a static queue and starts a single
 * worker thread. That thread runs each task through processTask: image resizing, getUploadServer,
 * doUpload with the streaming UploadEntity, saveAfterUpload and post, and a task's state advances
 * only after a step succeeds. Progress, completion and failure go out through notifications,
 * broadcasts and an optional UploadCallback. Failed tasks of some types are kept so that a retry
 * notification can requeue them, and cancel aborts the request in flight.
 */
package com.syvitix.androidgvnu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.syvitix.androidgvnu.APIRequest.APIHandler;
import com.syvitix.androidgvnu.api.Document;
import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.cache.UserWallCache;
import com.syvitix.androidgvnu.data.Messages;
import com.syvitix.androidgvnu.mediapicker.providers.GalleryPickerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The service is its own Runnable: startThread runs run() on a new thread, so every upload step
 * below executes off the main thread, while onStartCommand and cancel touch the same fields from
 * other threads.
 */
public class UploaderService extends Service implements Runnable {
	
	
	
	/**
	 * Steps of processTask in order; a task's state names the step that runs next, so a requeued
	 * task resumes at the step that failed instead of starting over.
	 */
	private static final int TASK_STATE_NEW=0;
	private static final int TASK_STATE_UPLOADING=1;
	private static final int TASK_STATE_SAVING=2;
	private static final int TASK_STATE_FINISHING=3;
	private static final int TASK_STATE_DONE=4;
	
	/**
	 * Task kinds passed in the type extra; they choose the API methods, the multipart field name
	 * and which notifications appear. A task whose type is never set keeps 0, which is
	 * TYPE_WALL_PHOTO.
	 */
	public static final int TYPE_WALL_PHOTO=0;
	public static final int TYPE_ALBUM_PHOTO=1;
	public static final int TYPE_VIDEO=2;
	public static final int TYPE_AUDIO=3;
	public static final int TYPE_DOCUMENT=4;
	public static final int TYPE_MESSAGE_PHOTO=5;
	public static final int TYPE_PROFILE_PHOTO=6;
	public static final int TYPE_CHAT_PHOTO=7;
	
	/**
	 * ACTION_UPLOAD_FAILED is broadcast without a permission; the progress, done and photo-added
	 * broadcasts require the ACCESS_DATA permission.
	 */
	public static final String ACTION_UPLOAD_PROGRESS="com.syvitix.androidgvnu.UPLOAD_PROGRESS";
	public static final String ACTION_UPLOAD_DONE="com.syvitix.androidgvnu.UPLOAD_DONE";
	public static final String ACTION_PHOTO_ADDED="com.syvitix.androidgvnu.PHOTO_ADDED";
	public static final String ACTION_PHOTO_REMOVED="com.syvitix.androidgvnu.PHOTO_REMOVED";
	public static final String ACTION_UPLOAD_FAILED="com.syvitix.androidgvnu.UPLOAD_FAILED";
	public static final String ACTION_UPLOAD_STARTED="com.syvitix.androidgvnu.UPLOAD_STARTED";

	/**
	 * Fixed notification IDs, so each new progress, done or failure notification replaces the
	 * previous one of its kind instead of stacking.
	 */
	private static final int ID_NOTIFICATION_PROGRESS=323;
	private static final int ID_NOTIFICATION_DONE=324;
	private static final int ID_NOTIFICATION_FAIL=325;
	
	/**
	 * Static, so queued and failed tasks are shared by every service instance in the process;
	 * Vector synchronizes each call, since onStartCommand and cancel change the queue while the
	 * worker thread removes from its head.
	 */
	private static Vector<UploadTask> taskQueue=new Vector<UploaderService.UploadTask>();
	private static Vector<UploadTask> failedTasks=new Vector<UploaderService.UploadTask>();
	/**
	 * Seeded with the current time in seconds; getNewID hands out this value and then increments
	 * it.
	 */
	private static int lastID=(int)(System.currentTimeMillis()/1000);
	
	private Notification notification;
	private RemoteViews uploadView;
	private CharSequence notificationTitle;
	/**
	 * running is set once the worker thread starts and blocks a second one; needUpdateNumber asks
	 * the pre-14 progress view to redraw its n/m count after tasks were added; needCancelCurrent,
	 * set by cancel, stops the next failure of the current task from being reported.
	 */
	private boolean running=false, needUpdateNumber=false, needCancelCurrent;
	/**
	 * Tasks finished in this run of the worker, failures included, since run() increments it after
	 * processTask returns either way; reset when the queue empties.
	 */
	private int nDone=0;
	/**
	 * True while uploadFailed loops on the callback, so a failure inside the retried processTask
	 * returns at once instead of starting a nested retry loop.
	 */
	private boolean retrying=false;
	private Notification.Builder notifyBuilder;
	/**
	 * The request in flight, kept so that cancel can abort it from another thread; null between
	 * uploads.
	 */
	private HttpPost currentRequest;
	private UploadTask currentTask=null;
	/**
	 * Set by onStartCommand and cleared when the worker finishes, giving static code such as
	 * hasTaskWithId access to the running service.
	 */
	public static UploaderService currentInstance;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Legacy entry point on old platform versions; it forwards to onStartCommand so both paths
	 * share one dispatcher.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		currentInstance=this;
		// The action picks the command. RETRY requeues failed tasks; NOTHING stops the service
		// when no worker runs, and progress and done notifications point here so tapping them is
		// harmless; CANCEL drops a task by id; any other action except ACTION_SEND adds tasks, and
		// ACTION_SEND does nothing.
		if("RETRY".equals(intent.getAction())){
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(ID_NOTIFICATION_FAIL);
			retryAll();
		}else if("NOTHING".equals(intent.getAction())){
			if(!running)
				stopSelf();
		}else if("CANCEL".equals(intent.getAction())){
			cancel(intent.getIntExtra("id", -1));
		}else if(!Intent.ACTION_SEND.equals(intent.getAction())){
			// Four ways to enqueue, tried in this order: a single task with a caller-chosen id and
			// optional no_notify, a multi-attachment post, a list of parcelable URIs, or a plain
			// file extra. Only this first branch reads the id extra; the others leave id at 0.
			if(intent.hasExtra("new")){
				UploadTask task=new UploadTask();
				task.id=intent.getIntExtra("id", 0);
				task.file=intent.getStringExtra("file");
				task.type=intent.getIntExtra("type", 0);
				if(intent.hasExtra("req_params"))
					task.requestParams=(HashMap) intent.getSerializableExtra("req_params");
				if(intent.hasExtra("no_notify"))
					task.showNotification=false;
				taskQueue.add(task);
			}else if(intent.hasExtra("multiattach")){
				// The parent task carries only the shared parameters and sub tasks. Its type stays
				// 0, TYPE_WALL_PHOTO, so post() sends it as a wall post once every sub task is
				// done.
				UploadTask task=new UploadTask();
				String[] files=intent.getStringArrayExtra("files");
				int[] types=intent.getIntArrayExtra("types");
				task.requestParams=(HashMap) intent.getSerializableExtra("req_params");
				task.sub=new Vector<UploadTask>();
				task.attachments=(HashMap<String, Attachment>) intent.getSerializableExtra("attachments");
				if(intent.hasExtra("info"))
					task.info=intent.getParcelableExtra("info");
				// files and types are read in parallel by index, so types needs at least as many
				// entries as files.
				for(int i=0;i<files.length;i++){
					UploadTask st=new UploadTask();
					st.file=files[i];
					st.type=types[i];
					// Every sub task shares the parent's map instance, so entries that
					// saveAfterUpload puts into it, such as _attachment, also show up on the
					// parent.
					st.requestParams=task.requestParams;
					task.sub.add(st);
				}
				taskQueue.add(task);
			}else if(intent.hasExtra("files")){
				ArrayList<Parcelable> files=intent.getParcelableArrayListExtra("files");
				for(Parcelable p:files){
					UploadTask task=new UploadTask();
					if(intent.hasExtra("info"))
						task.info=intent.getStringExtra("info");
					// Each Parcelable's toString becomes the file string; for a Uri this is its
					// string form, such as a content: or file: URI.
					task.file=p.toString();
					task.type=intent.getIntExtra("type", 0);
					task.requestParams=(HashMap) intent.getSerializableExtra("req_params");
					taskQueue.add(task);
				}
			}else{
				UploadTask task=new UploadTask();
				if(intent.hasExtra("info"))
					task.info=intent.getStringExtra("info");
				task.file=intent.getStringExtra("file");
				task.type=intent.getIntExtra("type", 0);
				task.requestParams=(HashMap) intent.getSerializableExtra("req_params");
				taskQueue.add(task);
			}
			// A worker that is already running picks new tasks up from the shared queue; this flag
			// only refreshes the count shown in the pre-14 notification.
			if(running)
				needUpdateNumber=true;
			startThread();
		}
		// Not sticky, so the system doesn't restart the service after its process is killed; tasks
		// in the static queues go with the process.
		return START_NOT_STICKY;
	}
	
	/**
	 * Attaches a callback to the task for a file string, preferring the task in progress and
	 * otherwise the first queued match. Matching is by exact string, so a task whose file was
	 * already replaced by a resized temporary path no longer matches its original URI.
	 */
	public void setCallbackForFile(String fileURI, UploadCallback callback){
		if(currentTask!=null && currentTask.file.equals(fileURI)){
			currentTask.callback=callback;
			return;
		}
		for(UploadTask ut : taskQueue){
			if(ut!=null && ut.file!=null && ut.file.equals(fileURI)){
				ut.callback=callback;
				break;
			}
		}
	}
	
	/**
	 * Starts at most one worker per service instance; because the queue is shared, tasks added
	 * while the worker runs need no new thread.
	 */
	private void startThread(){
		if(!running){
			new Thread(this).start();
			running=true;
		}
	}
	
	@Override
	public void run() {
		Log.i("vk", "UploaderService started");
		// Takes tasks from the head, so uploads run one at a time in arrival order. An exception
		// from a task is logged, that task is dropped, and the loop moves on to the next one.
		while(taskQueue.size()>0){
			try{
				processTask(taskQueue.remove(0), false);
				nDone++;
				// After the last task the thread waits a second and checks the queue again, so a
				// task added in that gap runs on this thread instead of arriving after stopSelf.
				if(taskQueue.size()==0)
					try {Thread.sleep(1000);} catch (Exception e) {}
			}catch(Exception x){
				Log.e("vk", "Error uploading!", x);
			}
		}
		// Stops the service once the queue stays empty; nDone returns to 0 so the next batch
		// counts from 1.
		stopSelf();
		nDone=0;
		Log.i("vk", "UploaderService stopped");
		currentInstance=null;
	}
	
	/**
	 * Shows progress in 1 KiB chunks as counted by UploadEntity.writeTo, or as indeterminate with
	 * (0, 1, true) and (10, 10, true). The log line gives the percentage, e.g. 30 of 120 chunks
	 * shows 25%. Below API 14 it updates the RemoteViews built by showProgress, so showProgress
	 * must run first; from 14 on it reuses or creates notifyBuilder.
	 */
	private void updateProgress(int done, int total, boolean indeterminate){
		Log.d("vk", "UploaderService: progress = "+done+"/"+total+" [ "+(int)(((float)done)/total*100)+"% ]");
		if(Build.VERSION.SDK_INT<14){
			uploadView.setProgressBar(R.id.notify_progress, total, done, indeterminate);
			if(needUpdateNumber){
				// Position of the current task in the run: with nDone at 2 and 3 tasks still
				// queued it shows 3/6.
				uploadView.setTextViewText(R.id.notify_num, (nDone+1)+"/"+(nDone+taskQueue.size()+1));
				needUpdateNumber=false;
			}
		}else{
			Intent intent=new Intent(this, getClass());
			intent.setAction("NOTHING");
			if(notifyBuilder==null)
				notifyBuilder=new Notification.Builder(this)
								.setContentTitle(notificationTitle)
								.setOngoing(true)
								.setContentText(getString(R.string.player_num, nDone+1, nDone+taskQueue.size()+1))
								.setProgress(total, done, indeterminate)
								.setContentIntent(PendingIntent.getService(this, 0, intent, 0))
								.setSmallIcon(android.R.drawable.stat_sys_upload);
			else
				notifyBuilder
								.setContentText(getString(R.string.player_num, nDone+1, nDone+taskQueue.size()+1))
								.setProgress(total, done, indeterminate);
			// The rebuilt notification is posted under the same progress ID, so it replaces the
			// previous one.
			notification=notifyBuilder.getNotification();
		}
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_PROGRESS, notification);
	}
	
	
	/**
	 * Runs one task through its steps and returns true only when all of them succeed. Each step
	 * runs only while state still names it, so calling this again on a failed task resumes there.
	 * Sub tasks (isSub) leave currentTask pointing at the parent, skip the final post and done
	 * notification, and report failures through uploadFailed on the parent.
	 */
	private boolean processTask(UploadTask ut, boolean isSub){
		if(!isSub)
			currentTask=ut;
		if(ut.sub!=null){ // multi-attachment
			Log.i("vk", "UploaderService: multiattach upload");
			for(UploadTask u:ut.sub){
				Log.i("vk", "UploaderService: uploading subTask = "+u.file);
				// A sub task whose file starts with A is an existing item: the rest of the string
				// becomes its media ID and nothing is uploaded, e.g. Aphoto5_77 yields photo5_77.
				if(u.file.startsWith("A")){
					u.mediaIdString = u.file.substring(1);
					continue;
				}
				// The first failing sub task stops the batch; failures in the server, upload and
				// save steps were already reported against the parent inside the recursive call.
				if(processTask(u, true))
					continue;
				else
					return false;
			}
			// With every sub task uploaded, a single post sends the combined attachments; the done
			// notification here doesn't check showNotification.
			if(post(ut)){
				ut.state=TASK_STATE_DONE;
				showDone(ut);
				Log.i("vk", "UploaderService: multiattach upload OK!");
				return true;
			}else{
				// A failure caused by cancel isn't reported, and the flag is cleared so the next
				// task starts unflagged; each step below follows the same pattern.
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
		}

		// Message, wall and chat photos get no progress notification of their own; their progress
		// reaches the caller through the callback and broadcasts.
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_CHAT_PHOTO && ut.showNotification)
			showProgress(ut.type);
		Log.i("vk", "UploaderService: taskState = NEW");
		// Only photo types are resized. An exception here returns false without calling
		// uploadFailed, unlike the steps below.
		if(ut.type!=TYPE_DOCUMENT && ut.type!=TYPE_AUDIO && ut.type!=TYPE_VIDEO){
			// try to load photo, resize it if needed, and modify our current entry if it's successful
			try{
				resizeImageIfNeeded(ut);
			}catch(Exception x){
				return false;
			}
		}
		
		if(ut.state==TASK_STATE_NEW){
			if(!getUploadServer(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_UPLOADING;
		}
		
		Log.i("vk", "UploaderService: taskState = UPLOADING");			
		if(ut.state==TASK_STATE_UPLOADING){
			if(!doUpload(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_SAVING;
		}
		
		
		// Once all bytes are sent, the bar turns indeterminate while the save and post run, and
		// the callback gets (-1, 1) for the same state.
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_CHAT_PHOTO && ut.showNotification)
			updateProgress(0, 1, true);
		if(currentTask.callback!=null)
			currentTask.callback.setProgress(-1, 1);

		Log.i("vk", "UploaderService: taskState = SAVING");		
		if(ut.state==TASK_STATE_SAVING){
			if(!saveAfterUpload(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_FINISHING;
		}
		
		Log.i("vk", "UploaderService: taskState = FINISHING");
		// Sub tasks stop at FINISHING; the parent's post covers them.
		if(ut.state==TASK_STATE_FINISHING && !isSub){
			if(!post(ut)){
				if(!needCancelCurrent)
					uploadFailed(currentTask);
				needCancelCurrent=false;
				return false;
			}
			ut.state=TASK_STATE_DONE;	
		}
		
		Log.i("vk", "UploaderService: taskState = DONE");
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_CHAT_PHOTO && !isSub && ut.showNotification)
			showDone(ut);
		// Temporary files from resizing or the picker are deleted only after a fully successful
		// run; after a failure ut.file still points to them, so a retry uploads the same file.
		if(ut.isTemp)
			new File(ut.file).delete();
		return true;
	}
	
	public static String getRealPathFromURI(Uri contentUri) {
		if ("file".equals(contentUri.getScheme()))
			return contentUri.getPath();
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = VKApplication.context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String tmpFile = cursor.getString(column_index);
        cursor.close();
        return tmpFile;
	}
	
	/**
	 * Prepares a photo for upload and may replace ut.file with a new local JPEG. Picker images are
	 * rendered through GalleryPickerProvider. Other images, when compressPhotos is on (the
	 * default), are checked: a landscape image wider than 1280 px, or a portrait or square one
	 * taller than 1024 px, is downsampled, rotated upright and re-encoded at quality 92. Errors in
	 * that path are logged and the original file is kept.
	 */
	private void resizeImageIfNeeded(UploadTask ut){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if(ut.file.startsWith("impick://")){
			// get path from MediaPicker
			String tmpFile;
			// With saveProcessedImage on, the result goes to a new time-named file in a visible
			// folder and is kept; otherwise it overwrites one hidden temporary file that is
			// deleted after upload.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("saveProcessedImage", false)){
				tmpFile=new File(Environment.getExternalStorageDirectory(), "VK/"+System.currentTimeMillis()/100+".jpg").getAbsolutePath();
				File folder=new File(Environment.getExternalStorageDirectory(), "VK");
				if(!folder.exists())
					folder.mkdir();
			}else{
				tmpFile=new File(Environment.getExternalStorageDirectory(), ".vkontakte/temp_upload.jpg").getAbsolutePath();
				File folder=new File(Environment.getExternalStorageDirectory(), ".vkontakte");
				if(!folder.exists())
					folder.mkdir();
				ut.isTemp=true;
			}
			// Passes 2048 on screens of density 2 or more and 1024 otherwise, plus 92, along with
			// the output path; the media scan makes the new file visible in the media store.
			String result=GalleryPickerProvider.instance().getPathForStyledImage(ut.file, Global.displayDensity>=2 ? 2048 : 1024, 92, tmpFile);
			MediaScannerConnection.scanFile(this, new String[]{tmpFile}, new String[]{"image/jpeg"}, null);
			ut.file=result;
		}else if(prefs.getBoolean("compressPhotos", true)){
			// we may need to resize the image. load the picture and check size of it
			try{
				
				// The first decode reads only the bounds; rewinding the file channel lets the same
				// stream be decoded a second time for pixels.
				BitmapFactory.Options opts=new BitmapFactory.Options();
				opts.inJustDecodeBounds=true;
				AssetFileDescriptor f=getContentResolver().openAssetFileDescriptor(Uri.parse(ut.file), "r");
				FileInputStream is=f.createInputStream();
				Bitmap bmp=BitmapFactory.decodeStream(is, null, opts);
				is.getChannel().position(0);
				Log.i("vk", "in img size "+opts.outWidth+"x"+opts.outHeight);
				if(opts.outWidth>opts.outHeight ? (opts.outWidth>1280) : (opts.outHeight>1024)){
					// image too big, have to resize it
					float sample=opts.outWidth > opts.outHeight ? Math.max(opts.outWidth, opts.outHeight)/1280f : Math.max(opts.outWidth, opts.outHeight)/1024f;
					Log.d("vk", "sample size="+sample);
					sample=Math.round(sample);
					Log.d("vk", "new size="+opts.outWidth/sample+"x"+opts.outHeight/sample);
					opts.inJustDecodeBounds=false;
					opts.inSampleSize=(int)sample;
					try{
						bmp=BitmapFactory.decodeStream(is, null, opts);
					}catch(OutOfMemoryError x){
						ImageCache.clearTopLevel();
						bmp=BitmapFactory.decodeStream(is, null, opts);
					}
					File vkDir=new File(Environment.getExternalStorageDirectory(), ".vkontakte");
					if(!vkDir.exists())
						vkDir.mkdirs();
					File outfile=new File(Environment.getExternalStorageDirectory(), ".vkontakte/temp_upload.jpg");
					
					int rotate=0;
					// For content URIs the media store's ORIENTATION column gives the angle in
					// degrees; if that is 0, or the URI isn't content:, the EXIF orientation tag
					// of the real file path is mapped to 90, 180 or 270.
					if(ut.file.startsWith("content:")){
						// check if the image is rotated...
						try{
							String[] projection={ImageColumns.ORIENTATION};
							Cursor c=getContentResolver().query(Uri.parse(ut.file), projection, null, null, null);
							if(c.moveToFirst())
								rotate=c.getInt(0);
							Log.i("vk", "img rotation is "+rotate);
						}catch(Exception x){}
					}
					if(!ut.file.startsWith("content:") || rotate==0){
						ExifInterface exif=new ExifInterface(getRealPathFromURI(Uri.parse(ut.file)));
						int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						Log.i("vk", "Exif orientation "+orientation);
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
						}
					}
					// The rotation is applied to the pixels, so the output is upright without an
					// orientation tag, which isn't among the tags copied below.
					if(rotate!=0){
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						try{
							bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
						}catch(OutOfMemoryError x){
							ImageCache.clearTopLevel();
							bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
						}
					}
					
					// The output always overwrites the same file in the hidden folder; since tasks
					// run one at a time, only one resized photo exists at a time.
					FileOutputStream out=new FileOutputStream(outfile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
					bmp.recycle();
					out.close();
					// Copies only GPS altitude, latitude and longitude (with their refs) and
					// camera make and model from the source to the new file, because compress
					// writes a JPEG without the source's EXIF.
					if(Integer.parseInt(Build.VERSION.SDK)>=9){
						String path=getRealPathFromURI(Uri.parse(ut.file));
						ExifInterface srcExif=new ExifInterface(path);
						ExifInterface dstExif=new ExifInterface(outfile.getAbsolutePath());
						dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
						dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
						dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
						dstExif.setAttribute(ExifInterface.TAG_MAKE, srcExif.getAttribute(ExifInterface.TAG_MAKE));
						dstExif.setAttribute(ExifInterface.TAG_MODEL, srcExif.getAttribute(ExifInterface.TAG_MODEL));
						dstExif.saveAttributes();
					}
					Log.d("vk", "file size = "+outfile.length());
					ut.file=outfile.getAbsolutePath();
					ut.isTemp=true;
				}
				// An image within the limits keeps its original file and isn't marked temporary.
				is.close();
				f.close();
			}catch(Throwable x){
				Log.w("vk", x);
			}
		}
	}
	
	/**
	 * Asks the API for an upload URL for the task's type and stores it in ut.uploadServer,
	 * returning execSync's result; parse errors inside the handlers are ignored. A type with no
	 * branch here returns false.
	 */
	private boolean getUploadServer(final UploadTask ut){
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("photos.getWallUploadServer");
			// owner_id must be present and numeric; otherwise parseInt throws out of processTask
			// and run() logs the error and drops the task.
			int uid=Integer.parseInt(ut.requestParams.get("owner_id"));
			req.param("owner_id", uid);
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_PROFILE_PHOTO){
			APIRequest req=new APIRequest("photos.getProfileUploadServer");
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_CHAT_PHOTO){
			APIRequest req=new APIRequest("photos.getChatUploadServer");
			req.param("chat_id", ut.requestParams.get("chat_id"));
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			APIRequest req=new APIRequest("photos.getUploadServer");
			// group_id goes in as null when no gid was given.
			return req.param("album_id", ut.requestParams.get("aid"))
					.param("group_id", ut.requestParams.containsKey("gid") ? ut.requestParams.get("gid") : null)
					.handler(new APIHandler() {
						@Override
						public void success(JSONObject r) {
							try{
								ut.uploadServer=r.getJSONObject("response").getString("upload_url");
							}catch(Exception x){}
						}
					}).execSync();
		}else if(ut.type==TYPE_MESSAGE_PHOTO){
			APIRequest req=new APIRequest("photos.getMessagesUploadServer");
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_AUDIO){
			APIRequest req=new APIRequest("audio.getUploadServer");
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_VIDEO){
			// For video, video.save both creates the entry and returns the upload URL. The whole
			// response is kept in resultObj for post() to build the VideoFile, so saveAfterUpload
			// has nothing left to do for video.
			APIRequest req=new APIRequest("video.save");
			req.param("name", ut.requestParams.get("name"));
			req.param("description", ut.requestParams.get("description"));
			req.param("is_private", ut.requestParams.get("is_private"));
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.resultObj=r.getJSONObject("response");
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_DOCUMENT){
			// _method lets the caller swap in another API method for documents; requestParams may
			// be null on this path, so it is checked first.
			String method;
			if(ut.requestParams!=null && ut.requestParams.containsKey("_method"))
				method=ut.requestParams.get("_method");
			else
				method="docs.getUploadServer";
			APIRequest req=new APIRequest(method);
			req.param("group_id", ut.requestParams!=null && ut.requestParams.containsKey("group_id") ? ut.requestParams.get("group_id"): null);
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						ut.uploadServer=r.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			}).execSync();
		}
		return false;
	}
	
	/**
	 * POSTs the file as multipart to ut.uploadServer and stores the response body in
	 * ut.uploadResponse. The field name is photo for wall, message and profile photos, file1 for
	 * album photos, video_file for video, and file for audio, documents and chat photos. Returns
	 * false on any exception or when a cancel arrived during the request.
	 */
	private boolean doUpload(UploadTask ut){
		HttpClient httpclient;
		HttpResponse response=null;
		InputStream is=null;
		try{
			httpclient=new DefaultHttpClient();
			HttpParams hParams=httpclient.getParams();
			// Expect-continue is off, so the body is sent without waiting for a 100 response;
			// connect and read timeouts are 30 s each.
			HttpProtocolParams.setUseExpectContinue(hParams, false);
			HttpProtocolParams.setUserAgent(hParams, APIController.USER_AGENT);
			HttpConnectionParams.setSocketBufferSize(hParams, 8192);
			HttpConnectionParams.setConnectionTimeout(hParams, 30000);
			HttpConnectionParams.setSoTimeout(hParams, 30000);
			HttpPost post=new HttpPost(ut.uploadServer);
			// Published before execute so that cancel can abort it mid-transfer; the abort then
			// surfaces as an exception in the catch below.
			currentRequest=post;
			
			Log.d("vk", "FILE="+ut.file);
			if(ut.type!=TYPE_WALL_PHOTO && ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_PROFILE_PHOTO)
				if(ut.type==TYPE_ALBUM_PHOTO)
					post.setEntity(new UploadEntity(ut.file, "file1"));
				else if(ut.type==TYPE_AUDIO)
					post.setEntity(new UploadEntity(ut.file, "file"));
				else if(ut.type==TYPE_VIDEO)
					post.setEntity(new UploadEntity(ut.file, "video_file"));
				else
					post.setEntity(new UploadEntity(ut.file, "file"));
			else
				post.setEntity(new UploadEntity(ut.file, "photo"));
			response=httpclient.execute(post);
			
			is=response.getEntity().getContent();
			// The body is read in 1 KiB pieces until read returns 0 or less and decoded as UTF-8;
			// saveAfterUpload later parses it as JSON.
			if(!needCancelCurrent){
				ByteArrayOutputStream buf=new ByteArrayOutputStream();
				byte[] rd=new byte[1024];
				while(true){
					int l=is.read(rd);
					if(l<=0)
						break;
					buf.write(rd, 0, l);
				}
				String s=new String(buf.toByteArray(), "UTF-8");
				Log.d("vk", s);
				ut.uploadResponse=s;
				currentRequest=null;
				is.close();
				return true;
			}
		}catch(Exception x){
			Log.w("vk", x);
			if(is!=null)
				try{is.close();}catch(Exception e){}
			if(response!=null)
				try{response.getEntity().consumeContent();}catch(Exception e){}
			currentRequest=null;
			return false;
		}
		// upload was cancelled
		if(is!=null)
			try{is.close();}catch(Exception x){}
		// On the cancel path the entity is drained so the connection is released.
		if(response!=null)
			try{response.getEntity().consumeContent();}catch(Exception x){}
		return false;
	}
	
	/**
	 * Confirms the uploaded file with the matching save method. For wall, profile, message and
	 * album photos, every key of the upload response JSON is forwarded as a request parameter; if
	 * the body isn't a JSON object, the save is sent without them. Results land in ut.resultObj
	 * and, for wall and message photos, in ut.mediaIdString. Returns execSync's result, true for
	 * video, and false for a type with no branch.
	 */
	private boolean saveAfterUpload(final UploadTask ut){
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("photos.saveWallPhoto");
			req.param("photo_sizes", 1);
			// device joins four Build fields with colons, in the order
			// brand:manufacturer:model:product.
			req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
			try{
				JSONObject obj=(JSONObject) new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			int uid=Integer.parseInt(ut.requestParams.get("owner_id"));
			req.param("owner_id", uid);
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						JSONObject j=r.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
						// Builds the media ID from the saved photo, e.g. owner_id 5 and pid 77
						// give photo5_77. The underscore-prefixed key is skipped when post()
						// copies parameters into the wall request.
						ut.requestParams.put("_attachment", ut.mediaIdString="photo"+j.getInt("owner_id")+"_"+j.getInt("pid"));
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_PROFILE_PHOTO){
			APIRequest req=new APIRequest("photos.saveProfilePhoto");
			req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
			try{
				JSONObject obj=(JSONObject) new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						JSONObject j=r.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_CHAT_PHOTO){
			APIRequest req=new APIRequest("messages.setChatPhoto");
			try{
				req.param("file", ((JSONObject) new JSONTokener(ut.uploadResponse).nextValue()).getString("response"));
			}catch(Exception x){}
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						JSONObject j=r.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_MESSAGE_PHOTO){
			APIRequest req=new APIRequest("photos.saveMessagesPhoto");
			try{
				JSONObject obj=(JSONObject) new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			req.param("photo_sizes", 1);
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						JSONObject j=r.getJSONArray("response").getJSONObject(0);
						ut.resultObj=j;
						// Stored under attachment, without an underscore, in the same
						// photo<owner>_<pid> form.
						ut.requestParams.put("attachment", ut.mediaIdString="photo"+j.getInt("owner_id")+"_"+j.getInt("pid"));
					}catch(Exception x){}
				}
			}).execSync();
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			APIRequest req=new APIRequest("photos.save");
			req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
			try{
				JSONObject obj=(JSONObject) new JSONTokener(ut.uploadResponse).nextValue();
				Iterator<String> keys=obj.keys();
				while(keys.hasNext()){
					String k=keys.next();
					req.param(k, obj.getString(k));
				}
			}catch(Exception x){}
			if(ut.requestParams.containsKey("gid"))
				req.param("group_id", ut.requestParams.get("gid"));
			// An aid copied from the upload response is moved to album_id in the built parameters.
			if(req.params.containsKey("aid")){
				String aid=req.params.remove("aid");
				req.params.put("album_id", aid);
			}
			if(ut.requestParams.containsKey("text"))
				req.param("caption", ut.requestParams.get("text"));
			req.param("photo_sizes", 1);
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						JSONObject p=r.getJSONArray("response").getJSONObject(0);
						Photo ph=new Photo(p);
						// Announces the new album photo to listeners holding ACCESS_DATA and
						// replaces the task id with the photo's id.
						Intent intent=new Intent(ACTION_PHOTO_ADDED);
						intent.putExtra("photo", ph);
						intent.putExtra("aid", ph.albumID);
						sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
						ut.id=ph.id;
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			}).execSync();
		}else if(ut.type==TYPE_AUDIO){
			APIRequest req=new APIRequest("audio.save");
			try{
				JSONObject obj=(JSONObject) new JSONTokener(ut.uploadResponse).nextValue();
				// Audio needs exactly server, audio and hash from the upload response; a missing
				// key ends the copying at that point and the save goes out with what was set.
				req.param("server", obj.getString("server"));
				req.param("audio", obj.getString("audio"));
				req.param("hash", obj.getString("hash"));
			}catch(Exception x){}
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
				}
			}).execSync();
		}else if(ut.type==TYPE_VIDEO){
			return true;
		}else if(ut.type==TYPE_DOCUMENT){
			APIRequest req=new APIRequest("docs.save");
			try{
				// Documents pass only the file field of the upload response.
				req.param("file", ((JSONObject) new JSONTokener(ut.uploadResponse).nextValue()).getString("file"));
			}catch(Exception x){}
			return req.handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						JSONObject jd=r.getJSONArray("response").getJSONObject(0);
						ut.resultObj=jd;
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			}).execSync();
		}
		return false;
	}
	
	/**
	 * Final step, which publishes or announces the saved result. Wall photos go to wall.post or
	 * wall.edit unless _nopost is set; the other types broadcast ACTION_UPLOAD_DONE and notify
	 * Messages or a callback; profile photos refresh the stored user photo. Returns execSync's
	 * result for the branches that call the API and true for the rest.
	 */
	private boolean post(final UploadTask ut){
		if(ut.type==TYPE_WALL_PHOTO){
			if(!ut.requestParams.containsKey("_nopost")){
				APIRequest req=new APIRequest(ut.requestParams.containsKey("_edit") ? "wall.edit" : "wall.post");
				req.param("device", Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL+":"+Build.PRODUCT);
				// Keys starting with an underscore are local control values such as _edit,
				// _nopost, _attachment and _group_title, and aren't sent.
				for(String key:ut.requestParams.keySet()){
					if(!key.startsWith("_"))
						req.param(key, ut.requestParams.get(key));
				}
				// Sub task media IDs are joined with commas, keeping only the part before any |:
				// photo1_2 and doc3_4|x give photo1_2,doc3_4. A single task sends its own
				// mediaIdString.
				String atts="";
				if(ut.sub!=null){
					for(UploadTask t:ut.sub)
						atts=atts+","+t.mediaIdString.split("\\|")[0];
					atts=atts.substring(1);
				}else
					atts=ut.mediaIdString;
				req.param("attachments", atts);
				
				return req.handler(new APIHandler() {
					@Override
					public void success(JSONObject r) {
						try{
							// For an edit, the NewsEntry passed as info is changed in place. Saved
							// photos are inserted starting at the last photo attachment's index,
							// each one after the previous, while other sub tasks add their known
							// attachment from ut.attachments. The entry is then broadcast as
							// POST_REPLACED.
							if(ut.requestParams.containsKey("_edit")){
								NewsEntry e=(NewsEntry) ut.info;
								// position of the last photo attachment
								int photoInsertPos=0;
								for(int i=0;i<e.attachments.size();i++){
									if(e.attachments.get(i) instanceof PhotoAttachment)
										photoInsertPos=i;
								}
								for(UploadTask t:ut.sub){
									if(t.resultObj!=null && t.resultObj.has("sizes")){
										JSONArray sizes=t.resultObj.optJSONArray("sizes");
										ArrayList<PhotoAttachment.Image> photos=new ArrayList<PhotoAttachment.Image>();
										for(int i=0;i<sizes.length();i++){
											JSONObject so=sizes.getJSONObject(i);
											photos.add(new PhotoAttachment.Image(so.optString("type", "?").charAt(0), so.getString("src"), so.getInt("width"), so.getInt("height")));
										}
										PhotoAttachment pa=new PhotoAttachment(photos.toArray(new PhotoAttachment.Image[0]), t.resultObj.getInt("owner_id"), t.resultObj.optInt("pid", -1), t.resultObj.optInt("aid", -7), t.resultObj.optString("text"), t.resultObj.optInt("user_id"), t.resultObj.optInt("created"), "", 0);
										e.attachments.add(photoInsertPos, pa);
										photoInsertPos++;
									}else{
										Attachment att=ut.attachments.get(t.file);
										if(att!=null)
											e.attachments.add(att);
									}
								}
								// On dense screens or tablets, thumbnails are laid out for the
								// shorter screen side minus Global.scale(66), capped at 604, with
								// a height of 0.666 of that; if the difference is 700, the width
								// becomes 604 and the height (int)(604*0.666)=402.
								if(Global.displayDensity>1f || Global.isTablet){
									DisplayMetrics metrics=VKApplication.context.getResources().getDisplayMetrics();
									int tSize=Math.min(metrics.widthPixels, metrics.heightPixels)-Global.scale(66);
									tSize=Math.min(tSize, 604);
									ZhukovLayout.processThumbs(tSize, (int)(tSize*0.666f), e.attachments);
								}
								e.text=ut.requestParams.get("message");
								e.makeDisplayable();
								Intent intent=new Intent("com.syvitix.androidgvnu.POST_REPLACED");
								intent.putExtra("entry", e);
								sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
							}else{
								// For a new post, a local NewsEntry is built from the request so
								// it can be shown at once: post_id from the response, time shifted
								// by Global.timeDiff, and author name and photo from _group_title
								// and _group_photo when from_group is set, else from the stored
								// username and userphoto.
								SharedPreferences prefs=getSharedPreferences((String)null, MODE_PRIVATE);
								NewsEntry e=new NewsEntry();
								e.postID=r.optJSONObject("response").optInt("post_id");
								e.text=Global.replaceMentions(ut.requestParams.get("message"));
								e.time=(int) (System.currentTimeMillis()/1000) + Global.timeDiff;
								e.userID=ut.requestParams.containsKey("from_group") ? Integer.parseInt(ut.requestParams.get("owner_id")) : Global.uid;
								e.ownerID=Integer.parseInt(ut.requestParams.get("owner_id"));
								e.userName=ut.requestParams.containsKey("from_group") ? ut.requestParams.get("_group_title") : prefs.getString("username", "DELETED");
								e.userPhotoURL=ut.requestParams.containsKey("from_group") ? ut.requestParams.get("_group_photo") : prefs.getString("userphoto", "http://vkontakte.ru/images/question_b.gif");
								e.flags=66;
								if(Global.displayDensity>1f || Global.isTablet){
									DisplayMetrics metrics=VKApplication.context.getResources().getDisplayMetrics();
									int tSize=Math.min(metrics.widthPixels, metrics.heightPixels)-Global.scale(66);
									tSize=Math.min(tSize, 604);
									ZhukovLayout.processThumbs(tSize, (int)(tSize*0.666f), e.attachments);
								}
								// A single task adds one photo built from its resultObj's sizes
								// array; each size gives its type letter (? when missing), src,
								// width and height.
								if(ut.sub==null){
									JSONArray sizes=ut.resultObj.optJSONArray("sizes");
									ArrayList<PhotoAttachment.Image> photos=new ArrayList<PhotoAttachment.Image>();
									for(int i=0;i<sizes.length();i++){
										JSONObject so=sizes.getJSONObject(i);
										photos.add(new PhotoAttachment.Image(so.optString("type", "?").charAt(0), so.getString("src"), so.getInt("width"), so.getInt("height")));
									}
									PhotoAttachment pa=new PhotoAttachment(photos.toArray(new PhotoAttachment.Image[0]), ut.resultObj.getInt("owner_id"), ut.resultObj.optInt("pid", -1), ut.resultObj.optInt("aid", -7), ut.resultObj.optString("text"), ut.resultObj.optInt("user_id"), ut.resultObj.optInt("created"), "", 0);
									e.attachments.add(pa);
								}else{
									for(UploadTask t:ut.sub){
										if(t.resultObj!=null && t.resultObj.has("sizes")){
											JSONArray sizes=t.resultObj.optJSONArray("sizes");
											ArrayList<PhotoAttachment.Image> photos=new ArrayList<PhotoAttachment.Image>();
											for(int i=0;i<sizes.length();i++){
												JSONObject so=sizes.getJSONObject(i);
												photos.add(new PhotoAttachment.Image(so.optString("type", "?").charAt(0), so.getString("src"), so.getInt("width"), so.getInt("height")));
											}
											PhotoAttachment pa=new PhotoAttachment(photos.toArray(new PhotoAttachment.Image[0]), t.resultObj.getInt("owner_id"), t.resultObj.optInt("pid", -1), t.resultObj.optInt("aid", -7), t.resultObj.optString("text"), t.resultObj.optInt("user_id"), t.resultObj.optInt("created"), "", 0);
											e.attachments.add(pa);
										}else{
											Attachment att=ut.attachments.get(t.file);
											if(att!=null)
												e.attachments.add(att);
										}
									}
								}
								// lat and long parameters add a geo attachment, and signed adds a
								// link attachment carrying the user's name.
								if(ut.requestParams.containsKey("lat")){
									GeoAttachment gp=new GeoAttachment();
									gp.lat=Double.parseDouble(ut.requestParams.get("lat"));
									gp.lon=Double.parseDouble(ut.requestParams.get("long"));
									e.attachments.add(gp);
								}
								if(ut.requestParams.containsKey("signed")){
									e.attachments.add(new LinkAttachment("http://vkontakte.ru/id"+Global.uid, "- "+prefs.getString("username", "DELETED"), ""));
								}
								// The entry is stored back in info so that showDone can open it
								// from the done notification; a post on the user's own wall also
								// goes into the user wall cache.
								ut.info=e;
								Intent intent=new Intent("com.syvitix.androidgvnu.NEW_POST_ADDED");
								intent.putExtra("entry", e);
								sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
								if(e.ownerID==Global.uid)
									UserWallCache.add(e, UploaderService.this);
							}
						}catch(Exception x){
							Log.w("vk", x);
						}
					}
				}).execSync();
			}
			// Reached only when _nopost is set, since the posting branch returns above: the photo
			// result is wrapped as a photo attachment and broadcast as ACTION_UPLOAD_DONE under
			// the task id.
			try{
				JSONObject o=new JSONObject();
				o.put("type", "photo");
				o.put("photo", ut.resultObj);
				PhotoAttachment att=(PhotoAttachment)Attachment.parse(o);
				Intent intent=new Intent(ACTION_UPLOAD_DONE);
				intent.putExtra("id", ut.id);
				intent.putExtra("attachment", att);
				sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
			}catch(Exception x){
				Log.w("vk", x);
			}
			return true;
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			return true;
		}else if(ut.type==TYPE_MESSAGE_PHOTO){
			// The callback gets an ID built from the current user's id and the photo's pid, e.g.
			// uid 5 and pid 77 give photo5_77, along with the parsed attachment. Listeners and
			// Messages then get the same attachment under the task id. Errors here are ignored,
			// and the step still succeeds.
			if(ut.callback!=null){
				try{
					JSONObject o=new JSONObject();
					o.put("type", "photo");
					o.put("photo", ut.resultObj);
					ut.callback.uploadDone("photo"+Global.uid+"_"+ut.resultObj.optString("pid"), Attachment.parse(o));
				}catch(Exception x){}
			}
			try{
				JSONObject o=new JSONObject();
				o.put("type", "photo");
				o.put("photo", ut.resultObj);
				PhotoAttachment att=(PhotoAttachment)Attachment.parse(o);
				Intent intent=new Intent(ACTION_UPLOAD_DONE);
				intent.putExtra("id", ut.id);
				intent.putExtra("attachment", att);
				sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				Messages.uploadDone(ut.id, att);
			}catch(Exception x){}
			return true;
		}else if(ut.type==TYPE_AUDIO){
			return true;
		}else if(ut.type==TYPE_VIDEO){
			try{
				VideoFile vf=new VideoFile();
				vf.oid=ut.resultObj.getInt("owner_id");
				vf.vid=ut.resultObj.getInt("video_id");
				vf.title=ut.resultObj.getString("title");
				vf.descr=ut.resultObj.getString("description");
				vf.accessKey=ut.resultObj.getString("access_key");
				// duration must be a numeric request parameter; a missing field is logged, the
				// broadcasts are skipped, and the step still returns true.
				vf.duration=Integer.parseInt(ut.requestParams.get("duration"));
				vf.urlThumb="";
				vf.date=(int) (System.currentTimeMillis()/1000);
				Intent intent=new Intent(ACTION_UPLOAD_DONE);
				intent.putExtra("id", ut.id);
				intent.putExtra("attachment", new VideoAttachment(vf));
				sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				Messages.uploadDone(ut.id, new VideoAttachment(vf));
			}catch(Exception x){
				Log.w("vk", x);
			}
			return true;
		}else if(ut.type==TYPE_DOCUMENT){
			Document doc=new Document(ut.resultObj);
			Intent intent=new Intent(ACTION_UPLOAD_DONE);
			intent.putExtra("id", ut.id);
			intent.putExtra("attachment", new DocumentAttachment(doc));
			sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
			Messages.uploadDone(ut.id, new DocumentAttachment(doc));
			return true;
		}else if(ut.type==TYPE_CHAT_PHOTO){
			Intent intent=new Intent(ACTION_UPLOAD_DONE);
			intent.putExtra("id", ut.id);
			sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
			return true;
		}else if(ut.type==TYPE_PROFILE_PHOTO){
			// Reads back the user's new photo URL in the size chosen by screen density, saves it
			// as userphoto in the default-named preferences, and broadcasts USER_PHOTO_CHANGED
			// without a permission.
			return new APIRequest("getProfiles").param("user_ids", Global.uid).param("fields", Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec").handler(new APIHandler() {
				@Override
				public void success(JSONObject r) {
					try{
						String photo=r.getJSONArray("response").getJSONObject(0).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec");
						getSharedPreferences((String)null, MODE_PRIVATE).edit().putString("userphoto", photo).commit();
						Intent intent=new Intent("com.syvitix.androidgvnu.USER_PHOTO_CHANGED");
						intent.putExtra("photo", photo);
						sendBroadcast(intent);
						Log.e("vk", "SENT BROADCAST!!!");
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			}).execSync();
		}
		return false;
	}
	
	
	/**
	 * Runs on a new thread so the abort doesn't block the caller. When the id is the task in
	 * progress, needCancelCurrent stops its failure from being reported and the live request is
	 * aborted, so the task never reaches failedTasks.
	 */
	public void cancel(final int id){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(currentTask!=null && currentTask.id==id){
					needCancelCurrent=true;
					if(currentRequest!=null)
						currentRequest.abort();
				}
				// Only the first queued match is removed; the loop breaks right after the removal,
				// so iteration never continues over the changed Vector.
				for(UploadTask ut:taskQueue){
					if(ut.id==id){
						taskQueue.remove(ut);
						break;
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Reports a failed task: first a retry through the callback, then Messages for message photos,
	 * then an ACTION_UPLOAD_FAILED broadcast when the task's id is nonzero, and for all types
	 * except message and wall photos a failure notification plus an entry in failedTasks.
	 */
	private void uploadFailed(UploadTask ut){
		Log.e("vk", "UploaderService: FAILED");
		// A callback returning true asks for an immediate retry. The task runs again synchronously
		// from its failed state, and the callback is asked again after each further failure.
		if(retrying)
			return;
		if(ut.callback!=null){
			retrying=true;
			try{
				while(ut.callback.uploadFailed()){
					if(processTask(ut, false))
						return;
				}
			}finally{
				retrying=false;
			}
		}
		if(ut.type==TYPE_MESSAGE_PHOTO){
			Messages.uploadFailed(ut.id);
		}
		if(ut.id!=0){
			Intent intent=new Intent(ACTION_UPLOAD_FAILED);
			intent.putExtra("id", ut.id);
			sendBroadcast(intent);
		}
		// Wall and message photo failures aren't kept for retry. Other types wait in failedTasks
		// until the notification's RETRY intent reaches onStartCommand, which calls retryAll.
		if(ut.type!=TYPE_MESSAGE_PHOTO && ut.type!=TYPE_WALL_PHOTO){
			failedTasks.add(ut);
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(ID_NOTIFICATION_PROGRESS);
			Notification notification = new Notification(android.R.drawable.stat_notify_error, getResources().getString(R.string.uploading_photo_err), System.currentTimeMillis());
			Context context = getApplicationContext();
			Intent notificationIntent = new Intent(this, getClass());
			notificationIntent.setAction("RETRY");
			// Request code 0 with no flags means every failure notification carries the same RETRY
			// intent, which requeues all failed tasks at once.
			PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
			int err=R.string.uploading_photo_err_notify;
			switch(ut.type){
			case TYPE_VIDEO:
				err=R.string.uploading_video_err_notify;
				break;
			case TYPE_AUDIO:
				err=R.string.uploading_audio_err_notify;
				break;
			case TYPE_DOCUMENT:
				err=R.string.uploading_document_err_notify;
				break;
			}
			notification.setLatestEventInfo(context, getResources().getString(R.string.app_name), getResources().getString(err), contentIntent);
			mNotificationManager.notify(ID_NOTIFICATION_FAIL, notification);
		}
	}
	
	/**
	 * Static check usable without a service reference: true when the id belongs to the running
	 * task or to any queued one; failed tasks waiting for retry aren't counted.
	 */
	public static boolean hasTaskWithId(int id){
		if(currentInstance!=null && currentInstance.currentTask!=null && currentInstance.currentTask.id==id)
			return true;
		for(UploadTask t:taskQueue){
			if(t.id==id)
				return true;
		}
		return false;
	}
	
	/**
	 * Wall and album photos get the photo text; any other type not listed, profile photos
	 * included, gets the document text.
	 */
	private int getStringResForProgress(int type){
		switch(type){
		case TYPE_AUDIO:
			return R.string.uploading_audio;
		case TYPE_VIDEO:
			return R.string.uploading_video;
		case TYPE_WALL_PHOTO:
		case TYPE_ALBUM_PHOTO:
			return R.string.uploading_photo;
		}
		return R.string.uploading_document;
	}
	
	/**
	 * Posts the ongoing progress notification with an indeterminate bar and the n/m counter. Below
	 * API 14 it builds uploadView, which updateProgress then needs; from 14 on it replaces
	 * notifyBuilder, so updateProgress updates this task's builder.
	 */
	private void showProgress(int type){
		Intent intent=new Intent(this, getClass());
		intent.setAction("NOTHING");
		notificationTitle=Html.fromHtml("<b>"+getResources().getString(R.string.app_name)+"</b> - "+getResources().getString(getStringResForProgress(type)));
		if(Build.VERSION.SDK_INT<14){
			notification=new Notification(android.R.drawable.stat_sys_upload, null, System.currentTimeMillis());
			notification.flags|=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			uploadView = new RemoteViews(getPackageName(), R.layout.notify_with_progress);
			uploadView.setTextViewText(R.id.notify_title, notificationTitle);
			uploadView.setTextViewText(R.id.notify_num, (nDone+1)+"/"+(nDone+taskQueue.size()+1));
			// A custom RemoteViews layout holds the title, counter and bar; the ongoing and
			// no-clear flags keep the user from dismissing it during the upload.
			notification.setLatestEventInfo(getApplicationContext(), null, null, PendingIntent.getService(this, 0, intent, 0));
			notification.contentView=uploadView;
		}else{
			notifyBuilder=new Notification.Builder(this)
								.setSmallIcon(android.R.drawable.stat_sys_upload)
								.setContentTitle(notificationTitle)
								.setContentText(getString(R.string.player_num, nDone+1, nDone+taskQueue.size()+1))
								.setProgress(10, 0, true)
								.setOngoing(true)
								.setContentIntent(PendingIntent.getService(this, 0, intent, 0));
			notification=notifyBuilder.getNotification();

		}
		 
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_PROGRESS, notification);
	} 
	
	/**
	 * nDone is incremented only after processTask returns, so from the second task of a run it is
	 * 1 or more and the plural album text is used.
	 */
	private void showDone(UploadTask ut){
		// Types not handled below, namely wall, message and chat photos, keep the wall texts.
		int rIdOkShort=R.string.wall_ok;
		int rIdOkLong=R.string.wall_ok_long;
		switch(ut.type){
		case TYPE_ALBUM_PHOTO:
			if(nDone>0){
				rIdOkShort=R.string.photos_upload_ok;
				rIdOkLong=R.string.photos_upload_ok_long;
			}else{
				rIdOkShort=R.string.photo_upload_ok;
				rIdOkLong=R.string.photo_upload_ok_long;
			}
			break;
		case TYPE_AUDIO:
			rIdOkShort=R.string.audio_upload_ok;
			rIdOkLong=R.string.audio_upload_ok_long;
			break;
		case TYPE_VIDEO:
			rIdOkShort=R.string.video_upload_ok;
			rIdOkLong=R.string.video_upload_ok_long;
			break;
		case TYPE_DOCUMENT:
			rIdOkShort=R.string.doc_upload_ok;
			rIdOkLong=R.string.doc_upload_ok_long;
			break;
		case TYPE_PROFILE_PHOTO:
			rIdOkShort=R.string.photo_upload_ok;
			rIdOkLong=R.string.photo_upload_ok_long;
			break;
		}
		Intent notificationIntent;
		PendingIntent contentIntent;
		// A wall post's notification opens the posted entry in PostViewFragment; the others target
		// this service with NOTHING, which stops it only when idle. FLAG_UPDATE_CURRENT makes the
		// pending intent carry the latest extras.
		switch(ut.type){
		case TYPE_WALL_PHOTO:
			Bundle args=new Bundle();
			args.putParcelable("entry", (Parcelable)ut.info);
			notificationIntent = new Intent(this, FragmentWrapperActivity.class);
			notificationIntent.putExtra("args", args);
			notificationIntent.putExtra("class", "PostViewFragment");
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		default:
			notificationIntent = new Intent(this, getClass());
			notificationIntent.setAction("NOTHING");
			contentIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ID_NOTIFICATION_PROGRESS);
		Notification notification = new Notification(R.drawable.ic_stat_notify_ok, getResources().getString(rIdOkShort), System.currentTimeMillis());
		Context context = getApplicationContext();
		notification.setLatestEventInfo(context, getResources().getString(R.string.app_name), getResources().getString(rIdOkLong), contentIntent);
		// Auto-cancel removes the done notification once it is tapped.
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(ID_NOTIFICATION_DONE, notification);
	}
	
	/**
	 * Moves every failed task back onto the queue. Each keeps its state, so it resumes at the step
	 * that failed: a task that failed while saving skips the server request and the upload,
	 * although photo types run resizing again.
	 */
	private void retryAll(){
		taskQueue.addAll(failedTasks);
		failedTasks.clear();
		startThread();
	}
	
	/**
	 * A one-shot HTTP entity that writes a multipart body by hand: a part header, the raw file
	 * bytes and a closing boundary, reporting progress as it goes. It reads currentTask for
	 * progress and callbacks, so it only serves the task being processed.
	 */
	public class UploadEntity implements HttpEntity{
		String file;
		String field;
		/**
		 * Fallback header, used only when the constructor fails before replacing it.
		 */
		byte[] header="\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes();
		final String fileHeaderTemplate="\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";
		int offset=0;
		byte[] footer="\r\n--VK-FILE-UPLOAD-BOUNDARY--\r\n".getBytes();
		
		public UploadEntity(String _file, String _field){
			try{
				file=_file;
				field=_field;
				// Absolute paths become file: URIs, so the content resolver can open them the same
				// way as content: URIs.
				if(file.startsWith("/"))
					file=new Uri.Builder().scheme("file").path(file).build().toString();
				// The part header carries the field name, a file name from getFileName and the
				// MIME type the resolver reports for the URI.
				header=String.format(Locale.US, fileHeaderTemplate, field, getFileName(Uri.parse(file)), getContentResolver().getType(Uri.parse(file))).getBytes("UTF-8");
				if(APIController.API_DEBUG)
					Log.d("vk", "Will upload "+file);
			}catch(Exception x){}
		}
		
		@Override
		public void consumeContent() throws IOException {
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return null;
		}

		@Override
		public Header getContentEncoding() {
			return null;
		}

		/**
		 * Header, footer and file length must add up to exactly what writeTo sends; if the file
		 * can't be opened, 0 is returned.
		 */
		@Override
		public long getContentLength() {
			try{
				AssetFileDescriptor f=getContentResolver().openAssetFileDescriptor(Uri.parse(file), "r");
				long l=header.length+footer.length+f.getLength();
				f.close();
				return l;
			}catch(Exception x){}
			return 0;
		}

		@Override
		public Header getContentType() {
			return new BasicHeader("Content-Type", "multipart/form-data; boundary=\"VK-FILE-UPLOAD-BOUNDARY\"");
		}

		@Override
		public boolean isChunked() {
			return false;
		}

		/**
		 * Not repeatable, so the HTTP client can't resend the body by itself; a retry goes through
		 * processTask instead.
		 */
		@Override
		public boolean isRepeatable() {
			return false;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		/**
		 * Sends the header, the file in 1 KiB chunks, then the footer. total counts chunks rounded
		 * up, e.g. 2,500 bytes gives 3. The notification updates at most every 800 ms, always on
		 * the first chunk since last starts at 0. The callback sees every chunk, and a progress
		 * broadcast goes out on every tenth chunk starting with the first, plus once more at the
		 * end.
		 */
		@Override
		public void writeTo(OutputStream os) throws IOException {
			byte[] buffer=new byte[1024];
			AssetFileDescriptor f=null;
			FileInputStream is=null;
			try{
				f=getContentResolver().openAssetFileDescriptor(Uri.parse(file), "r");
				int total=(int) Math.ceil(f.getLength()/1024.0);
				int loaded=0, nread;
				os.write(header);
				long last=0;
				is=f.createInputStream();
				// The loop ends when available() reports 0 or read hits end of file.
				while(is.available()>0){
					nread=is.read(buffer);
					if(nread==-1)
						break;
					os.write(buffer, 0, nread);
					if(System.currentTimeMillis()-last>=800){
						if(currentTask.type!=TYPE_MESSAGE_PHOTO && currentTask.type!=TYPE_WALL_PHOTO && currentTask.type!=TYPE_CHAT_PHOTO && currentTask.showNotification)
							updateProgress(loaded, total, false);
						last=System.currentTimeMillis();
					}
					if(currentTask.callback!=null)
						currentTask.callback.setProgress(loaded, total);
					if(loaded%10==0){
						Intent intent=new Intent(ACTION_UPLOAD_PROGRESS);
						intent.putExtra("done", loaded);
						intent.putExtra("total", total);
						intent.putExtra("id", currentTask.id);
						sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
					}
					offset+=1024;
					loaded++;
				}
				// After the last byte the bar turns indeterminate and the callback gets (-1, 1)
				// while the server handles the file.
				if(currentTask.type!=TYPE_MESSAGE_PHOTO && currentTask.type!=TYPE_WALL_PHOTO && currentTask.type!=TYPE_CHAT_PHOTO && currentTask.showNotification)
					updateProgress(10, 10, true);
				if(currentTask.callback!=null)
					currentTask.callback.setProgress(-1, 1);
				Intent intent=new Intent(ACTION_UPLOAD_PROGRESS);
				intent.putExtra("done", loaded);
				intent.putExtra("total", total);
				intent.putExtra("id", currentTask.id);
				sendBroadcast(intent, "com.syvitix.androidgvnu.permission.ACCESS_DATA");
				os.write(footer);
			}catch(Exception x){
				Log.w("vk", x);
			}finally{
				if(is!=null)
					try{is.close();}catch(Exception x){}
				f.close();
			}
		}
	}
	
	private String getFileName(Uri uri){
		if(uri.getScheme().equals("content")){
			String ctype=getContentResolver().getType(uri);
			if(ctype.startsWith("image/"))
				return "image.jpg";
			if(ctype.startsWith("audio/"))
				return "audio.mp3";
			if(ctype.startsWith("video/"))
				return "video.mp4";
		}
		return uri.getLastPathSegment();
	}
	
	/**
	 * Returns the current counter and then advances it, so callers can pick an id for the id extra
	 * before they start the service.
	 */
	public static int getNewID(){
		return lastID++;
	}
	
	/**
	 * Hook for a caller waiting on one file. uploadFailed returns true to ask for an immediate
	 * retry; setProgress gets 1 KiB chunk counts, or (-1, 1) while the server finishes; uploadDone
	 * is called only for message photos, with their media ID and attachment.
	 */
	public static interface UploadCallback{
		public boolean uploadFailed();
		public void uploadDone(String attachmentID, Attachment result);
		public void setProgress(int done, int total);
	}
	
	/**
	 * One queued upload. state records the last completed step. info is a NewsEntry for wall
	 * posts, or the "info" extra. attachments maps a sub task's file string to an attachment that
	 * is already known.
	 */
	public static class UploadTask{
		int type;
		String file;
		HashMap<String, String> requestParams;
		Vector<UploadTask> sub;
		UploadCallback callback;
		/**
		 * JSON of the saved item from the save step, or video.save's response for video.
		 */
		JSONObject resultObj;
		/**
		 * Raw body of the upload POST, which saveAfterUpload parses.
		 */
		String uploadResponse;
		int state;
		/**
		 * URL from getUploadServer; reused on retry, because that step is skipped once state has
		 * moved past it.
		 */
		String uploadServer;
		Object info;
		/**
		 * Media ID sent as an attachment: set by saveAfterUpload for wall and message photos, or
		 * taken from an A-prefixed sub task file.
		 */
		String mediaIdString;
		int id;
		/**
		 * True when file is a generated temporary file that is deleted after a successful run.
		 */
		boolean isTemp;
		/**
		 * Cleared by the no_notify extra to hide this task's progress and done notifications; the
		 * multi-attachment done notification doesn't check it.
		 */
		boolean showNotification=true;
		HashMap<String, Attachment> attachments;
	}
	
	
	
}
