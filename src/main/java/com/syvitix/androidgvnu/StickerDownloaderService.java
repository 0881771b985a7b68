/*
 * Downloads sticker packs, or single files, on a background worker thread. Store packs are first
 * activated on the server. Zips are unpacked into the app's files directory, and a binary "sizes"
 * index of sticker dimensions is written. onStartCommand runs on the main thread and only records
 * queued pack ids. onHandleIntent then handles requests one at a time, setting the per-request
 * fields (url, packId, title, silent, destPath) that download and the notification helpers read.
 * Progress goes out both as a broadcast and as a notification whose id is offset by packId. The
 * static currentInstance lets other code ask for the current pack and progress while the service
 * is alive.
 */
package com.syvitix.androidgvnu;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.syvitix.androidgvnu.api.StoreSetActive;
import com.syvitix.androidgvnu.data.Stickers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StickerDownloaderService extends IntentService {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance exists
	 * and callers must check it.
	 */
	public static StickerDownloaderService currentInstance;
	private static final boolean DEBUG=false;
	private Notification.Builder notifyBuilder;
	private Notification progress;
	private RemoteViews uploadView;
	private String url, title, destPath;
	/**
	 * Zero means a plain file download to destPath rather than a pack; it is reset to zero after
	 * each pack finishes or fails, so getCurrentPackId then reports no pack.
	 */
	private int packId;
	private float percent;
	/**
	 * Each base is added to packId so every pack gets its own progress, done and failed
	 * notification; for example pack 7 uses 2012, 2312 and 2612.
	 */
	private static final int ID_NOTIFICATION_PROGRESS=2005, ID_NOTIFICATION_DONE=2305, ID_NOTIFICATION_FAILED=2605;
	/**
	 * Holds ids of pack requests that are waiting; ids are added in onStartCommand and removed
	 * once onHandleIntent starts on them, so isInQueue is true only while a pack waits.
	 */
	private ArrayList<Integer> queue=new ArrayList<Integer>();
	private boolean silent=false;

	public StickerDownloaderService(){
		super("StickerDownloader");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		currentInstance=this;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		currentInstance=null;
	}

	public int getCurrentPackId(){
		return packId;
	}

	public float getCurrentProgress(){
		return percent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent.hasExtra("id")){
			// The id is queued before super.onStartCommand hands the intent to the worker, so
			// listeners woken by broadcastUpdate already see it as pending.
			queue.add(intent.getIntExtra("id", 0));
			Stickers.broadcastUpdate();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onHandleIntent(Intent intent){
		url=intent.getStringExtra("url");
		if(intent.hasExtra("id")){
			packId=intent.getIntExtra("id", 0);
			title=intent.getStringExtra("title");
			silent=intent.getBooleanExtra("silent", false);
			destPath=null;
			// The cast makes ArrayList.remove(Object) remove the matching value instead of
			// treating packId as an index.
			queue.remove((Integer)packId);
		}else{
			destPath=intent.getStringExtra("dest_path");
			// A zero packId makes download skip store activation, notifications and unpacking and
			// write straight to dest_path.
			packId=0;
			Log.d("vk", "Will download "+url+" -> "+destPath);
		}
		download();
	}

	public boolean isInQueue(int id){
		return queue.contains(id);
	}

	private void updateProgress(int progress, int max){
		if(destPath!=null || silent)
			return;
		percent=(float)progress/max;
		Intent i=new Intent("com.syvitix.androidgvnu.STICKERS_DOWNLOAD_PROGRESS");
		i.putExtra("id", packId);
		i.putExtra("progress", percent);
		sendBroadcast(i);
		Intent intent=new Intent(this, UploaderService.class);
		intent.setAction("NOTHING");
		// Before API 14 the notification is built by hand with a RemoteViews progress bar; it is
		// created once and then only its progress bar is changed.
		if(Build.VERSION.SDK_INT<14){
			if(this.progress==null){
				this.progress=new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
				this.progress.flags|=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				uploadView=new RemoteViews(getPackageName(), R.layout.notify_with_progress);
				uploadView.setTextViewText(R.id.notify_title, getString(R.string.stickers_progress, title));
				uploadView.setTextViewText(R.id.notify_num, "");
				this.progress.setLatestEventInfo(getApplicationContext(), null, null, PendingIntent.getService(this, 0, intent, 0));
				this.progress.contentView=uploadView;
			}
			uploadView.setProgressBar(R.id.notify_progress, max, progress, false);
		}else{
			if(notifyBuilder==null){
				notifyBuilder=new Notification.Builder(this)
						.setContentTitle(getString(R.string.stickers_progress, title))
						.setOngoing(true)
						.setProgress(max, progress, false)
						.setContentIntent(PendingIntent.getService(this, 0, intent, 0))
						.setSmallIcon(android.R.drawable.stat_sys_download);
			}else{
				notifyBuilder.setProgress(max, progress, false);
			}
			// The builder is kept, so each update rebuilds the notification with the same title
			// and content intent and only new progress values.
			this.progress=notifyBuilder.getNotification();
		}
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.notify(ID_NOTIFICATION_PROGRESS+packId, this.progress);
	}

	private void showDone(){
		if(destPath!=null || silent)
			return;
		Intent intent=new Intent(this, UploaderService.class);
		intent.setAction("NOTHING");
		Notification notification;
		if(Build.VERSION.SDK_INT<14){
			notification=new Notification(R.drawable.ic_stat_notify_ok, getString(R.string.stickers_ok, title), 0);
			notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.stickers_ok, title), PendingIntent.getService(this, 0, intent, 0));
			notification.flags|=Notification.FLAG_AUTO_CANCEL;
		}else{
			notification=new Notification.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setTicker(getString(R.string.stickers_ok, title))
					.setContentText(getString(R.string.stickers_ok, title))
					.setSmallIcon(R.drawable.ic_stat_notify_ok)
					.setContentIntent(PendingIntent.getService(this, 0, intent, 0))
					.setAutoCancel(true).getNotification();
		}
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The progress notification has a different id, so it must be cancelled explicitly or it
		// would stay ongoing beside the result.
		nm.cancel(ID_NOTIFICATION_PROGRESS+packId);
		nm.notify(ID_NOTIFICATION_DONE+packId, notification);
	}

	private void showFailed(){
		if(destPath!=null || silent)
			return;
		// Tapping the failure notification starts this service again with the same id, title and
		// url, which repeats the download; silent is not passed, so the retry shows notifications.
		Intent intent=new Intent(this, getClass());
		intent.putExtra("id", packId);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		Notification notification;
		if(Build.VERSION.SDK_INT<14){
			notification=new Notification(android.R.drawable.stat_notify_error, getString(R.string.stickers_fail, title), 0);
			notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.stickers_fail, title), PendingIntent.getService(this, 0, intent, 0));
			notification.flags|=Notification.FLAG_AUTO_CANCEL;
		}else{
			notification=new Notification.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setTicker(getString(R.string.stickers_fail, title))
					.setContentText(getString(R.string.stickers_fail, title))
					.setSmallIcon(android.R.drawable.stat_notify_error)
					.setContentIntent(PendingIntent.getService(this, 0, intent, 0))
					.setAutoCancel(true).getNotification();
		}
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(ID_NOTIFICATION_PROGRESS+packId);
		nm.notify(ID_NOTIFICATION_FAILED+packId, notification);
	}

	private void download(){
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(ID_NOTIFICATION_FAILED+packId);
		updateProgress(0, 10);
		if(packId>0){
			// State 5 marks a store pack that has to be activated on the server before its files
			// are fetched.
			boolean storeDownload=Stickers.getPackState(packId)==5;
			if(storeDownload){
				// activate the pack on the server
				boolean result=new StoreSetActive(packId, true).execSync();
				if(result){
					// add new pack id to saved pack order
					ArrayList<String> order=new ArrayList<String>();
					// The order is a comma-separated list of ids; the length check keeps an empty
					// string from adding a blank entry, so "3,8" with pack 12 becomes "3,8,12".
					String ordr=getSharedPreferences("stickers", MODE_PRIVATE).getString("order", "");
					if(ordr.length()>0)
						order.addAll(Arrays.asList(ordr.split(",")));
					order.add(packId+"");
					getSharedPreferences("stickers", MODE_PRIVATE).edit().putString("order", TextUtils.join(",", order)).commit();
				}else{
					showFailed();
					// Cleared after showFailed has used it for the notification id, so status
					// queries no longer report this pack.
					packId=0;
					Stickers.broadcastUpdate();
					return;
				}
			}
		}
		File dest;
		if(destPath==null)
			dest=new File(getFilesDir(), packId+".zip");
		else
			dest=new File(destPath);
		try{
			InputStream is;
			int contentLen=0;
			// A bundled asset named after the pack is used instead of the network; contentLen then
			// stays 0.
			if(Arrays.asList(getAssets().list("stickers")).contains(packId+".zip")){
				is=getAssets().open("stickers/"+packId+".zip");
			}else{
				URLConnection conn=new URL(url).openConnection();
				conn.connect();
				is=conn.getInputStream();
				contentLen=conn.getContentLength();
			}
			dest.createNewFile();
			FileOutputStream out=new FileOutputStream(dest);
			byte[] buf=new byte[10*1024];
			int len, total=0, total_last=0;
			while((len=is.read(buf))>0){
				out.write(buf, 0, len);
				total+=len;
				// Progress is reported roughly every 100000 bytes, so a 350000-byte file sends
				// three updates before the final one.
				if(total-total_last>100000){
					total_last=total;
					updateProgress(total, contentLen);
				}
			}
			is.close();
			out.close();
			updateProgress(10, 10);
			if(packId>0){
				File dir=new File(getFilesDir(), "stickers/"+packId);
				ZipFile zip=new ZipFile(dest);
				Enumeration<? extends ZipEntry> entries=zip.entries();
				dir.mkdirs();
				// The trailing separator stops a sibling such as "stickers/12x" from passing the
				// prefix check for "stickers/12".
				String dirPath=dir.getCanonicalPath()+File.separator;
				while(entries.hasMoreElements()){
					ZipEntry entry=entries.nextElement();
					File outfile=new File(dir, entry.getName());
					// skip entries that would be written outside the pack directory
					if(!outfile.getCanonicalPath().startsWith(dirPath))
						continue;
					is=zip.getInputStream(entry);
					FileOutputStream fos=new FileOutputStream(outfile);
					while((len=is.read(buf))>0){
						fos.write(buf, 0, len);
					}
					is.close();
					fos.close();
				}
				zip.close();
				// The archive is removed once unpacked, so only the extracted files remain.
				dest.delete();
				generateSizesFile(dir);
				showDone();
				packId=0;
			}else{
				// For plain file downloads, the sizes index is built in the directory holding the
				// downloaded file.
				generateSizesFile(new File(dest.getParent()));
			}
			Thread.sleep(200);
			Stickers.broadcastUpdate();
		}catch(Exception x){
			Log.w("vk", x);
			// Any partial file is removed, and for packs the downloaded pack is also removed
			// through Stickers, so a failed pack leaves nothing behind.
			dest.delete();
			if(packId>0) Stickers.deleteDownloadedPack(packId);
			showFailed();
			packId=0;
			Stickers.broadcastUpdate();
		}
	}

	/**
	 * Writes "sizes" as big-endian ints: version 1, the file count, then id, width and height per
	 * matching "<digits>_256b.png" file; any exception is logged and leaves the file as far as it
	 * got.
	 */
	public static void generateSizesFile(File dir){
		try{
			String[] files=dir.list(new FilenameFilter(){
				Pattern ptn=Pattern.compile("\\d+_256b\\.png");

				@Override
				public boolean accept(File dir, String filename){
					return ptn.matcher(filename).find();
				}
			});
			// Sorting is by name, so "10_256b.png" comes before "9_256b.png"; a missing directory
			// makes list return null and the resulting exception is logged below.
			Arrays.sort(files);
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// Only the image header is read, filling outWidth and outHeight without decoding
			// pixels.
			opts.inJustDecodeBounds=true;
			File sizes=new File(dir, "sizes");
			if(sizes.exists())
				sizes.delete();
			sizes.createNewFile();
			DataOutputStream os=new DataOutputStream(new FileOutputStream(sizes));
			os.writeInt(1); // version
			os.writeInt(files.length);
			for(String f:files){
				BitmapFactory.decodeFile(new File(dir, f).getAbsolutePath(), opts);
				// The id is the text before the first underscore, so "42_256b.png" gives 42.
				os.writeInt(Integer.parseInt(f.split("_")[0]));
				os.writeInt(opts.outWidth);
				os.writeInt(opts.outHeight);
			}
			os.close();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
}
