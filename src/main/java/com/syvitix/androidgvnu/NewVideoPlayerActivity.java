/*
 * Runs a landscape, full-screen video player that takes a VideoFile from the launching intent and,
 * when it has no playable address, first fetches its details by owner and video id. Depending on
 * which addresses are present it picks a quality and plays the stream through PlayerWrapper, opens
 * YouTube, loads an embed page in a WebView, or hands the address to another app. PlayerWrapper
 * reports back through the PlayerStateListener callbacks (ready, position, buffering, completion,
 * errors), which update the seek bar, time labels, loading spinner and end menu. Overlay bars are
 * shown and hidden with slide animations and auto-hidden by a Timer. The video view is rescaled
 * for fit or fill whenever the visible area changes. Phone calls, pausing and replay are
 * coordinated through shared flags such as ready, playing, completed and needRestartPlayer.
 */
package com.syvitix.androidgvnu;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.api.VideoAdd;
import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.api.VideoGetById;
import com.syvitix.androidgvnu.api.WallDelete;
import com.syvitix.androidgvnu.data.Analytics;
import com.syvitix.androidgvnu.media.PlayerWrapper;
import com.syvitix.androidgvnu.ui.CircularProgressBar;
import com.syvitix.androidgvnu.ui.Fonts;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns one PlayerWrapper at a time and acts as both its state listener and the seek
 * bar's listener.
 */
