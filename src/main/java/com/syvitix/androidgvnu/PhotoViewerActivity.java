/*
 * Hosts a single fragment picked by the simple class name in the "class" extra, looked up in the
 * fragments package and given the "args" bundle as its arguments. finish is overridden so that
 * closing first plays the fragment's out-animation and only then really finishes; forceFinish
 * skips that animation. The back key and the action bar home button both go through onBackPressed.
 * The casts there assume the hosted fragment is a PhotoViewerFragment.
 */
package com.syvitix.androidgvnu;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.syvitix.androidgvnu.fragments.PhotoViewerFragment;

public class PhotoViewerActivity extends SherlockFragmentActivity{
	private FrameLayout contentView;
	private SherlockFragment fragment;

	public void onCreate(Bundle savedInstanceState){
		// action bar overlay feature (Sherlock's long overload)
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT<9) getWindow().setFormat(PixelFormat.RGBA_8888);
		if(!isTaskRoot()){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		contentView = new FrameLayout(this);
		contentView.setId(R.id.fragment_wrapper);
		setContentView(contentView);
		getIntent().getBundleExtra("args");
		String className=getIntent().getStringExtra("class");
		try{
			// Any failure shows an error toast and finishes. Examples are an unknown name, a class
			// that is not a SherlockFragment, or one without a public no-argument constructor.
			Class<?> clazz=Class.forName("com.syvitix.androidgvnu.fragments."+className);
			fragment=(SherlockFragment)clazz.newInstance();
			fragment.setArguments(getIntent().getBundleExtra("args"));
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment, "news").commit();
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public void onBackPressed(){
		super.onBackPressed();
		((PhotoViewerFragment)fragment).onPrepareDismiss();
	}
	
	public void finish(){
		if(fragment==null){
			// no fragment to animate, close right away
			super.finish();
			return;
		}
		((PhotoViewerFragment)fragment).animateOut(new Runnable(){
			@Override
			public void run(){
				// The qualified super call runs the real finish rather than this override again.
				// Passing zero to overridePendingTransition replaces the default window animation.
				PhotoViewerActivity.super.finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval;
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			rval=true;
		}else{
			rval=super.onOptionsItemSelected(item);
		}
		return rval;
	}
	
	public void forceFinish(){
		super.finish();
	}
}
