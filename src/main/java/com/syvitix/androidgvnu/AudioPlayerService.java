/*
 * Runs background audio playback as an Android service. It is driven by ACTION_ codes that arrive
 * through startService or a permission-protected broadcast. A new track goes through playNewFile,
 * which updates the UI and notification, then loads on a worker thread. If the track has no url it
 * is fetched from the API first, and doStartPlayer then builds a MediaPlayer that reads a cached
 * file, the local caching proxy or the remote url, and prepares it asynchronously. The playback
 * methods share currentFile, currentPlaylist or randomPlaylist with playlistPosition, and the
 * initing/pauseAfterInit flags. Pausing schedules the player's release after a minute and the
 * service's stop after thirty minutes. Each state change is pushed to the notification, widgets,
 * the remote control client, the wifi lock and registered callbacks.
 */
package com.syvitix.androidgvnu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.AudioSetBroadcast;
import com.syvitix.androidgvnu.cache.AlbumArtRetriever;
import com.syvitix.androidgvnu.cache.AudioCache;
import com.syvitix.androidgvnu.data.Analytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Acts as its own MediaPlayer listener for buffering, completion and error. Other code reaches the
 * running instance through the static sharedInstance rather than by binding.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Sent from onDestroy with the ACCESS_DATA permission, after sharedInstance has already been
	 * cleared.
	 */
	public static final String ACTION_SERVICE_STOPPING = "com.syvitix.androidgvnu.SERVICE_STOPPING";
	public static final String ACTION_UPDATE_PLAYING = "com.syvitix.androidgvnu.PLAYER_PLAYING";
	/**
	 * Sent with no extras from broadcastPlayStateChanged on every play or pause.
	 */
	public static final String ACTION_UPDATE_AUDIO_LISTS = "com.syvitix.androidgvnu.UPDATE_AUDIO_LISTS";
	/**
	 * Broadcast action the service receiver listens for; its int "action" extra carries one of the
	 * ACTION_ codes below.
	 */
	public static final String B_ACTION_PLAYER_CONTROL = "com.syvitix.androidgvnu.PLAYER_CONTROL";
	/**
	 * STATE_INITING is reported when a new file starts loading; PLAYING and PAUSED come from
	 * broadcastPlayStateChanged.
	 */
	public static final int STATE_STOPPED = 0, STATE_PLAYING = 1, STATE_PAUSED = 2, STATE_INITING = 3;
	/**
	 * Values of the int "action" extra. onStartCommand handles every code except 7 and 8; only the
	 * broadcast receiver handles those two.
	 */
	public static final int ACTION_NEW_FILE = 1, ACTION_NEW_PLAYLIST = 2, ACTION_PLAY_PAUSE = 3,
			ACTION_SHOW_PLAYER = 4, ACTION_NEXT_TRACK = 5, ACTION_PREV_TRACK = 6,
			ACTION_PAUSE_IF_PLAYING = 7, ACTION_PLAY_IF_PAUSED = 8,
			ACTION_TOGGLE_REPEAT = 9, ACTION_TOGGLE_SHUFFLE = 10;
	
	/**
	 * doStartPlayer points the MediaPlayer at this port on the loopback interface when it streams
	 * through the cache.
	 */
	private static final int PROXY_PORT = 48329;

	/**
	 * The full player screen. Only one can be registered at a time. setPosition and setBuffered
	 * both use a 0-1000 scale.
	 */
	public interface PlayerCallback{
		void setPosition(int progress, long msec);
		void setBuffered(int percent);
		void setPlaying(boolean playing);
		void displayInfo(AudioFile f);
		void setNumber(int n, int total);
	}
	/**
	 * Per-track listeners keyed by oid and aid, on the same 0-1000 scale as PlayerCallback.
	 */
	public interface ProgressCallback{
		void onBufferProgressChanged(int oid, int aid, int percentBuffered);
		void onPlayProgressChanged(int oid, int aid, int percentPlayed);
	}
	/**
	 * Receives STATE_ codes together with the oid and aid of the current file.
	 */
	public interface AttachViewCallback{
		void onPlayStateChanged(int oid, int aid, int state);
	}
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance exists.
	 */
	public static AudioPlayerService sharedInstance;
	/**
	 * Fallback list used by ACTION_NEW_PLAYLIST when the "list_al" extra is empty.
	 */
	public static ArrayList<AudioFile> listToPlay;
	/**
	 * Static so callers can register before the service exists. addProgressCallback starts the
	 * progress timer once an instance is present.
	 */
	private static ArrayList<AttachViewCallback> attachCallbacks=new ArrayList<AudioPlayerService.AttachViewCallback>();
	private static ArrayList<ProgressCallback> progressCallbacks=new ArrayList<AudioPlayerService.ProgressCallback>();

	private NotificationManager nm;
	private Notification notification;
	/**
	 * Created in onCreate. It reopens the player through ACTION_SHOW_PLAYER with from_notify set.
	 * playNewFile reuses it when it changes the notification text.
	 */
	private static PendingIntent notificationContentIntent;
	private static final int ID_NOTIFICATION=300;
	/**
	 * Static so onCreate can stop a proxy left by an earlier instance before it starts a new one.
	 */
	private static AudioCache.Proxy cacheProxy;
	private RemoteControlClient remoteControlClient;
	/**
	 * Held while audio plays. broadcastPlayStateChanged acquires it and releases it 5 s after a
	 * pause.
	 */
	private WifiManager.WifiLock wifiLock;
	
	private MediaPlayer player=null;
	private PlayerCallback playerCallback;
	/**
	 * timer drives UpdateProgressTimerTask every 200 ms. playerStopTimer releases a paused player
	 * after PLAYER_RELEASE_DELAY, and serviceStopTimer stops the service after SERVICE_STOP_DELAY.
	 */
	private Timer timer=null, playerStopTimer, serviceStopTimer;
	/**
	 * Last buffering percent (0-100) from onBufferingUpdate. registerPlayerView replays it times
	 * ten to a newly registered view.
	 */
	private int nBuffered=0;
	private AudioFile currentFile=null;
	/**
	 * When random is on, randomPlaylist holds the same items shuffled and playlistPosition indexes
	 * into it. prevTrack, jumpToTrack and getPlaylistItem still use currentPlaylist while
	 * statusUserID is non-zero.
	 */
	private ArrayList<AudioFile> currentPlaylist=new ArrayList<AudioFile>();
	private ArrayList<AudioFile> randomPlaylist=new ArrayList<AudioFile>();
	/**
	 * needSeekTo is the position in ms saved on pause and applied in onPrepared, so a player
	 * rebuilt after its release resumes at the old spot. playNewFile resets it to 0.
	 */
	private int playlistPosition=-1, needSeekTo;
	/**
	 * True from the start of a load until onPrepared or onError. While it is set, togglePlayPause
	 * only flips pauseAfterInit.
	 */
	public boolean initing=false;
	private Vector<AudioAttachView> attachViews=new Vector<AudioAttachView>();
	/**
	 * pausedBySystem marks pauses caused by focus loss or ACTION_PAUSE_IF_PLAYING, so that they
	 * can be resumed automatically. A manual resume clears it.
	 */
	private boolean loop=false, random=false, cacheCurrent=false, pausedBySystem=false;
	/**
	 * startAfterCall is cleared when the headset is unplugged during a call pause. This stops both
	 * the call-end handler and the next focus gain from resuming playback; the focus gain then
	 * sets it true again.
	 */
	private boolean currentIsCached=false, startAfterCall=true;
	/**
	 * errorRetries is lowered by playback errors; onCompletion only advances while it is above
	 * zero. A non-zero statusUserID makes nextTrack fetch that user's status instead of moving
	 * through the list.
	 */
	private int errorRetries=5, statusUserID=0;
	/**
	 * Set when playback resumes while the wifi lock is still held. It tells the pending delayed
	 * release to skip once.
	 */
	private boolean cancelReleaseWifiLock;
	private TelephonyManager telManager;
	/**
	 * headsetPlugState remembers the last plug state, so that only a change from plugged to
	 * unplugged pauses playback.
	 */
	private boolean pausedByCall, buggyPlayer, headsetPlugState;
	private boolean haveAudioFocus;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	
	/**
	 * 60 s before a paused player is released, and 30 min before an idle service stops itself.
	 */
	private static final long PLAYER_RELEASE_DELAY=60000, SERVICE_STOP_DELAY=30*60*1000;
	/**
	 * Free external space that must be exceeded before a stream goes through the caching proxy.
	 */
	private static final long MIN_SPACE_TO_CACHE=50*1024*1024; // 50M
	
	public static void addAttachViewCallback(AttachViewCallback callback){
		attachCallbacks.add(callback);
	}
	public static void removeAttachViewCallback(AttachViewCallback callback){
		attachCallbacks.remove(callback);
	}
	/**
	 * Starts the 200 ms timer only if none is running and at least one listener exists. The first
	 * tick runs immediately.
	 */
	private void startUpdatingProgress(){
		if(timer==null && (playerCallback!=null || progressCallbacks.size()>0)){
			timer=new Timer();
			timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		}
	}
	/**
	 * Leaves the timer running while a player view is registered; unregisterPlayerView covers the
	 * case where the view goes first.
	 */
	private void stopUpdatingProgress(){
		if(timer!=null && playerCallback==null){
			timer.cancel();
			timer=null;
		}
	}
	/**
	 * Binding returns null, so the service is only started. Clients use sharedInstance instead.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate(){
		sharedInstance=this;
		nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification=new Notification(R.drawable.ic_stat_notify_play, null, 0);
		// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from dismissing the notification
		// while it is shown.
		notification.flags|=Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		Intent intent=new Intent(this, getClass());
		intent.putExtra("action", ACTION_SHOW_PLAYER);
		intent.putExtra("from_notify", true);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 and a
		// matching intent, so the new extras take effect.
		PendingIntent pintent=PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationContentIntent=pintent;
		notification.setLatestEventInfo(this, null, null, pintent);
		// Stops a proxy left by a previous instance before starting one for this instance.
		if(AudioPlayerService.cacheProxy!=null) AudioPlayerService.cacheProxy.stop();
		AudioPlayerService.cacheProxy=new AudioCache.Proxy(getApplicationContext());
		AudioPlayerService.cacheProxy.start();
		if(wifiLock==null){
			WifiManager wm=(WifiManager) getSystemService(WIFI_SERVICE);
			wifiLock=wm.createWifiLock("vk_audio_streaming_player");
		}
		if(telManager==null){
			telManager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Call state changes go to CallStateReceiver, which pauses for calls and resumes
			// afterwards.
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
		try{
			// When this system library file exists, buggyPlayer changes how doStartPlayer picks a
			// data source. Any error during the check leaves it false.
			buggyPlayer=new File("/system/lib/libCedarX.so").exists();
			if(buggyPlayer) Log.w("vk", "Found CedarX, enabling workaround!");
		}catch(Throwable x){}
		IntentFilter filter=new IntentFilter();
		filter.addAction(B_ACTION_PLAYER_CONTROL);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction("com.syvitix.androidgvnu.ALBUM_ART_AVAILABLE");
		// Registered once for the service's life; senders must hold the ACCESS_DATA permission.
		registerReceiver(receiver, filter, "com.syvitix.androidgvnu.permission.ACCESS_DATA", null);
	}
	@Override
	public void onStart(Intent intent, int startId){
		// Older entry point that forwards to onStartCommand.
		onStartCommand(intent, 0, startId);
	}
	/**
	 * Dispatches the ACTION_ codes sent through startService. START_NOT_STICKY means the system
	 * does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		int act=intent.getIntExtra("action", -1);
		Log.d("vk", "action="+act);
		switch(act){
		case ACTION_NEW_FILE:{
			// A single file becomes a one-item playlist at position 0, so numbering works;
			// nextTrack on it only drops the foreground notification.
			currentPlaylist=null;
			statusUserID=intent.getIntExtra("act_uid", 0);
			currentPlaylist=new ArrayList<AudioFile>();
			currentPlaylist.add((AudioFile)intent.getParcelableExtra("file"));
			playlistPosition=0;
			playNewFile((AudioFile)intent.getParcelableExtra("file"));
			// referer is stored after playNewFile has started its worker; the worker reads it
			// about 10 s later for analytics.
			referer=intent.getStringExtra("referer");
			break;
		}
		case ACTION_NEW_PLAYLIST:{		
			if(intent.hasExtra("list_al")){
				ArrayList<AudioFile> files=intent.getParcelableArrayListExtra("list_al");
				// An empty "list_al" falls back to the static listToPlay.
				if(files.size()==0){
					playNewPlaylist(listToPlay.toArray(new AudioFile[]{}), intent.getIntExtra("position", 0));
				}else{
					playNewPlaylist(files.toArray(new AudioFile[]{}), intent.getIntExtra("position", 0));
				}
			}else{
				// The "list" extra arrives as Parcelable[]. Because that array type cannot be
				// cast, each element is copied into an AudioFile[]. An empty array leaves playback
				// unchanged.
				Parcelable pa[]=intent.getParcelableArrayExtra("list");
				statusUserID=intent.getIntExtra("act_uid", 0);
				if(pa.length!=0){
					AudioFile[] af=new AudioFile[pa.length];
					System.arraycopy(pa, 0, af, 0, pa.length);
					playNewPlaylist(af, intent.getIntExtra("position", 0));
				}
			}
			referer=intent.getStringExtra("referer");
			break;
		}
		case ACTION_PLAY_PAUSE:
			// Taps from the notification carry from_notify, so cancelNotify is false and pausing
			// keeps the notification up.
			togglePlayPause(!intent.hasExtra("from_notify"));
			break;
		case ACTION_SHOW_PLAYER:
			showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
			break;
		case ACTION_NEXT_TRACK:
			nextTrack();
			break;
		case ACTION_PREV_TRACK:
			prevTrack();
			break;
		case ACTION_TOGGLE_REPEAT:
			setLoop(!isLoop());
			break;
		case ACTION_TOGGLE_SHUFFLE:
			setRandom(!isRandom());
			break;
		}
		return START_NOT_STICKY;
	}
	/**
	 * Handles the same ACTION_ codes through broadcasts, plus headset-plug and album-art events.
	 * Only senders holding the ACCESS_DATA permission reach it.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(B_ACTION_PLAYER_CONTROL.equals(intent.getAction())){
				int act=intent.getIntExtra("action", -1);
				Log.d("vk", "action="+act);
				switch(act){
				case ACTION_NEW_FILE:{
					// Unlike onStartCommand, this path leaves currentPlaylist null. next and prev
					// then do nothing, and completion drops the foreground notification.
					currentPlaylist=null;
					statusUserID=intent.getIntExtra("act_uid", 0);
					playNewFile((AudioFile)intent.getParcelableExtra("file"));
					referer=intent.getStringExtra("referer");
					break;
				}
				case ACTION_NEW_PLAYLIST:{
					Parcelable pa[]=intent.getParcelableArrayExtra("list");
					AudioFile[] af=new AudioFile[pa.length];
					System.arraycopy(pa, 0, af, 0, pa.length);
					statusUserID=intent.getIntExtra("act_uid", 0);
					playNewPlaylist(af, intent.getIntExtra("position", 0));
					referer=intent.getStringExtra("referer");
					break;
				}
				case ACTION_PLAY_PAUSE:
					togglePlayPause();
					break;
				case ACTION_SHOW_PLAYER:
					showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
					break;
				case ACTION_NEXT_TRACK:
					nextTrack();
					break;
				case ACTION_PREV_TRACK:
					prevTrack();
					break;
				case ACTION_PAUSE_IF_PLAYING:
					// The pause is flagged as a system pause, so ACTION_PLAY_IF_PAUSED resumes
					// only pauses of this kind.
					if(isPlaying()){
						pausedBySystem=true;
						togglePlayPause();
					}
					break;
				case ACTION_PLAY_IF_PAUSED:
					if(!isPlaying() && pausedBySystem) togglePlayPause();
					break;
				case ACTION_TOGGLE_REPEAT:
					setLoop(!isLoop());
					break;
				case ACTION_TOGGLE_SHUFFLE:
					setRandom(!isRandom());
					break;
				}
			}
			if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
				// A "state" extra of 1 means a headset is plugged in.
				boolean newPlugState=intent.getIntExtra("state", 0)==1;
				// Acts only on a change from plugged to unplugged. Playback pauses, or a pending
				// resume after a call is cancelled.
				if(!newPlugState && headsetPlugState){
					// unplugged
					if(isPlaying()) togglePlayPause();
					else if(pausedByCall){
						// Stops CallStateReceiver and the next focus gain from restarting
						// playback.
						startAfterCall=false;
					}
				}
				headsetPlugState=newPlugState;
			}
			if("com.syvitix.androidgvnu.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				// Widgets and the notification are refreshed only when the art belongs to the
				// current file.
				int aid=intent.getIntExtra("aid", 0);
				int oid=intent.getIntExtra("oid", 0);
				Log.d("vk", "PS Cover available: "+aid+"_"+oid);
				if(currentFile!=null && currentFile.aid==aid && currentFile.oid==oid){
					getCoverForWidgets();
					updateNotification();
				}
			}
		}
	};
	/**
	 * Makes f the current file and shows it in the UI, notification and widgets, then loads it on
	 * a worker thread. A null f only resets needSeekTo.
	 */
	private void playNewFile(final AudioFile f){
		needSeekTo=0;
		Log.d("vk", "New file "+f);
		if(f==null) return;
		if(currentFile!=null){
			// Cache playback of the previous file ends using both its current and saved old ids
			// (see setCurrentFileIDs).
			AudioCache.endPlayback(currentFile.oid, currentFile.aid, currentFile.oldOid, currentFile.oldAid);
			broadcastPlayStateChanged(false);
		}
		currentFile=f;
		// Requests audio focus and refreshes the remote-control metadata for the new file before
		// loading starts.
		registerRemoteControl();
		broadcastPlayStateChanged(false);
		// After 2 s this worker pushes the track to the broadcast targets; after 10 s it records
		// an analytics play. Each step is skipped if another oid/aid pair is current by then.
		Thread t=new Thread(new Runnable(){
			@Override
			public void run(){
				try{Thread.sleep(2000);}catch(Exception x){}
				if(currentFile==null || f.oid!=currentFile.oid || f.aid!=currentFile.aid) return;
				updateBroadcast();
				try{Thread.sleep(8000);}catch(Exception x){}
				if(currentFile==null || f.oid!=currentFile.oid || f.aid!=currentFile.aid) return;
				Analytics.track("audio_play").addParam("audio_id", f.oid+"_"+f.aid).addParam("source", referer).sendNow();
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		// Inline attach views belong to the previous track, so they are dropped.
		attachViews.clear();
		if(playerCallback!=null){
			playerCallback.setPosition(0, 0);
			playerCallback.setBuffered(0);
			playerCallback.displayInfo(f);
			if(currentPlaylist!=null) playerCallback.setNumber(playlistPosition+1, currentPlaylist.size());
		}
		// Set before the loader starts, so isPlaying reports true and togglePlayPause treats taps
		// as pauseAfterInit toggles.
		initing=true;
		notification.setLatestEventInfo(this, f.artist, f.title, notificationContentIntent);
		updateNotification();
		for(AttachViewCallback c:attachCallbacks){
			c.onPlayStateChanged(currentFile.oid, currentFile.aid, STATE_INITING);
		}
		// Loader: a file with no url and no cached copy first gets its url through a synchronous
		// API call. A failed call is passed to onError as an IO error.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every new load starts out unpaused.
				pauseAfterInit=false;
				if(currentFile.url==null && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
					// The script returns the url of the first result for the oid_aid pair.
					new APIRequest("execute")
					.param("code", "return API.audio.getById({\"audios\":\"" + currentFile.oid + "_" + currentFile.aid +"\"})[0].url;")
					.handler(new APIRequest.APIHandler() {
						@Override
						public void success(JSONObject r){
							try{
								currentFile.url=r.getString("response");
								doStartPlayer();
							}catch(Exception x){}
						}
						@Override
						public void fail(int ecode, String emsg){
							Log.w("vk", "error getting file url " + ecode + " " + emsg);
							onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
						}
					}).execSync();
				}else
					doStartPlayer();
			}
		}).start();
		updateWidgets();
	}
	public boolean isEnoughSpaceToCache(){
		return getExternalFreeSpace()>MIN_SPACE_TO_CACHE;
	}
	/**
	 * Replaces the MediaPlayer and picks its source. Preparation is asynchronous; the listener
	 * applies the saved seek, looping and pauseAfterInit, and cancels the release and stop timers.
	 */
	private void doStartPlayer(){
		if(player!=null){
			try{
				player.stop();
			}catch(Exception x){}
			player.release();
		}
		// The new player is built while holding the service's monitor.
		synchronized(this){
			try{
				if(player!=null) player.release();
				 
				Log.d("vk", "player starting");
				initing=true;
				// Resets the buffer progress and error flag, so isPlaying stops reporting false
				// from an earlier error.
				nBuffered=0;
				error=false;
				if(AudioCache.isCached(currentFile.oid, currentFile.aid)){
					AudioCache.checkFileSize(currentFile.url, currentFile.oid, currentFile.aid);
				}
				player=new MediaPlayer();
				if(player==null) Log.e("vk", "Player=null");
				else{
					// The partial wake lock keeps the CPU running during playback while the screen
					// is off.
					player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
					player.setOnBufferingUpdateListener(this);
					player.setOnCompletionListener(this);
					player.setOnErrorListener(this);
					currentIsCached=false;
					// Without mounted external storage there is no cache, so the url is played
					// directly.
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
						boolean isCached=AudioCache.isCached(currentFile.oid, currentFile.aid);
						File outFile=AudioCache.getFile(currentFile.oid, currentFile.aid);
						// A cache entry whose file is missing counts as not cached, and
						// AudioCache.refillIDs is called with this service.
						if(!outFile.exists()){
							isCached=false;
							AudioCache.refillIDs(sharedInstance);
						}
						boolean enableCache=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableAudioCache", true);
						if(isCached){
							AlbumArtRetriever.saveCoversFromFile(currentFile.oid, currentFile.aid);
						}
						// Sources in order: a cached file when not buggyPlayer; the proxy if
						// caching is on with more than 50 MB free, or if buggyPlayer and cached;
						// otherwise the url, but only while the network is connected.
						if(isCached && !buggyPlayer){
							currentIsCached=true;
							AudioCache.updatePlayTime(currentFile.oid, currentFile.aid);
							player.setDataSource(outFile.getAbsolutePath());
						}else if((enableCache && getExternalFreeSpace()>MIN_SPACE_TO_CACHE) || (buggyPlayer && isCached)){
							// A cached file served through the proxy reports no buffering
							// progress.
							if(isCached) player.setOnBufferingUpdateListener(null);
							// The proxy path carries the url, oid and aid joined by "___".
							String u=currentFile.url+"___"+currentFile.oid+"___"+currentFile.aid;
							try{
								// From API 8 the path is URL-safe Base64 of u, with no padding or
								// line breaks, reached by reflection. Earlier versions put u in
								// raw. buggyPlayer adds a ".mp3" suffix.
								if(Integer.parseInt(Build.VERSION.SDK)>=8){
									String b64=(String)Class.forName("android.util.Base64")
											.getMethod("encodeToString", byte[].class, int.class)
											.invoke(null, u.getBytes("UTF-8"), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
									player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+b64+(buggyPlayer ? ".mp3" : ""));
								}else{
									player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+u);
								}
							}catch(Exception x){
							}
						}else{
							// Direct streaming with no network is reported to onError as an IO
							// error at once.
							if(!NetworkStateReceiver.isConnected()){
								onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
								return;
							}
							player.setDataSource(currentFile.url);
						}
					}else{
						player.setDataSource(currentFile.url);
					}
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mp){
							try{
								// Restores the position saved at pause, then clears it so a later
								// prepare starts from the beginning.
								if(needSeekTo!=0){
									player.seekTo(needSeekTo);
									needSeekTo=0;
								}
								player.setLooping(loop);
								// A pause tapped during loading leaves the prepared player idle.
								if(!pauseAfterInit)
									player.start();
								if(playerCallback!=null){
									// The retry count is reset only while a player view is
									// registered.
									errorRetries=5;
									try{
										playerCallback.displayInfo(currentFile);
										playerCallback.setPlaying(player.isPlaying());
									}catch(Exception x){}
								}
								initing=false;
								Log.d("vk", "player started");
								// A started track cancels any pending player release and service
								// stop.
								if(playerStopTimer!=null){
									try{playerStopTimer.cancel();}catch(Exception x){}
								}
								playerStopTimer=null;
								if(serviceStopTimer!=null){
									try{serviceStopTimer.cancel();}catch(Exception x){}
								}
								serviceStopTimer=null;
								if(!pauseAfterInit) broadcastPlayStateChanged(true);
								startUpdatingProgress();
								pauseAfterInit=false;
							}catch(Exception x){}
						}
					});
					Log.d("vk", "player preparing");
					player.prepareAsync();
				}
			}catch(Exception x){
				Log.w("vk", x);
				// Only an IOException is passed to onError; other exceptions are just logged.
				if(x instanceof IOException) onError(player, 0, 0);
			}
		}
	}
	
	/**
	 * Replaces the list contents and reshuffles when random is on, then plays files[startPos].
	 * startPos must be a valid index of files.
	 */
	private void playNewPlaylist(AudioFile[] files, int startPos){
		if(currentPlaylist==null) currentPlaylist=new ArrayList<AudioFile>();
		currentPlaylist.clear();
		currentPlaylist.addAll(Arrays.asList(files));
		if(random){
			randomPlaylist.clear();
			randomPlaylist.addAll(currentPlaylist);
			Collections.shuffle(randomPlaylist);
		}
		playlistPosition=startPos;
		playNewFile(files[startPos]);
	}
	/**
	 * Static flag: true means the track still loading stays paused once it is prepared.
	 */
	private static boolean pauseAfterInit=false;
	public void togglePlayPause(){
		togglePlayPause(true);
	}
	public void togglePlayPause(boolean cancelNotify){
		if(currentFile==null) return;
		// A file with no url and no cached copy that is not playing has never loaded, so it is
		// loaded from scratch.
		if(currentFile.url==null && !isPlaying() && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
			playNewFile(currentFile);
			return;
		}
		// During a load only the intended state flips, and onPrepared honours it later.
		if(initing){
			pauseAfterInit=!pauseAfterInit;
			broadcastPlayStateChanged(!pauseAfterInit);
			if(playerCallback!=null) playerCallback.setPlaying(!pauseAfterInit);
			updateWidgets();
			return;
		}
		// doStartPlayer reuses the needSeekTo saved at pause, so playback resumes where it
		// stopped.
		if(player==null){
			// the player was released after a long pause, so create it again
			if(serviceStopTimer!=null){
				try{serviceStopTimer.cancel();}catch(Exception x){}
			}
			serviceStopTimer=null;
			doStartPlayer();
			updateNotification();
			return;
		}
		try{
			// Pausing saves the position and drops the foreground notification unless the tap came
			// from it. It schedules the player's release after 60 s and the service's stop after
			// 30 min.
			if(player.isPlaying()){
				player.pause();
				needSeekTo=player.getCurrentPosition();
				if(cancelNotify) stopForeground(true);
				else updateNotification();
				if(playerStopTimer!=null) try{playerStopTimer.cancel();}catch(Exception x){}
				playerStopTimer=new Timer();
				playerStopTimer.schedule(new ReleasePlayerRunnable(), PLAYER_RELEASE_DELAY);
				if(serviceStopTimer!=null) try{serviceStopTimer.cancel();}catch(Exception x){}
				serviceStopTimer=new Timer();
				serviceStopTimer.schedule(new StopServiceRunnable(), SERVICE_STOP_DELAY);
				broadcastPlayStateChanged(false);
			}else{
				// Resuming cancels both timers and clears pausedBySystem, so a later focus gain
				// does not toggle playback again.
				if(playerStopTimer!=null) try{playerStopTimer.cancel();}catch(Exception x){}
				playerStopTimer=null;
				if(serviceStopTimer!=null) try{serviceStopTimer.cancel();}catch(Exception x){}
				serviceStopTimer=null;
				pausedBySystem=false;
				player.start();
				updateNotification();
				broadcastPlayStateChanged(true);
				// If focus was lost earlier, it is requested again and the remote control is
				// refreshed.
				if(!haveAudioFocus) registerRemoteControl();
			}
			if(playerCallback!=null) playerCallback.setPlaying(player.isPlaying());
			updateWidgets();
		}catch(Exception x){}
	}
	
	/**
	 * Pushes one play state to list views, the remote control client, attach callbacks and the
	 * wifi lock.
	 */
	private void broadcastPlayStateChanged(boolean state){
		if(currentFile==null) return;
		Log.i("vk", "Broadcast play state "+state);
		Intent intent=new Intent(ACTION_UPDATE_AUDIO_LISTS);
		sendBroadcast(intent);
		if(remoteControlClient!=null){
			// API 18 and above also get the position and a speed of 1 for the lock-screen progress
			// bar.
			if(Build.VERSION.SDK_INT>=18){
				long ppos=0;
				try{
					if(player!=null) ppos=player.getCurrentPosition();
				}catch(Exception x){}
				remoteControlClient.setPlaybackState(state ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED, ppos, 1);
			}else{
				remoteControlClient.setPlaybackState(state ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
		for(AttachViewCallback c:attachCallbacks){
			c.onPlayStateChanged(currentFile.oid, currentFile.aid, state ? STATE_PLAYING : STATE_PAUSED);
		}
		try{
			// Play takes the lock, or marks a pending release to skip if the lock is still held.
			// Pause releases it 5 s later. Example: pause at 0 s and play at 3 s sets the flag;
			// the thread wakes at 5 s, clears the flag and keeps the lock.
			if(state){
				if(!wifiLock.isHeld()) wifiLock.acquire();
				else cancelReleaseWifiLock=true;
				Log.d("vk", "acquired wifi lock");
			}else{
				new Thread(new Runnable(){
					public void run(){
						try{Thread.sleep(5000);}catch(Exception x){}
						if(cancelReleaseWifiLock) cancelReleaseWifiLock=false;
						else{
							if(wifiLock.isHeld()) wifiLock.release();
							Log.d("vk", "released wifi lock");
						}
					}
				}).start();
			}
		}catch(Exception x){}
	}
	
	public AudioFile getCurrentFile(){
		return currentFile;
	}
	
	/**
	 * A loading track counts as playing unless a pause was requested. After an error it reports
	 * false until doStartPlayer clears the flag.
	 */
	public boolean isPlaying(){
		if(error) return false;
		if(player==null) return initing && !pauseAfterInit;
		try{
			if(initing || player.isPlaying()) return true;
		}catch(Exception x){
			return initing;
		}
		return false;
	}
	/**
	 * Replaces any registered view and restarts the progress timer. It then fills the new view
	 * with the current file, buffer level, state and track number.
	 */
	public void registerPlayerView(PlayerCallback callback){
		playerCallback=callback;
		if(timer!=null) timer.cancel();
		timer=new Timer();
		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		if(currentFile!=null && callback!=null){
			callback.displayInfo(currentFile);
			callback.setBuffered(nBuffered*10);
			callback.setPlaying(isPlaying());
			if(currentPlaylist!=null) callback.setNumber(playlistPosition+1, currentPlaylist.size());
		}
	}
	public static void addProgressCallback(ProgressCallback callback){
		progressCallbacks.add(callback);
		// Starts the timer only once a service instance exists.
		if(sharedInstance!=null) sharedInstance.startUpdatingProgress();
	}
	public static void removeProgressCallback(ProgressCallback callback){
		progressCallbacks.remove(callback);
		if(sharedInstance!=null && progressCallbacks.size()==0) sharedInstance.stopUpdatingProgress();
	}
	/**
	 * Ignored unless callback is the registered view. The timer keeps running while progress
	 * callbacks remain.
	 */
	public void unregisterPlayerView(PlayerCallback callback){
		if(playerCallback==null || !playerCallback.equals(callback))
			return;
		if(progressCallbacks.size()==0){
			timer.cancel();
			timer=null;
		}
		playerCallback=null;
	}
	/**
	 * Runs on the Timer thread, so every callback is invoked off the main thread.
	 */
	private class UpdateProgressTimerTask extends TimerTask{
		@Override
		public void run(){
			if(player==null || (playerCallback==null && progressCallbacks.size()==0)) return;
			float fraction=0f;
			long pos=0;
			// While loading, position and fraction stay 0. Example: at 30 s of a 120 s track the
			// fraction is 0.25, sent as 250.
			if(!initing){
				try{
					pos=player.getCurrentPosition();
					fraction=((float)player.getCurrentPosition())/player.getDuration();
				}catch(Exception x){}
			}
			if(playerCallback!=null){
				if(playerCallback!=null) playerCallback.setPosition((int)(fraction*1000), pos);
			}
			if(currentFile==null) return;
			for(ProgressCallback c:progressCallbacks){
				c.onPlayProgressChanged(currentFile.oid, currentFile.aid, (int)(fraction*1000));
			}
		}
	}
	/**
	 * progress is in thousandths: 500 on a 200000 ms track seeks to 100000 ms.
	 */
	public void seek(int progress){
		if(player==null) return;
		try{
			player.seekTo((int)(((float)player.getDuration())/1000*progress));
		}catch(Exception x){}
	}
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent){
		nBuffered=percent;
		if(playerCallback!=null) playerCallback.setBuffered(percent*10);
		if(currentFile==null) return;
		for(ProgressCallback c:progressCallbacks){
			c.onBufferProgressChanged(currentFile.oid, currentFile.aid, percent*10);
		}
	}
	public void nextTrack(){
		if(currentPlaylist==null) return;
		// With one item or none, playback just ends and the foreground notification is dropped.
		if(currentPlaylist.size()<=1){
			stopForeground(true);
			return;
		}
		// When following a user's status, the next track is whatever audio that status shows. It
		// is appended, and playlistPosition moves to it once the status arrives.
		if(statusUserID!=0){
			// If the status carries no audio, nothing new plays; request failures are ignored.
			new APIRequest("status.get")
			.param("user_id", statusUserID)
			.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject r){
					try{
						JSONObject audio=r.getJSONObject("response").optJSONObject("audio");
						if(audio!=null){
							AudioFile f=new AudioFile(audio);
							currentPlaylist.add(f);
							playlistPosition=currentPlaylist.size()-1;
							playNewFile(currentPlaylist.get(playlistPosition));
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				@Override
				public void fail(int ecode, String emsg){}
			}).exec();
			return;
		}
		// Wraps to 0 after the last item: at position 4 of 5 the index becomes 5, which is reset
		// to 0.
		playlistPosition++;
		if(playlistPosition>=currentPlaylist.size()) playlistPosition=0;
		if(!random)
			playNewFile(currentPlaylist.get(playlistPosition));
		else 
			playNewFile(randomPlaylist.get(playlistPosition));
	}
	/**
	 * Wraps from 0 to the last index. Lists of one item or none do nothing.
	 */
	public void prevTrack(){
		if(currentPlaylist==null || currentPlaylist.size()<=1) return;
		playlistPosition--;
		if(playlistPosition<0) playlistPosition=currentPlaylist.size()-1;
		if(!random || statusUserID!=0)
			playNewFile(currentPlaylist.get(playlistPosition));
		else 
			playNewFile(randomPlaylist.get(playlistPosition));
	}
	/**
	 * A negative pos selects the last item.
	 */
	public void jumpToTrack(int pos){
		if(currentPlaylist==null) return;
		playlistPosition=pos;
		if(playlistPosition<0) playlistPosition=currentPlaylist.size()-1;
		if(!random || statusUserID!=0)
			playNewFile(currentPlaylist.get(playlistPosition));
		else 
			playNewFile(randomPlaylist.get(playlistPosition));
	}
	@Override
	public void onCompletion(MediaPlayer mp){
		for(AudioAttachView v:attachViews){
			v.setPlaying(false);
		}
		broadcastPlayStateChanged(false);
		if(currentPlaylist!=null){
			if(errorRetries>0) nextTrack();
			if(errorRetries<=0) errorRetries=5;
		}else{
			stopForeground(true);
			if(playerCallback!=null){
				playerCallback.setPlaying(false);
				playerCallback.setPosition(0, 0);
				playerCallback.setBuffered(0);
			}
		}
	}
	/**
	 * Opens AudioPlayerActivity with the AudioPlayerFragment extra only when no player view is
	 * registered.
	 */
	public void showPlayer(boolean animate, boolean fromNotification){
		if(playerCallback==null){
			Intent intent=new Intent(getApplicationContext(), AudioPlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("class", "AudioPlayerFragment");
			intent.putExtra("args", new Bundle());
			intent.putExtra("overlaybar", true);
			startActivity(intent);
		}
	}
	public boolean isViewShown(){
		return playerCallback!=null;
	}
	/**
	 * Returns -1 when nothing is loaded.
	 */
	public int getOid(){
		return currentFile!=null ? currentFile.oid : -1;
	}
	public int getAid(){
		return currentFile!=null ? currentFile.aid : -1;
	}
	/**
	 * A newly added view gets the current play state at once.
	 */
	public void addAttachView(AudioAttachView v){
		attachViews.add(v);
		v.setPlaying(isPlaying());
	}
	public void removeAttachView(AudioAttachView v){
		attachViews.remove(v);
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra){
		Log.e("vk", "MediaPlayer error: "+what+", "+extra);
		boolean ret=true;
		error=true;
		initing=false;
		// The cache copy is deleted and the same file goes back through playNewFile.
		if(what!=-38 && AudioCache.isCached(currentFile.oid, currentFile.aid)){
			AudioCache.deleteCurrent();
			AudioCache.endPlayback(currentFile.oid, currentFile.aid, currentFile.oldOid, currentFile.oldAid);
			playNewFile(currentFile);
		}else if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN && extra==MediaPlayer.MEDIA_ERROR_IO && !currentFile.retried){
			Log.d("vk", "404 not found");
			// This error also comes from the loading thread, which has no looper for a toast.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run(){
					Toast.makeText(getApplicationContext(), R.string.audio_play_error, Toast.LENGTH_SHORT).show();
				}
			});
			try{
				if(playerStopTimer!=null){
					playerStopTimer.cancel();
					playerStopTimer=null;
				}
				// mp can be null when the loader reports the error, so the service's own player is
				// stopped and released.
				try{player.stop();}catch(Exception x){}
				player.release();
				player=null;
			}catch(Exception x){
				Log.w("vk", x);
			}
			broadcastPlayStateChanged(false);
			stopForeground(true);
		}else if(what!=-38){
			Toast.makeText(getApplicationContext(), R.string.audio_play_error, Toast.LENGTH_SHORT).show();
			errorRetries--;
			ret=false;
		}
		return ret;
	}
	/**
	 * Registers the media-button receiver and asks for focus if not held. On API 14+ it also
	 * creates a RemoteControlClient with current metadata; getCoverForWidgets fills in the artwork
	 * later. currentFile must be set.
	 */
	public void registerRemoteControl(){
		AudioManager am=(AudioManager) getSystemService(AUDIO_SERVICE);
		try{
			am.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
			Intent mediaButtonIntent=new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(new ComponentName(this, MediaButtonReceiver.class));
			PendingIntent mediaPendingIntent=PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
			AudioManager.OnAudioFocusChangeListener listener=new AudioManager.OnAudioFocusChangeListener(){
				@Override
				public void onAudioFocusChange(int focusChange){
					// On gain, if focus was not held and startAfterCall is set, it fades back from
					// ducking or resumes a system pause.
					if(focusChange==AudioManager.AUDIOFOCUS_GAIN){
						Log.d("vk", "AUDIOFOCUS_GAIN, paused by system="+pausedBySystem+", paused by call="+pausedByCall);
						if(startAfterCall && player!=null && !haveAudioFocus){
							if(isPlaying()) fadeIn(0.2f);
							else if(pausedBySystem){
								pausedBySystem=false;
								togglePlayPause();
							}
						}
						startAfterCall=true;
						haveAudioFocus=true;
					}
					// Permanent loss pauses playback and marks the pause as a system pause for a
					// later gain.
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
						Log.d("vk", "AUDIOFOCUS_LOSS");
						if(player!=null && haveAudioFocus) try{
							if(player.isPlaying()){
								togglePlayPause();
								pausedBySystem=true;
							}
						}catch(Exception x){}
						haveAudioFocus=false;
					}
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
						Log.d("vk", "AUDIOFOCUS_LOSS_TRANSIENT");
						if(player!=null) try{
							if(player.isPlaying()){
								pausedBySystem=true;
								togglePlayPause();
							}
						}catch(Exception x){}
						haveAudioFocus=false;
					}
					// Ducking fades over 50 steps of 10 ms from 1.0 down to 0.216; the next gain
					// fades back from 0.2.
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
						Log.d("vk", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
						if(player!=null) try{
							if(player.isPlaying()) fadeOut(0.2f);
						}catch(Exception x){}
						haveAudioFocus=false;
					}
				}
			};
			// A denied request leaves haveAudioFocus false, so the next resume in togglePlayPause
			// asks again.
			if(!haveAudioFocus){
				Log.d("vk", "Request audio focus. "+haveAudioFocus);
				if(am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) haveAudioFocus=true;
			}
			if(Build.VERSION.SDK_INT>=14){
				remoteControlClient=new RemoteControlClient(mediaPendingIntent);
				am.registerRemoteControlClient(remoteControlClient);
				remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				remoteControlClient.setTransportControlFlags(
						RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
						RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
						RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
						RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
						RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
				remoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
					.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentFile.duration*1000L)
					.apply();
				// API 18 and above report the live position and accept seeks from the remote
				// control.
				if(Build.VERSION.SDK_INT>=18){
					remoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener(){
						@Override
						public long onGetPlaybackPosition(){
							if(player!=null){
								try{
									return player.getCurrentPosition();
								}catch(Exception x){}
							}
							return 0;
						}
					});
					remoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener(){
						@Override
						public void onPlaybackPositionUpdate(long newPositionMs) {
							if(player!=null){
								try{
									player.seekTo((int)newPositionMs);
									
									final long ppos=player.getCurrentPosition();
									remoteControlClient.setPlaybackState(player.isPlaying() ?
												RemoteControlClient.PLAYSTATE_PLAYING :
												RemoteControlClient.PLAYSTATE_PAUSED, ppos, 1);
								}catch(Exception x){}
							}
						}
					});
				}
			}
			getCoverForWidgets();
			Log.d("vk", "registered...");
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	private void updateRemoteControl(final Bitmap cover){
	}
	public void setVolume(float vol){
		if(player!=null){
			try{
				player.setVolume(vol, vol);
			}catch(Exception x){}
		}
	}
	/**
	 * Drops the media buttons, audio focus and lock-screen client. With haveAudioFocus false, the
	 * next resume requests focus again.
	 */
	public void unregisterRemoteControl(){
		AudioManager am=(AudioManager) getSystemService(AUDIO_SERVICE);
		try{
			am.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
			am.abandonAudioFocus(null);
			haveAudioFocus=false;
			if(Build.VERSION.SDK_INT>=14)
				am.unregisterRemoteControlClient(remoteControlClient);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	/**
	 * Only a file whose oid equals Global.uid, inside a playlist, can be removed. It returns true
	 * only when the file was the last item, after stopping and clearing everything. Otherwise it
	 * removes the file, plays the item now at playlistPosition and returns false.
	 */
	public boolean removeCurrentFile(){
		boolean result=true;
		if(currentFile.oid!=Global.uid){
			result=false;
		}else if(currentPlaylist==null){
			result=false;
		}else{
			AudioFile list[]=new AudioFile[currentPlaylist.size()-1];
			if(list.length==0){
				try{
					stopForeground(true);
					for(AudioAttachView v:attachViews) v.setPlaying(false);
					if(player!=null) player.release();
					player=null;
					currentFile=null;
					currentPlaylist=null;
					updateWidgets();
				}catch(Exception x){}
			}else{
				currentPlaylist.remove(currentFile);
				// The next item slides into playlistPosition; when the last item goes, the index
				// wraps. Example: 3 items at position 2 become 2 items at position 0.
				if(playlistPosition>=currentPlaylist.size()) playlistPosition=0;
				playNewFile(currentPlaylist.get(playlistPosition));
				result=false;
			}
		}
		return result;
	}
	public int getPlaylistPosition(){
		return playlistPosition;
	}
	public int getPlaylistLength(){
		// Reports 1 when there is no playlist, as for a single file started by broadcast.
		return currentPlaylist!=null ? currentPlaylist.size() : 1;
	}
	public AudioFile getPlaylistItem(int index){
		if(currentPlaylist==null || index<0 || index>=currentPlaylist.size()) return null;
		if(!random || statusUserID!=0) return currentPlaylist.get(index);
		return randomPlaylist.get(index);
	}
	/**
	 * Appends the order the user hears to output without clearing it first.
	 */
	public void getPlaylist(List<AudioFile> output){
		if(random)
			output.addAll(randomPlaylist);
		else
			output.addAll(currentPlaylist);
	}
	/**
	 * Swaps within the list being played, which is the shuffled one when random is on, and moves
	 * playlistPosition so it still points at the current track.
	 */
	public void swapPlaylistItems(int first, int second){
		ArrayList<AudioFile> pl=random ? randomPlaylist : currentPlaylist;
		AudioFile tmp=pl.get(first);
		pl.set(first, pl.get(second));
		pl.set(second, tmp);
		if(first==playlistPosition){
			playlistPosition=second;
			if(playerCallback!=null) playerCallback.setNumber(playlistPosition+1, currentPlaylist.size());
		}else if(second==playlistPosition){
			playlistPosition=first;
			if(playerCallback!=null) playerCallback.setNumber(playlistPosition+1, currentPlaylist.size());
		}
	}
	/**
	 * In random mode pos indexes randomPlaylist, and the same object is then removed from
	 * currentPlaylist. Removing an earlier item shifts the index down: removing 1 while at 3
	 * leaves position 2.
	 */
	public void removePlaylistItem(int pos){
		if(!random)
			currentPlaylist.remove(pos);
		else
			currentPlaylist.remove(randomPlaylist.remove(pos));
		if(playlistPosition>pos) playlistPosition--;
		if(playerCallback!=null) playerCallback.setNumber(playlistPosition+1, currentPlaylist.size());
	}
	/**
	 * Returns false with no playlist or when the oid/aid pair is already queued. In random mode
	 * the file is appended to both lists.
	 */
	public boolean enqueue(AudioFile f){
		if(currentPlaylist==null) return false;
		for(AudioFile af:currentPlaylist){
			if(af.oid==f.oid && af.aid==f.aid)
				return false;
		}
		currentPlaylist.add(f);
		if(random) randomPlaylist.add(f);
		if(playerCallback!=null) playerCallback.setNumber(playlistPosition+1, currentPlaylist.size());
		return true;
	}
	public void setVolume(float left, float right){
		if(player!=null){
			try{
				player.setVolume(left, right);
			}catch(Exception x){}
		}
	}
	/**
	 * Releases the player, ends cache playback and unregisters the receiver and call listener. It
	 * stops the proxy, then broadcasts SERVICE_STOPPING after sharedInstance has been cleared.
	 * updateWidgets runs after currentFile is set to null.
	 */
	@Override
	public void onDestroy(){
		if(player!=null){
			if(isPlaying()) player.stop();
			player.release();
			player=null;
		}
		if(currentFile!=null)
			AudioCache.endPlayback(currentFile.oid, currentFile.aid, currentFile.oldOid, currentFile.oldAid);
		currentFile=null;
		unregisterReceiver(receiver);
		updateWidgets();
		if(telManager!=null){
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
		}
		stopForeground(true);
		sharedInstance=null;
		if(cacheProxy!=null){
			cacheProxy.stop();
			cacheProxy=null;
		}
		sendBroadcast(new Intent(ACTION_SERVICE_STOPPING), "com.syvitix.androidgvnu.permission.ACCESS_DATA");
		super.onDestroy();
	}
	/**
	 * Re-keys the current file. Only the first call saves the original ids, since an oldAid of 0
	 * means none are saved. Example: 5_10 set to 7_20 saves 5_10; a later set to 8_30 still keeps
	 * 5_10.
	 */
	public void setCurrentFileIDs(int oid, int aid){
		Log.d("vk", "Set current file ids "+oid+"_"+aid);
		if(currentFile.oldAid==0){
			currentFile.oldAid=currentFile.aid;
			currentFile.oldOid=currentFile.oid;
			Log.d("vk", "Saved old ids "+currentFile.oldOid+"_"+currentFile.oldAid);
		}
		currentFile.oid=oid;
		currentFile.aid=aid;
	}
	public void resetCurrentFileIDs(){
		// Restores the saved ids and zeroes them, so the next setCurrentFileIDs saves afresh.
		if(currentFile.oldAid != 0){
			currentFile.aid=currentFile.oldAid;
			currentFile.oid=currentFile.oldOid;
			currentFile.oldOid=currentFile.oldAid=0;
			Log.d("vk", "Reset file id to "+currentFile.oid+"_"+currentFile.aid);
		}
	}
	
	/**
	 * Refreshes only the widget classes that have placed instances.
	 */
	private void updateWidgets(){
		AppWidgetManager awm=AppWidgetManager.getInstance(this);
		int ids[]=awm.getAppWidgetIds(new ComponentName(this, PlayerWidget.class));
		if(ids!=null && ids.length>0){
			PlayerWidget.update(this, awm);
		}
		ids=awm.getAppWidgetIds(new ComponentName(this, PlayerBigWidget.class));
		if(ids!=null && ids.length>0){
			PlayerBigWidget.update(this, awm);
		}
	}
	public boolean isLoop(){
		return loop;
	}
	/**
	 * Applies to the live player at once; onPrepared applies it to each new player.
	 */
	public void setLoop(boolean loop){
		this.loop=loop;
		if(player!=null){
			try{
				player.setLooping(loop);
			}catch(Exception x){}
		}
		updateWidgets();
	}
	public boolean isRandom(){
		return random;
	}
	/**
	 * Reshuffles, then moves the current file to playlistPosition, so the current index still
	 * points at it in the shuffled list.
	 */
	public void setRandom(boolean random){
		this.random=random;
		if(random && currentPlaylist!=null){
			randomPlaylist.clear();
			randomPlaylist.addAll(currentPlaylist);
			Collections.shuffle(randomPlaylist);
			randomPlaylist.remove(currentFile);
			// With nothing played yet (a fresh service, playlistPosition -1) there is no track to move.
			if(playlistPosition>=0 && playlistPosition<=randomPlaylist.size())
				randomPlaylist.add(playlistPosition, currentFile);
		}
		updateWidgets();
	}
	public void cacheCurrentFile(){
		AudioCache.saveCurrent(true);
	}
	
	/**
	 * The cast to long before multiplying keeps large volumes from overflowing int. Example:
	 * 1,000,000 blocks of 4096 bytes is 4,096,000,000.
	 */
	private long getExternalFreeSpace(){
		StatFs stat=new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		return stat.getAvailableBlocks()*(long)stat.getBlockSize();
	}
	
	/**
	 * Source tag set by the play actions and sent with the analytics play event.
	 */
	private String referer="";
	/**
	 * Sets a file without playing it and drops the playlist.
	 */
	public void setCurrentFile(AudioFile f){
		currentFile=f;
		currentPlaylist=null;
	}
	
	/**
	 * Compares the requested targets with the saved ones: new ids get currentFile and dropped ids
	 * get null. Example: saved 1,2 and requested 2,3 give enable [3] and disable [1]. The list is
	 * saved comma-joined.
	 */
	public void setBroadcast(ArrayList<Integer> targets){
		if(currentFile==null) return;
		ArrayList<Integer> prev=getBroadcastTargets();
		ArrayList<Integer> enable=new ArrayList<Integer>();
		ArrayList<Integer> disable=new ArrayList<Integer>();
		for(int id:targets){
			if(!prev.contains(id)) enable.add(id);
		}
		for(int id:prev){
			if(!targets.contains(id)) disable.add(id);
		}
		Log.i("vk", "Set broadcast: enable="+enable+", disable="+disable);
		getSharedPreferences((String)null, MODE_PRIVATE).edit().putString("audio_broadcast", TextUtils.join(",", targets)).commit();
		if(enable.size()>0) new AudioSetBroadcast(currentFile, enable).exec();
		if(disable.size()>0) new AudioSetBroadcast(null, disable).exec();
	}
	public void updateBroadcast(){
		ArrayList<Integer> t=getBroadcastTargets();
		// Nothing is sent when no targets are saved.
		if(t.size()==0) return;
		new AudioSetBroadcast(currentFile, t).exec();
	}
	public ArrayList<Integer> getBroadcastTargets(){
		ArrayList<Integer> result=new ArrayList<Integer>();
		// Entries that do not parse as integers are skipped.
		String[] ss=getSharedPreferences((String)null, MODE_PRIVATE).getString("audio_broadcast", "").split(",");
		for(String id:ss){
			try{
				result.add(Integer.parseInt(id));
			}catch(Exception x){}
		}
		return result;
	}
	public boolean isBroadcast(){
		return getBroadcastTargets().size()>0;
	}
	
	/**
	 * 100 steps of 20 ms, about 2 s, from 0.01 to 1.0. It stops at the first exception, for
	 * instance once the player is released and null.
	 */
	public void fadeIn(){
		new Thread(new Runnable(){
		
			@Override
			public void run(){
				for(int i=1;i<=100;i++){
					try{
						float vol=(float)i/100.f;
						player.setVolume(vol, vol);
						try{
							Thread.sleep(20);
						}catch(Exception x){}
					}catch(Exception x){
						break;
					}
				}
			}
		}).start();
	}
	
	/**
	 * 50 steps of 10 ms. Example: from 0.2, step 1 gives 0.216 and step 50 gives 1.0.
	 */
	public void fadeIn(final float from){
		new Thread(new Runnable(){
		
			@Override
			public void run(){
				for(int i=1;i<=50;i++){
					try{
						float vol=from+(float)i/50.f*(1.f-from);
						player.setVolume(vol, vol);
						try{
							Thread.sleep(10);
						}catch(Exception x){}
					}catch(Exception x){
						break;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Counts down: step 50 gives 1.0 and step 1 gives to plus (1-to)/50.
	 */
	public void fadeOut(final float to){
		new Thread(new Runnable(){	
			@Override
			public void run(){
				for(int i=50;i>=1;i--){
					try{
						float vol=to+(float)i/50.f*(1.f-to);
						player.setVolume(vol, vol);
						try{
							Thread.sleep(10);
						}catch(Exception x){}
					}catch(Exception x){
						break;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Scheduled 30 min after a pause; stopSelf leads to onDestroy.
	 */
	private class StopServiceRunnable extends TimerTask{
		@Override
		public void run(){
			stopSelf();
			serviceStopTimer=null;
		}
	};
	
	/**
	 * Runs 60 s after a pause. needSeekTo keeps the position for when togglePlayPause rebuilds the
	 * player.
	 */
	private class ReleasePlayerRunnable extends TimerTask{
		@Override
		public void run(){
			if(player!=null){
				try{
					player.stop();
					player.release();
					player=null;
					playerStopTimer=null;
					Log.d("vk", "Player released.");
				}catch(Exception x){}
			}
		}
	};
	/**
	 * Any non-idle state pauses playback once and sets pausedByCall. A return to idle resumes with
	 * a 2 s fade-in unless startAfterCall was cleared.
	 */
	private class CallStateReceiver extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE){
				if(isPlaying() && player!=null){
					pausedByCall=true;
					if(player!=null && isPlaying()){
						togglePlayPause();
					}
				}
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				if(startAfterCall && !isPlaying()){
					togglePlayPause();
					fadeIn();
				}
			}
		}
	}
	/**
	 * Builds the notification and calls startForeground. When called on the main thread it runs on
	 * a new thread; otherwise it runs inline.
	 */
	private void updateNotification(){
		Runnable r=new Runnable(){			public void run(){
			// On API 14+ it uses custom layouts: a compact one with play/pause and next, and on
			// Jelly Bean and later an expanded one that adds prev.
			if(useCustomNotification){
				// build remoteviews raw
				Intent playpause=new Intent(AudioPlayerService.this, AudioPlayerService.class);
				// Distinct actions keep the three PendingIntents from replacing each other, since
				// all use request code 0 with FLAG_CANCEL_CURRENT.
				playpause.setAction("PlayPauseN");
				playpause.putExtra("action", ACTION_PLAY_PAUSE);
				playpause.putExtra("from_notify", true);
				PendingIntent pendingPlaypause=PendingIntent.getService(AudioPlayerService.this, 0, playpause, PendingIntent.FLAG_CANCEL_CURRENT);
				Intent next=new Intent(AudioPlayerService.this, AudioPlayerService.class);
				next.setAction("NextN");
				next.putExtra("action", ACTION_NEXT_TRACK);
				PendingIntent pendingNext=PendingIntent.getService(AudioPlayerService.this, 0, next, PendingIntent.FLAG_CANCEL_CURRENT);
				Intent prev=new Intent(AudioPlayerService.this, AudioPlayerService.class);
				prev.setAction("PrevN");
				prev.putExtra("action", ACTION_PREV_TRACK);
				PendingIntent pendingPrev=PendingIntent.getService(AudioPlayerService.this, 0, prev, PendingIntent.FLAG_CANCEL_CURRENT);
				RemoteViews views=new RemoteViews(getPackageName(), R.layout.audio_notification);
				views.setTextViewText(R.id.title, currentFile.title);
				views.setTextViewText(R.id.content, currentFile.artist);
				views.setImageViewResource(R.id.cover, R.drawable.aplayer_cover_placeholder);
				views.setImageViewResource(R.id.playpause, isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				views.setOnClickPendingIntent(R.id.playpause, pendingPlaypause);
				views.setOnClickPendingIntent(R.id.next, pendingNext);
				// Looks up the platform notification background. A result of 0 means it was not
				// found, and the layout keeps its own background.
				int bgRes=Resources.getSystem().getIdentifier("notification_bg", "drawable", "android");
				Resources.getSystem().getIdentifier("notification_template_icon_bg", "drawable", "android");
				if(bgRes!=0) views.setInt(R.id.notification_root, "setBackgroundResource", bgRes);
				notification.contentView=views;
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					views=new RemoteViews(getPackageName(), R.layout.audio_notification_expanded);
					views.setTextViewText(R.id.title, currentFile.title);
					views.setTextViewText(R.id.content, currentFile.artist);
					views.setImageViewResource(R.id.cover, R.drawable.aplayer_cover_placeholder);
					views.setImageViewResource(R.id.playpause, isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
					views.setOnClickPendingIntent(R.id.playpause, pendingPlaypause);
					views.setOnClickPendingIntent(R.id.next, pendingNext);
					views.setOnClickPendingIntent(R.id.prev, pendingPrev);
					if(bgRes!=0) views.setInt(R.id.notification_root, "setBackgroundResource", bgRes);					
					notification.bigContentView=views;
				}
				
				// The cover loads asynchronously. If it still matches the current track, it is
				// scaled to Global.scale(130) per side and the notification is posted again.
				AlbumArtRetriever.getCoverImage(currentFile.aid, currentFile.oid, 0, new AlbumArtRetriever.ImageLoadCallback(){
					@Override
					public void onImageLoaded(Bitmap loaded, int oid, int aid){
						if(oid!=currentFile.oid || aid!=currentFile.aid) return;
						if(notification!=null && useCustomNotification){
							Bitmap bmp=loaded;
							try{
								bmp=Bitmap.createScaledBitmap(bmp, Global.scale(130), Global.scale(130), true);
								notification.contentView.setImageViewBitmap(R.id.cover, bmp);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
									notification.bigContentView.setImageViewBitmap(R.id.cover, bmp);
								}
							}catch(Exception x){}
							startForeground(ID_NOTIFICATION, notification);
						}
					}
					@Override
					public void notAvailable(int oid, int aid){}
				});
			}
			// Posted first with the placeholder; startForeground with the same ID later updates
			// it.
			startForeground(ID_NOTIFICATION, notification);
		}};
		if(Thread.currentThread()==Looper.getMainLooper().getThread()){
			Thread t=new Thread(r);
			t.start();
		}else{
			r.run();
		}
	}
	/**
	 * Custom notification layouts are used only on API 14 and above.
	 */
	private boolean useCustomNotification=Build.VERSION.SDK_INT<14 ? false : true;
	/**
	 * Set by onError and cleared by doStartPlayer; while set, isPlaying returns false.
	 */
	private boolean error=false;
	
	/**
	 * Refreshes the widgets when art for the current track loads, and sets the lock-screen artwork
	 * or clears it when no art is available. editMetadata(false) keeps the existing metadata.
	 */
	private void getCoverForWidgets(){
		Log.d("vk", "Before get cover image");
		AlbumArtRetriever.getCoverImage(currentFile.aid, currentFile.oid, 0, new AlbumArtRetriever.ImageLoadCallback(){
			@Override
			public void onImageLoaded(final Bitmap bmp, final int oid, final int aid){
				Log.d("vk", "Image loaded");
				if(oid!=currentFile.oid || aid!=currentFile.aid) return;
				updateWidgets();
				if(remoteControlClient!=null){
					Log.d("vk", "Before apply");
					remoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp).apply();
					Log.d("vk", "Apply");
				}
			}
			@Override
			public void notAvailable(final int oid, final int aid){
				Log.w("vk", "Image failed!");
				if(remoteControlClient!=null && oid==currentFile.oid && aid==currentFile.aid){
					remoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null).apply();
				}
			}
		});
	}
}