public class NewVideoPlayerActivity extends SherlockActivity implements PlayerWrapper.PlayerStateListener, SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Null until initPlayer runs, so code that touches it checks for null or for ready first.
	 */
	private PlayerWrapper player;
	/**
	 * Only one of surface and texView is created per player; resize() and replay() branch on which
	 * one is non-null.
	 */
	private SurfaceView surface;
	private TextureView texView;
	private ProgressBar progress;
	private SeekBar seekBar;
	/**
	 * Placeholder image decoded from the "thumb" extra, shown under the video until the first
	 * frame is ready and shown again on completion.
	 */
	private ImageView thumb;
	
	/**
	 * Pending auto-hide timer; every hideUI, hideUI(delay) and cancelHideUI call cancels the
	 * current one first, so at most one hide is pending.
	 */
	private Timer timer;
	
	/**
	 * Video size in pixels as reported by onPlayerReady; resize() divides by these, so it is only
	 * meaningful after that callback.
	 */
	private int width, height;
	
	private Animation animBottomShow, animBottomHide, animTopHide, animTopShow;
	
	/**
	 * True while the bottom bar and action bar are shown; showUI and hideUI act only when it would
	 * change.
	 */
	private boolean uiVisible=true;
	/**
	 * Whether the player is meant to be playing; it stays true during a call pause so playback can
	 * resume when the call ends.
	 */
	private boolean playing;
	/**
	 * False fits the whole video inside the screen; true fills the screen and crops the overflow.
	 */
	private boolean fillScreen=false;
	/**
	 * Set once the player reports ready; every control ignores input before that.
	 */
	private boolean ready=false;
	/**
	 * True while the user drags the seek bar, so position updates do not move the thumb under the
	 * finger.
	 */
	private boolean seeking;
	/**
	 * Set just before the code changes system UI flags itself, so the visibility listener skips
	 * re-showing the bars for that one change.
	 */
	private boolean ignoreNextVisibilityChange=false;
	
	private VideoFile file;
	/**
	 * Replay overlay inflated once in onCreate and attached to the root only after playback
	 * completes.
	 */
	private View endMenu;
	/**
	 * Optional status bar backdrop; it is only hidden alongside the action bar, and nothing here
	 * assigns it.
	 */
	private View statusBG;
	
	/**
	 * Marks a pause caused by a phone call, so only that pause is undone when the call ends.
	 */
	private boolean pausedByCall=false;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	
	private int numLikes, numComments;
	private boolean isLiked=false;
	private boolean canLike=true;
	/**
	 * Set by onPause after completion; replay() then rebuilds a surface-based hardware player
	 * before playing again.
	 */
	private boolean needRestartPlayer=false;
	/**
	 * True after the video ends without repeat; the play button then acts as replay.
	 */
	private boolean completed=false;
	
	private PowerManager.WakeLock wakelock;
	
	private View actionBarView;
	
	/**
	 * Last flags from the system UI visibility listener.
	 */
	private int uiVisibility=1;
	
	/**
	 * The first resize sets the TextureView size and scale directly; later ones animate the scale.
	 */
	private boolean firstResize=true;
	
	/**
	 * Index of the chosen quality in the 240/360/480/720 list; sent with analytics events.
	 */
	private int curQuality=0;
	/**
	 * Number of position callbacks received, used to send the "middle" analytics event once.
	 */
	private int playedTime=0;
	private boolean incViewSent=false;
	/**
	 * Id returned by VideoAdd when the video is added to the user's list; 0 means it is not added,
	 * which also picks the menu icon.
	 */
	private int addedID=0;
	/**
	 * Guards against starting a second add or delete request while one is running.
	 */
	private boolean adding=false;
	private int statusBarHeight=0;
	private String referer="";
	/**
	 * Start time used only to log how long the player took to become ready.
	 */
	long initStartTime=System.currentTimeMillis();
	
	/**
	 * Window flags and the overlay feature are set before setContentView, which the framework
	 * requires for requestWindowFeature. The thumb extra is read with getByteArrayExtra and its
	 * length is used directly, so it must hold image bytes when present.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		
		// Sensor landscape lets the device flip between both landscape sides where the API allows
		// it.
		setRequestedOrientation(Build.VERSION.SDK_INT>=9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Hardware volume keys adjust media volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xAA000000));
		setContentView(R.layout.video_player);
		
		findViewById(R.id.video_root).setBackgroundColor(0xff000000);
		
		// Looks up the platform action bar container first; if it is not found (id 0), the
		// ActionBarSherlock container is used instead.
		int abId=Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		if(abId==0)
			abId=R.id.abs__action_bar_container;
		actionBarView=findViewById(abId);
		
		// The thumbnail is inserted at index 0 so the controls stay above it, and it covers the
		// black root until the video is ready.
		if(getIntent().hasExtra("thumb")){
			thumb=new ImageView(this);
			Rect r=new Rect();
			getWindow().getDecorView().getGlobalVisibleRect(r);
			thumb.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setBackgroundColor(0xff000000);
			byte[] d=getIntent().getByteArrayExtra("thumb");
			thumb.setImageBitmap(BitmapFactory.decodeByteArray(d, 0, d.length));
			((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 0);
			
			if(Build.VERSION.SDK_INT>=5)
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		if(getIntent().hasExtra("referer"))
			referer=getIntent().getStringExtra("referer");
		
		progress=(ProgressBar)findViewById(R.id.video_progress);
		seekBar=(SeekBar)findViewById(R.id.video_seekbar);
		// file is required: its oid, vid, title and duration are read right below without null
		// checks.
		file=(VideoFile)getIntent().getParcelableExtra("file");
		
		// The beam link uses the form "video<oid>_<vid>", for example video12_345.
		ActivityUtils.setBeamLink(this, "video"+file.oid+"_"+file.vid);
		
		// All four slide animations are forced to 300 ms, which matches the 300 ms delays used in
		// hideUI.
		animBottomHide=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		animBottomHide.setDuration(300);
		animTopHide=AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
		animTopHide.setDuration(300);
		animBottomShow=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		animBottomShow.setDuration(300);
		animTopShow=AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
		animTopShow.setDuration(300);
		
		seekBar.setOnSeekBarChangeListener(this);
		
		// Play/pause button. After completion it replays; otherwise it toggles the player, swaps
		// the icon, removes the end menu and restarts the 5-second auto-hide.
		findViewById(R.id.video_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(player!=null && ready){
					if(completed){
						replay();
					}else{
						hideUI(5000);
						if(endMenu!=null && endMenu.getParent()!=null)
							((ViewGroup)endMenu.getParent()).removeView(endMenu);
						if(playing){
							player.pause();
							((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
						}else{
							player.play();
							((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
						}
						playing=!playing;
					}
				}
			}
		});
		
		// Tapping the video area toggles the overlay bars once the player is ready.
		findViewById(R.id.video_click).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(ready){
					if(uiVisible)
						hideUI();
					else
						showUI();
				}
			}
		});
		
		// Switches between fit and fill, swaps the icon and rescales the video view.
		findViewById(R.id.video_resize).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(ready){
					hideUI(5000);
					fillScreen=!fillScreen;
					((ImageView)findViewById(R.id.video_resize)).setImageResource(fillScreen ? R.drawable.ic_video_shrink : R.drawable.ic_video_expand);
					resize();
				}
			}
		});
		
		setTitle(file.title);
		// Durations under an hour show as m:ss, for example 125 gives 2:05; longer ones show as
		// h:mm:ss, for example 3725 gives 1:02:05.
		if(file.duration<3600)
			((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
		else
			((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d:%02d", file.duration/3600, file.duration/60%60, file.duration%60));
		// The seek bar works in whole seconds, so progress values map directly to seek positions.
		seekBar.setMax(file.duration);
		
		// Keeps the screen bright for the activity's lifetime; it is released in onDestroy.
		wakelock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VkVideoPlayer");
		wakelock.acquire();
		
		// Asks the app's audio player service to pause; onDestroy sends the matching resume
		// request.
		Intent intent=new Intent("com.syvitix.androidgvnu.PLAYER_CONTROL");
		intent.putExtra("action", AudioPlayerService.ACTION_PAUSE_IF_PLAYING);
		sendBroadcast(intent);
		
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			final View root=findViewById(R.id.video_root);
			// Posted to the root so the listener is attached after the view is laid out.
			root.post(new Runnable(){
				public void run(){
					root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
						@Override
						public void onSystemUiVisibilityChange(int visibility){
							uiVisibility=visibility;
							Log.i("vk", "onSystemUiVisibilityChange "+visibility);
							// On API 14 and above, the area available to the video changes with
							// the navigation bar, so the video is rescaled on every change.
							if(Integer.parseInt(Build.VERSION.SDK)>=14)
								NewVideoPlayerActivity.this.resize();
							if(ignoreNextVisibilityChange){
								ignoreNextVisibilityChange=false;
								return;
							}
							// When the system bars come back on their own, for example after the
							// user touches a hidden navigation bar, the overlay controls are shown
							// with them.
							if(visibility==View.SYSTEM_UI_FLAG_VISIBLE){
								showUI();
							}
						}					
					});
				}
			});
		}
		
		// Pauses and resumes playback around phone calls; the listener is removed in onDestroy.
		TelephonyManager telManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		
		endMenu=View.inflate(this, R.layout.video_end_menu, null);
		endMenu.findViewById(R.id.vbtn_replay).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				replay();
			}
		});
		
		((TextView)findViewById(R.id.video_time1)).setTypeface(Fonts.getRobotoLightItalic());
		((TextView)findViewById(R.id.video_time2)).setTypeface(Fonts.getRobotoLightItalic());
		
		// A direct 240p or external address means playback can start at once; otherwise the
		// details are fetched first.
		if((file.url240!=null && file.url240.length()!=0) || (file.urlExternal!=null && file.urlExternal.length()!=0)){
			startFile();
		}else{
			// Bars are hidden while loading, and uiVisible is cleared so the later showUI actually
			// shows them.
			findViewById(R.id.video_bottombar).setVisibility(View.GONE);
			if(actionBarView!=null){
				actionBarView.setVisibility(View.GONE);
			}else{
				getSupportActionBar().hide();
			}
			uiVisible=false;
			new VideoGetById(file.oid, file.vid, file.accessKey).setCallback(new VideoGetById.Callback(){
				@Override
				public void success(VideoFile video){
					Log.i("vk", "Video file = "+video);
					// A null result means the video was not found, so the user is told and the
					// screen closes.
					if(video==null){
						Toast.makeText(NewVideoPlayerActivity.this, R.string.post_not_found, Toast.LENGTH_SHORT).show();
						finish();
					}else{
						file=video;
						setTitle(file.title);
						// Only touches the player layout while it is still the content view.
						if(findViewById(R.id.video_root)!=null){
							if(file.duration<3600)
								((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
							else
								((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d:%02d", file.duration/3600, file.duration/60%60, file.duration%60));
							seekBar.setMax(file.duration);
							showUI();
							cancelHideUI();
						}
						// Uses the freshly fetched file, so the quality and address choice
						// reflects the server's data.
						startFile();
					}
				}
				@Override
				public void fail(int ecode, String emsg){
					onError(-1);
				}
			}).exec(this);
		}
		
		// The home arrow is routed to onBackPressed in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Restarts playback after completion or from the end menu. The thumbnail and end menu are
	 * removed, and the position is rewound only if the seek bar sits at its maximum.
	 */
	private void replay(){
		completed=false;
		if(thumb!=null && thumb.getParent()!=null)
			((ViewGroup)thumb.getParent()).removeView(thumb);
		if(player!=null && ready){
			hideUI(5000);
			if(seekBar.getProgress()==seekBar.getMax()){
				seekBar.setProgress(0);
				player.seek(0);
			}
			if(endMenu!=null && endMenu.getParent()!=null)
				((ViewGroup)endMenu.getParent()).removeView(endMenu);
			// After the activity was paused post-completion, a hardware player is rebuilt. The old
			// surface is swapped for a new one at index 1, and a new PlayerWrapper reopens the
			// same data source.
			if(needRestartPlayer && player.isHardwareAccelerated()){
				if(surface!=null){
					((ViewGroup)surface.getParent()).removeView(surface);
					surface=new SurfaceView(NewVideoPlayerActivity.this);
					surface.setBackgroundColor(0xff000000);
					surface.setZOrderMediaOverlay(true);
					((ViewGroup)findViewById(R.id.video_root)).addView(surface, 1);
					player.stopAndRelease();
					String ds=player.getDataSource();
					player=new PlayerWrapper(NewVideoPlayerActivity.this, surface.getHolder());
					player.setListener(NewVideoPlayerActivity.this);
					player.init(ds);
				}
			}else{
				// A fresh "start" event is sent only when the existing player is reused; a rebuilt
				// player does not send one here.
				Analytics.track("video_play").addParam("video", file.oid+"_"+file.vid)
					.addParam("quality", curQuality).addParam("position", "start").addParam("source", referer).sendNow();
			}
			needRestartPlayer=false;
			player.play();
			((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
			playing=true;
			// Allows the "middle" analytics event to fire again for this pass.
			incViewSent=false;
		}
	}
	
	/**
	 * Add and report actions are hidden for the user's own videos; the add icon reflects whether
	 * addedID is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.video_player, menu);
		menu.findItem(R.id.add).setVisible(file.oid!=Global.uid);
		menu.findItem(R.id.add).setIcon(addedID!=0 ? R.drawable.ic_ab_done : R.drawable.ic_ab_add);
		menu.findItem(R.id.report).setVisible(file.oid!=Global.uid);
		return true;
	}
	
	/**
	 * Add is ignored while a request is in flight. Every item still falls through to the
	 * superclass handler except home.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}
		if(item.getItemId()==R.id.add && !adding)
			addVideo();
		if(item.getItemId()==R.id.report){
			Intent intent=new Intent(this, ReportContentActivity.class);
			intent.putExtra("itemID", file.vid);
			intent.putExtra("ownerID", file.oid);
			intent.putExtra("type", "video");
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Toggles the video in the user's list: VideoAdd stores the returned id, and WallDelete with
	 * addedID clears it. The adding flag is reset in every callback, and the bars auto-hide a
	 * second later.
	 */
	private void addVideo(){
		adding=true;
		cancelHideUI();
		if(addedID==0){
			new VideoAdd(file.oid, file.vid).setCallback(new VideoAdd.Callback(){
				public void success(int vid){
					addedID=vid;
					invalidateOptionsMenu();
					hideUI(1000);
					adding=false;
				}
				public void fail(int ecode, String emsg){
					// Error code -1 shows one message and any other code shows the generic error.
					Toast.makeText(NewVideoPlayerActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					hideUI(1000);
					adding=false;
				}
			}).exec(this);
		}else{
			new WallDelete(Global.uid, addedID, 2).setCallback(new WallDelete.Callback(){
				public void success(){
					addedID=0;
					invalidateOptionsMenu();
					hideUI(1000);
					adding=false;
				}
				public void fail(int ecode, String emsg){
					Toast.makeText(NewVideoPlayerActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					hideUI(1000);
					adding=false;
				}
			}).exec(this);
		}
	}
	
	/**
	 * Chooses how to play: direct files through PlayerWrapper, YouTube addresses in the YouTube
	 * app, embed pages in a WebView, and any other external address through ACTION_VIEW. With no
	 * address at all the screen just closes.
	 */
	private void startFile(){
		if(file.url240!=null || file.url360!=null || file.url480!=null){
			// Direct playback is refused below API 5 with the OS error message.
			if(Integer.parseInt(Build.VERSION.SDK)<5){
				onError(0);
			}else{
				// Offered qualities are a prefix of this list, so n picks the first n labels. For
				// example, with 360 and 480 present, 720 present and a maximum of 480, n is 3 and
				// the choices are 240, 360 and 480.
				String q[]={"240","360","480","720 (HD)"};
				int n=1;
				int mq=getMaxQuality();
				if(file.url360!=null) n++;
				if(file.url480!=null && mq>=480) n++;
				if(file.url720!=null && mq>=720) n++;
				// The dialog is shown only when there is more than one option on API 8 and above;
				// otherwise 240p starts directly.
				if(n>1 && Integer.parseInt(Build.VERSION.SDK)>=8){
					String[] items=new String[n];
					System.arraycopy(q, 0, items, 0, n);
					new VKAlertDialog.Builder(this)
						.setItems(items, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								// The dialog index maps straight to the matching address field and
								// is stored as curQuality.
								String url=file.url240;
								switch(which){
								case 0:
									url=file.url240;
									break;
								case 1:
									url=file.url360;
									break;
								case 2:
									url=file.url480;
									break;
								case 3:
									url=file.url720;
									break;
								}
								curQuality=which;
								initPlayer(url);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							// Dismissing the quality dialog without a choice closes the player.
							public void onCancel(DialogInterface dialog){
								finish();
							}
						})
						.setTitle(R.string.video_select_quality)
						.show();
				}else{
					initPlayer(file.url240);
				}
			}
		}else if(file.urlExternal!=null && file.urlExternal.startsWith("http://www.youtube.com/")){
			// Only addresses starting with the exact YouTube prefix take this path.
			openYoutubeApp(file.urlExternal);
		}else if(file.urlExternal==null){
			// With no direct and no external address there is nothing to play.
			finish();
		}else{
			Log.i("vk", "ext="+file.urlExternal+"; embed="+file.urlEmbed);
			// An embed address is preferred; otherwise the external page is opened in another app,
			// whose return closes this screen through onActivityResult.
			if(file.urlEmbed!=null){
				playExternal(file.urlEmbed);
			}else{
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(file.urlExternal));
				startActivityForResult(intent, 100500);
			}
		}
	}
	
	/**
	 * Estimates the highest quality worth offering as the larger of a camera-based and a
	 * screen-based guess. Below API 9 it is 360; with no cameras it is 720. Example: a 1280x720
	 * screen gives 720 from the screen, and even a 640x480 camera profile leaves the result at
	 * 720.
	 */
	private int getMaxQuality(){
		if(Build.VERSION.SDK_INT<9)
			return 360;
		if(Camera.getNumberOfCameras()==0)
			return 720;
		
		Camera.CameraInfo info=new Camera.CameraInfo();
		boolean hasBack=false;
		// Only a back-facing camera is used for the recording-based estimate.
		for(int i=0;i<Camera.getNumberOfCameras();i++){
			Camera.getCameraInfo(i, info);
			if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
				hasBack=true;
				break;
			}
		}
		
		int fromCamera=0;
		if(hasBack){
			// If the camcorder profile cannot be read, fromCamera stays 0 and the screen estimate
			// decides.
			try{
				CamcorderProfile profile=CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				if(Math.max(profile.videoFrameHeight, profile.videoFrameWidth)>=720)
					fromCamera=720;
				else if(Math.max(profile.videoFrameHeight, profile.videoFrameWidth)>=480)
					fromCamera=480;
				else
					fromCamera=360;
			}catch(Exception x){}
		}
		int fromScreen=360;
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// The longer screen side decides: 800 or more gives 720, more than 480 gives 480, and
		// anything else stays 360.
		int screenSize=Math.max(dm.widthPixels, dm.heightPixels);
		if(screenSize>=800)
			fromScreen=720;
		else if(screenSize>480)
			fromScreen=480;
		
		return Math.max(fromCamera, fromScreen);
	}
	
	/**
	 * Uses a TextureView on API 16 and above unless the address contains ".flv" or the
	 * forceVideoSurface preference is set; otherwise it uses a SurfaceView. The view is added at
	 * index 0 so the controls stay above it.
	 */
	public void initPlayer(String url){
		if(Build.VERSION.SDK_INT>=16 && !url.contains(".flv") && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceVideoSurface", false)){
			texView=new TextureView(this);
			texView.setScaleX(1.000001f);
			((ViewGroup)findViewById(R.id.video_root)).addView(texView, 0);
			player=new PlayerWrapper(this, texView);
			player.init(url);
			player.setListener(this);
		}else{
			initStartTime=System.currentTimeMillis();
			surface=new SurfaceView(this);
			surface.setZOrderMediaOverlay(true);
			((ViewGroup)findViewById(R.id.video_root)).addView(surface, 0);
			// On API 11 and above, a second surface painted black is added beneath the video
			// surface for non-FLV streams.
			if(Build.VERSION.SDK_INT>=11 && !url.contains(".flv")){
				// Black background surface behind the video surface
				SurfaceView bg=new SurfaceView(this);
				// Each time the background surface is created or resized it is filled black over
				// its full area.
				bg.getHolder().addCallback(new SurfaceHolder.Callback(){
					public void surfaceDestroyed(SurfaceHolder holder){
					}
					public void surfaceCreated(SurfaceHolder holder){
						Canvas c=holder.lockCanvas();
						Paint paint=new Paint();
						paint.setColor(0xff000000);
						c.drawRect(new Rect(0,0,getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels), paint);
						holder.unlockCanvasAndPost(c);
					}
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
						Canvas c=holder.lockCanvas();
						Paint paint=new Paint();
						paint.setColor(0xff000000);
						c.drawRect(new Rect(0,0,width,height), paint);
						holder.unlockCanvasAndPost(c);
					}
				});
				((ViewGroup)findViewById(R.id.video_root)).addView(bg, 0);
			}
			player=new PlayerWrapper(this, surface.getHolder());
			player.init(url);
			player.setListener(this);
		}
	}
	
	/**
	 * Stores the video size before posting the UI work, so resize() inside the runnable sees it.
	 * ready is set right away, not when the runnable runs.
	 */
	@Override
	public void onPlayerReady(int w, int h){
		width=w;
		height=h;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// The thumbnail is dropped now that real frames will be drawn.
				if(thumb!=null && thumb.getParent()!=null)
					((ViewGroup)thumb.getParent()).removeView(thumb);
				Log.i("vk", "VIDEO SIZE = "+width+"x"+height);
				resize();
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
				player.play();
				Log.i("vk", "t = "+(System.currentTimeMillis()-initStartTime));
				Analytics.track("video_play").addParam("video", file.oid+"_"+file.vid)
					.addParam("quality", curQuality).addParam("position", "start").addParam("source", referer).sendNow();
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
				// Shows the controls and schedules them to hide after 3 seconds.
				showUI();
				hideUI(3000);
				playing=true;
			}
		});
		ready=true;
	}
	
	/**
	 * Scales the video for fit or fill. A TextureView is sized to the full real screen and then
	 * scaled on one axis; a SurfaceView gets centered layout params of the target size.
	 */
	public void resize(){
		if(texView!=null){
			int visibleW=getResources().getDisplayMetrics().widthPixels;
			int visibleH=getResources().getDisplayMetrics().heightPixels;
			int realScrW, realScrH;
			// Real screen size comes from getRealSize on API 17 and above, from the raw size
			// getters through reflection before that, and from the visible metrics if reflection
			// fails.
			if(Build.VERSION.SDK_INT>=17){
				Point size=new Point();
				WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
				wm.getDefaultDisplay().getRealSize(size);
				realScrW=size.x;
				realScrH=size.y;
			}else{
				try{
					WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
					java.lang.reflect.Method mGetRawW = Display.class.getMethod("getRawWidth");
				    java.lang.reflect.Method mGetRawH = Display.class.getMethod("getRawHeight");
					realScrW=(Integer)mGetRawW.invoke(wm.getDefaultDisplay());
					realScrH=(Integer)mGetRawH.invoke(wm.getDefaultDisplay());
				}catch(Exception x){
					realScrW=visibleW;
					realScrH=visibleH;
				}
			}
			if(firstResize)
				texView.setLayoutParams(new FrameLayout.LayoutParams(realScrW, realScrH));
			// Example for fit: a 1920x1080 screen gives sratio about 1.78 and a 640x480 video
			// gives vratio about 1.33. Since vratio is smaller, k = 1080/480 = 2.25, so w = 1440
			// and scaleX = 1440/1920 = 0.75, which leaves bars at the sides.
			float sratio=(float)visibleW/visibleH;
			float vratio=(float)width/height;
			float scaleX=1f, scaleY=1f;
			float transX=0f, transY=0f;
			// For fill the test flips, so the axis that overflows is the one stretched and the
			// video is cropped instead of letterboxed.
			if(fillScreen ? vratio>sratio : vratio<sratio){
				float k=(float)realScrH/height;
				float w=width*k;
				scaleX=w/realScrW;
			}else{
				float k=(float)realScrW/width;
				float h=height*k;
				scaleY=h/realScrH;
			}
			Log.i("vk", "Video scale: "+scaleX+", "+scaleY);
			// transX and transY are always 0 here, so the translation branches below only animate
			// an existing offset back to 0.
			if(firstResize){
				texView.setTranslationX(transX);
				texView.setTranslationY(transY);
				texView.setScaleX(scaleX);
				texView.setScaleY(scaleY);
				firstResize=false;
			}else{
				// Later resizes animate scale over 300 ms with deceleration.
				ObjectAnimator animX=ObjectAnimator.ofFloat(texView, "scaleX", scaleX);
				ObjectAnimator animY=ObjectAnimator.ofFloat(texView, "scaleY", scaleY);
				AnimatorSet set=new AnimatorSet();
				AnimatorSet.Builder bldr=set.play(animX).with(animY);
				if(transX!=0)
					bldr.with(ObjectAnimator.ofFloat(texView, "translationX", transX));
				if(texView.getTranslationX()!=0 && transX==0)
					bldr.with(ObjectAnimator.ofFloat(texView, "translationX", 0));
				if(transY!=0)
					bldr.with(ObjectAnimator.ofFloat(texView, "translationY", transY));
				if(texView.getTranslationY()!=0 && transY==0)
					bldr.with(ObjectAnimator.ofFloat(texView, "translationY", 0));
				set.setDuration(300);
				set.setInterpolator(new DecelerateInterpolator());
				set.start();
			}
		}
		// For a SurfaceView the root's current size is used. Example: a 1920x1080 root with a
		// 640x480 video in fit mode fails the condition, so k = 1080/480 = 2.25 and the layout
		// becomes 1440x1080, centered.
		if(surface!=null){
			int scrW=findViewById(R.id.video_root).getWidth();
			int scrH=findViewById(R.id.video_root).getHeight();
			float sratio=(float)scrW/scrH;
			float vratio=(float)width/height;
			if(!(fillScreen ? vratio>sratio : vratio<sratio)){
				float k=(float)scrW/width;
				int h=(int)(height*k);
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(scrW, h);
				lp.gravity=Gravity.CENTER;
				surface.setLayoutParams(lp);
			}else{
				float k=(float)scrH/height;
				int w=(int)(width*k);
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w, scrH);
				lp.gravity=Gravity.CENTER;
				surface.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Position in seconds from the player. Analytics counts callbacks, while the labels and seek
	 * bar use sec itself.
	 */
	@Override
	public void onUpdatePlaybackPosition(final int sec){
		playedTime++;
		// The "middle" event is sent once per pass, after as many callbacks as half the duration,
		// for example 150 for a 300-second video.
		if(playedTime>=file.duration/2 && !incViewSent){
			incViewSent=true;
			Analytics.track("video_play").addParam("video", file.oid+"_"+file.vid)
				.addParam("quality", curQuality).addParam("position", "middle").addParam("source", referer).sendNow();
		}
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// While the user drags, the seek bar is left alone, but the time label still
				// follows playback.
				if(!seeking)
					seekBar.setProgress(sec);
				if(file.duration<3600)
					((TextView)findViewById(R.id.video_time1)).setText(String.format("%d:%02d", sec/60, sec%60));
				else
					((TextView)findViewById(R.id.video_time1)).setText(String.format("%d:%02d:%02d", sec/3600, sec/60%60, sec%60));
			}
		});
	}
	
	/**
	 * Opens the address with the YouTube app when it can handle it, otherwise with the default
	 * handler; its return closes this screen.
	 */
	private void openYoutubeApp(String url){
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		List<ResolveInfo> info=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo ri:info){
			if(ri.activityInfo.packageName.equals("com.google.android.youtube")){
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				break;
			}
		}
		startActivityForResult(intent, 100500);
		if(Build.VERSION.SDK_INT>=5)
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Replaces the whole player layout with a black frame holding a WebView and a circular
	 * progress indicator, then loads the embed page with JavaScript and plugins enabled.
	 */
	private void playExternal(String url){
		final FrameLayout webWrap=new FrameLayout(this);
		final WebView wv=new WebView(this);
		final CircularProgressBar progress=new CircularProgressBar(this);
		// A one-element array lets the anonymous clients below change this flag.
		final boolean[] canShowProgress={true};
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Each new navigation loads inside the WebView and allows the progress indicator
				// to show again.
				canShowProgress[0]=true;
				view.loadUrl(url);
				return true;
			}
		});
		wv.setWebChromeClient(new WebChromeClient(){
	        View customView;
			CustomViewCallback customCallback;
	        // Only one full-screen custom view is held at a time; a second request is dismissed
	        // through its callback at once.
	        public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback){
	            Log.d("vk", "on show custom view");
	            if(customView!=null){
	            	callback.onCustomViewHidden();
	            }else{
	            	customView=view;
	            	customCallback=callback;
	            	wv.setVisibility(View.GONE);
		            webWrap.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	            }
	        }
	        public void onHideCustomView(){
	            Log.d("vk", "On hide custom view");
	            if(customView!=null && customCallback!=null){
	            	webWrap.removeView(customView);
	            	customCallback.onCustomViewHidden();
		            customView=null;
		            customCallback=null;
		            wv.setVisibility(View.VISIBLE);
	            }
	        }
	        // At 100 percent the indicator fades out and stays hidden until the next navigation;
	        // below that it reappears when allowed.
	        public void onProgressChanged(WebView view, int progr){
	        	if(progr==100 && progress.getVisibility()==View.VISIBLE){
	        		Global.showViewAnimated(progress, false, 300);
	        		canShowProgress[0]=false;
	        	}else if(progress.getVisibility()==View.GONE && canShowProgress[0]){
	        		progress.setVisibility(View.VISIBLE);
	        	}
	        	progress.setProgress(progr/100.0);
	        }
	        // Spinner shown by the WebView while embedded video loads.
	        public View getVideoLoadingProgressView(){
	        	ProgressBar progr=new ProgressBar(NewVideoPlayerActivity.this);
	        	progr.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
	        	progr.setBackgroundResource(R.drawable.video_btn_bg_up);
	        	progr.setPadding(Global.scale(10), Global.scale(10), Global.scale(10), Global.scale(10));
	        	return progr;
	        }
	    });
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.setBackgroundColor(0xff000000);
		webWrap.setBackgroundColor(0xff000000);
		setContentView(webWrap);
		webWrap.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		webWrap.addView(progress, new FrameLayout.LayoutParams(Global.scale(70), Global.scale(70), Gravity.CENTER));
		progress.setVisibility(View.GONE);
		wv.loadUrl(url);
		// The action bar is hidden because the web page takes the whole screen.
		getSupportActionBar().hide();
	}
	
	/**
	 * Back is consumed on both key down and key up, and onBackPressed runs once, on key up.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev){
		if(ev.getKeyCode()==KeyEvent.KEYCODE_BACK){
			if(ev.getAction()==KeyEvent.ACTION_UP)
				onBackPressed();
			return true;
		}
		return super.dispatchKeyEvent(ev);
	}
	
	/**
	 * Any result from an app started here, whether YouTube or an external viewer, closes the
	 * player.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		finish();
	}
	
	/**
	 * Releases the wake lock and player, asks the audio service to resume, and stops listening for
	 * calls.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		wakelock.release();
		if(player!=null)
			player.stopAndRelease();
		Intent intent=new Intent("com.syvitix.androidgvnu.PLAYER_CONTROL");
		intent.putExtra("action", AudioPlayerService.ACTION_PLAY_IF_PAUSED);
		sendBroadcast(intent);
		// A timer ends the whole process 200 ms after destruction.
		Timer timer=new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				System.exit(0);
			}
		}, 200);
		
		TelephonyManager telManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * Position changes while dragging are applied only when the touch ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
	}
	
	/**
	 * Dragging pauses auto-hide and blocks position updates from moving the thumb.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
		if(ready){
			seeking=true;
			cancelHideUI();
		}
	}
	
	/**
	 * Seeks to the dragged position in seconds, since the seek bar maximum is the duration, and
	 * restarts the 5-second auto-hide.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
		if(ready){
			seeking=false;
			player.seek(seekBar.getProgress());
			hideUI(5000);
		}
	}
	
	/**
	 * Repeating videos loop from the start; otherwise the controls stay visible, the thumbnail
	 * returns at index 2 and the end menu fades in over 350 ms.
	 */
	@Override
	public void onPlaybackCompleted(){
		if(file.repeat){
			player.seek(0);
			player.play();
		}else{
			playing=false;
			completed=true;
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
					showUI();
					cancelHideUI();
					
					FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity=Gravity.CENTER;
					endMenu.setLayoutParams(lp);
					
					if(thumb!=null){
						try{
							if(thumb.getParent()!=null)
								((ViewGroup)thumb.getParent()).removeView(thumb);
							((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 2);
						}catch(Exception x){}
					}
					
					// The end menu is added only if it is not already attached, so repeated
					// completions do not add it twice.
					if(endMenu.getParent()==null)
						((ViewGroup)findViewById(R.id.video_root)).addView(endMenu);
					
					AlphaAnimation aa=new AlphaAnimation(0f, 1f);
					aa.setDuration(350);
					
					endMenu.startAnimation(aa);
					
				}
			});
			
		}
	}
	
	/**
	 * Maps -1 to a network error, 0 to an OS error and 1 to a decode error. Each of these shows a
	 * dialog that closes the player when confirmed or cancelled, and other codes show nothing.
	 */
	@Override
	public void onError(final int errCode){
		runOnUiThread(new Runnable(){ 
			public void run(){
				int stringR=-1;
				switch(errCode){
					case -1:
						stringR=R.string.video_err_network;
						break;
					case 0:
						stringR=R.string.video_err_os;
						break;
					case 1:
						stringR=R.string.video_err_decode;
						break;
				}
				if(stringR!=-1){
					new VKAlertDialog.Builder(NewVideoPlayerActivity.this)
						.setTitle(R.string.error)
						.setMessage(stringR)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
						public void onCancel(DialogInterface dialog){
								finish();
							}
						})
						.show();
				}
			}
		});
	}
	
	@Override
	public void onUpdateBuffered(final int percent){
		// Turns a buffered percentage into seconds on the seek bar, for example 50 percent of 300
		// seconds gives 150.
		seekBar.setSecondaryProgress((int)(percent/100f*file.duration));
	}
	
	/**
	 * Cancels any pending hide, slides both bars out, and makes them invisible after the 300 ms
	 * animation. It then hides the navigation bar on API 14 and above or dims it on API 11 to 13.
	 */
	private void hideUI(){
		if(timer!=null) timer.cancel();
		timer=null;
		if(uiVisible){
			uiVisible=false;
			findViewById(R.id.video_bottombar).startAnimation(animBottomHide);
			if(actionBarView!=null){
				actionBarView.startAnimation(animTopHide);
				if(statusBG!=null)
					statusBG.startAnimation(animTopHide);
			}else{
				getSupportActionBar().hide();
			}
			findViewById(R.id.video_root).postDelayed(new Runnable(){
				@Override
				public void run(){
					findViewById(R.id.video_bottombar).setVisibility(View.INVISIBLE);
					if(actionBarView!=null)
						actionBarView.setVisibility(View.INVISIBLE);
					if(statusBG!=null)
						statusBG.setVisibility(View.INVISIBLE);
				}
			}, 300);
			if(Integer.parseInt(Build.VERSION.SDK)>=14){
				findViewById(R.id.video_root).postDelayed(new Runnable(){
					public void run(){
						// The flag is set before the flag change so the listener's showUI branch
						// is skipped for it; resize follows because hiding navigation enlarges the
						// visible area.
						ignoreNextVisibilityChange=true;
						try{
							View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}catch(Exception x){}
						resize();
					}
				}, 300);
			}else if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=false;
				try{
					View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}catch(Exception x){}
			}
		}
	}
	
	/**
	 * Replaces any pending hide with one after delay milliseconds. The Timer runs on its own
	 * thread, so the hide is sent back through runOnUiThread.
	 */
	private void hideUI(int delay){
		if(timer!=null) timer.cancel();
		timer=new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						hideUI();
					}
				});
			}
		}, delay);
	}
	
	/**
	 * Drops any pending auto-hide, keeping the bars on screen until something hides them.
	 */
	private void cancelHideUI(){
		if(timer!=null) timer.cancel();
		timer=null;
	}
	
	/**
	 * Slides the bars back in and restores visible system UI, marking that change to be ignored by
	 * the listener. It then schedules a hide after 5 seconds.
	 */
	private void showUI(){
		if(!uiVisible){
			uiVisible=true;
			findViewById(R.id.video_bottombar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_bottombar).startAnimation(animBottomShow);
			if(actionBarView!=null){
				actionBarView.setVisibility(View.VISIBLE);
				actionBarView.startAnimation(animTopShow);
			}else{
				getSupportActionBar().show();
			}
			if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=true;
				try{
					View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(findViewById(R.id.video_root), View.SYSTEM_UI_FLAG_VISIBLE);
				}catch(Exception x){}
			}
			hideUI(5000);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// A player paused after completion is rebuilt on replay.
		if(completed)
			needRestartPlayer=true;
		// The activity going to the background pauses playback and leaves the controls showing
		// with no auto-hide.
		if(playing){
			player.pause();
			((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
			playing=false;
			showUI();
			cancelHideUI();
		}
	}
	
	/**
	 * Shows the loading spinner while playback waits for data; onPlaybackResumed hides it again.
	 */
	@Override
	public void onEndOfBuffer(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				findViewById(R.id.video_progress_wrap).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onPlaybackResumed(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Pauses on ringing or an active call only if playing and not already paused by a call, and
	 * resumes on return to idle only if playing is still set.
	 */
	private class CallStateReceiver extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			Log.i("vk", "call state is "+state+"; "+playing);
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE && playing){
				pausedByCall=true;
				player.pause();
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				if(playing)
					player.play();
			}
		}
	}

}
