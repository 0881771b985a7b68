/*
 * Implements a ListView with pull-to-refresh. Dragging past the first row, or past the last when
 * fromTop is false, shifts all drawing by half the finger travel and paints a band holding a
 * rotating arrow and a subtext. Releasing past the band height enters a refreshing state, shows
 * the inflated progress view in the header or footer, and calls OnRefreshListener.onRefresh.
 * onTouchEvent changes state and drawOffset, the MethodAnimation callbacks animate drawOffset and
 * arrowRotation, and dispatchDraw only reads them. The client must call refreshDone to leave the
 * refreshing state. The class also wraps the scroll and long-click listeners, reshapes the
 * scrollbar thumb, and adds a timed smoothScrollToPosition.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.MethodAnimation;
import com.syvitix.androidgvnu.R;

import java.lang.reflect.Method;

/**
 * The list registers itself as its own scroll and long-click listener and forwards to the client's
 * listeners, so it can track scroll state and drop long clicks after a cancelled drag.
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Vertical shift of the list content in pixels: positive for a top pull, negative for a bottom
	 * pull; dispatchDraw resets a value of the wrong sign to 0.
	 */
	private float drawOffset=0;
	private float dragStartY;
	/**
	 * stoppedDraggingTop is set when the finger moves back past the drag start; it blocks a new
	 * drag until the next MOVE clears it. Once needReturnTop is set, MOVE events are consumed so
	 * the list does not scroll under the pull.
	 */
	private boolean draggingTop=false, needReturnTop=false, stoppedDraggingTop=false, animatingAfterRefresh=false;
	private MethodAnimation fwdAnim, bwdAnim;
	private Paint textPaint, subtextPaint;
	/**
	 * Band height and release threshold: 55 dp, converted to pixels in init, so density 2 gives
	 * 110 px.
	 */
	private float refreshViewHeight=55, animStartOffset;
	private Bitmap arrowBitmap, arrowFlipBitmap;
	private int state=STATE_PULL;
	private float arrowRotation=0;
	private String text="Pull to refresh", subtext="";
	private float touchslop;
	private Interpolator itrp;
	private OnScrollListener scrollListener;
	private OnItemLongClickListener longClickListener;
	private OnRefreshListener listener=null;
	private FrameLayout refreshContainer;
	private int pullBG=0xffeaeaea;
	private View refreshView;
	private float density;
	private boolean refreshEnabled=true;
	private boolean click=false;
	private boolean draggingEnabled=true;
	private float clickStartY=0;
	private int scrollState=SCROLL_STATE_IDLE, prevScrollState=SCROLL_STATE_IDLE;
	private boolean highlightAfterClick=true;
	private Drawable shadowDrawable;
	private boolean drawShadow=false;
	/**
	 * Set by a cancelled drag; onItemLongClick ignores long clicks until the next DOWN clears it.
	 */
	private boolean eventCanceled=false;
	/**
	 * Chooses header or footer placement in init, so it must be set before init runs, as the
	 * fourth constructor does.
	 */
	private boolean fromTop=true;
	private static final int STATE_PULL=1, 
							 STATE_RELEASE=2, 
							 STATE_REFRESHING=3;
	
	public RefreshableListView(Context context){
		super(context);
		init();
	}
	
	public RefreshableListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public RefreshableListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	public RefreshableListView(Context context, boolean fromTop2){
		super(context);
		fromTop=fromTop2;
		init();
	}
	
	/**
	 * Extra shift undone only while the bottom band is drawn in dispatchDraw.
	 */
	private float offset=0;
	private boolean completelyDisableOverscroll=false;
	/**
	 * density must be read before refreshViewHeight is scaled, because the container's height is
	 * taken from the scaled value.
	 */
	private void init(){
		itrp = new DecelerateInterpolator();
		density=getResources().getDisplayMetrics().density;
		refreshViewHeight*=density;
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		refreshView=View.inflate(getContext(), R.layout.pull_to_refresh, null);
		refreshContainer=new FrameLayout(getContext());
		refreshContainer.addView(refreshView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)refreshViewHeight));
		refreshView.setVisibility(View.GONE);
		refreshView.findViewById(R.id.p2r_progressbar).setVisibility(View.VISIBLE);
		refreshView.setBackgroundColor(pullBG);
		if(fromTop)
			addHeaderView(refreshContainer);
		else
			addFooterView(refreshContainer);
		// Both arrow bitmaps start as the same image; setArrowResource can supply a separate
		// flipped one.
		arrowBitmap=arrowFlipBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_pull_arrow)).getBitmap();
		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0x80555555);
		textPaint.setTypeface(Typeface.create(Global.boldFont, Typeface.BOLD));
		textPaint.setTextSize(14*density);
		subtextPaint=new Paint();
		subtextPaint.setAntiAlias(true);
		subtextPaint.setColor(0x80555555);
		subtextPaint.setTypeface(Global.regFont);
		subtextPaint.setTextSize((int)Math.ceil(13*density));
		text=getResources().getString(fromTop ? R.string.pull_to_refresh : R.string.pull_to_refresh_bottom);
		// The method names match the public onAnim* callbacks below, which take the animation time
		// as a float.
		bwdAnim=new MethodAnimation(this, "onAnimRotateBackward", null);
		bwdAnim.setDuration(150);
		bwdAnim.setInterpolator(new LinearInterpolator());
		fwdAnim=new MethodAnimation(this, "onAnimRotateForward", null);
		fwdAnim.setDuration(150);
		fwdAnim.setInterpolator(new LinearInterpolator());
		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setScrollingCacheEnabled(false);
		// A transparent selector hides the default item highlight.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		// If the lookup fails the field stays null and enableOverscroll does nothing.
		try{
			msetOverScrollMode=getClass().getMethod("setOverScrollMode", int.class);
		}catch(Exception x){}
		shadowDrawable=getResources().getDrawable(R.drawable.list_shadow);
		
		if(Build.MODEL.toLowerCase().contains("zte")){
			completelyDisableOverscroll=true;
			enableOverscroll(false);
		}
		
		// super is called because this class's own setters only store the client listener.
		super.setOnScrollListener(this);
		super.setOnItemLongClickListener(this);
	}
	
	private Method msetOverScrollMode;
	// setOverScrollMode is looked up by reflection since older platforms lack it
	private void enableOverscroll(boolean enable){
		if(msetOverScrollMode!=null){
			try{
				if(completelyDisableOverscroll)
					enable=false;
				// On devices matched by the model check in init, the value is always NEVER.
				msetOverScrollMode.invoke(this, enable ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
			}catch(Exception x){}
		}
	}
	
	public boolean isRefreshing(){
		return state==STATE_REFRESHING;
	}
	
	/**
	 * Returning false without calling super keeps the list from moving its content on overscroll;
	 * the pull effect comes only from drawOffset.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return false;
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY){
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		checkParentView(this);
	}
	
	private void checkParentView(View v){
		if(v==null)
			return;
		try{
			checkParentView((View)v.getParent());
		}catch(Exception x){}
	}
	
	public void setFromTop(boolean _fromTop){
		fromTop=_fromTop;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		boolean returnv=true;
		
		// With dragging off, events go straight to ListView, and an exception is logged and
		// reported as not handled.
		if(!draggingEnabled){
			try{
				returnv=super.onTouchEvent(ev);
			}catch(Exception x){
				Log.w("vk", x);
				returnv=false;
			}
			return returnv;
		}
		// DOWN begins a new gesture: it resets click detection and the cancel flag, and remembers
		// the scroll state at that moment.
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			clickStartY=ev.getY();
			click=true;
			prevScrollState=scrollState;
			eventCanceled=false;
		}
		if(ev.getAction()==MotionEvent.ACTION_MOVE){
			if(Math.abs(clickStartY-ev.getY())>touchslop)
				click=false;
			// A top drag starts only when the list is at the top, no drag is active or has just
			// ended, no post-refresh bounce is running, and, with fast scroll on, the touch lies
			// outside a strip of Global.scale(30) at the right edge. The overridden
			// computeVerticalScrollOffset reads 0 while the real offset is up to 100, so the first
			// child's top check does the exact test.
			if(fromTop){
				// dragStartY==-9000 marks a drag interrupted by refreshDone
				if((!draggingTop && computeVerticalScrollOffset()==0 && (getChildCount()==0 || getChildAt(0).getTop()>=0) && !stoppedDraggingTop && dragStartY!=-9000 && !animatingAfterRefresh)
						&& (!isFastScrollEnabled() || !(ev.getX()>getWidth()-Global.scale(30)))){
					enableOverscroll(false);
					draggingTop=true;
					dragStartY=ev.getY();
					if(listener!=null){
						subtext=listener.getLastUpdatedTime();
					}
				}else if(draggingTop){
					// Half the finger travel: a 300 px pull gives 150, which passes 110 px at
					// density 2 and moves the state from PULL to RELEASE.
					drawOffset=(ev.getY()-dragStartY)/2f;
					if(listener!=null)
						listener.onScrolled(drawOffset);
					if(drawOffset>refreshViewHeight && state==STATE_PULL){
						state=STATE_RELEASE;
						text=getResources().getString(R.string.release_to_refresh);
						animateRotateForward();
					}
					if(drawOffset<refreshViewHeight && state==STATE_RELEASE){
						state=STATE_PULL;
						text=getResources().getString(R.string.pull_to_refresh);
						animateRotateBackward();
					}
					// Moving above the start point ends the drag. Overscroll comes back only if
					// the content is taller than the view.
					if(drawOffset<0){
						drawOffset=0;
						if(listener!=null)
							listener.onScrolled(drawOffset);
						draggingTop=false;
						stoppedDraggingTop=true;
						if(super.computeVerticalScrollExtent()<super.computeVerticalScrollRange())
							enableOverscroll(true);
					}else{
						invalidate();
						// Once set, this returns before ListView sees the MOVE, so the rows stay
						// still while the band grows.
						if(needReturnTop)
							return returnv;
					}
					// With a touch slop of 16 px the threshold is 24 px of drawOffset, which is 48
					// px of finger travel.
					needReturnTop=(drawOffset>touchslop*1.5) || needReturnTop;
				}else if(stoppedDraggingTop){
					stoppedDraggingTop=false;
				}
			}else{
				// Bottom variant: it starts when the list is scrolled to its end, uses the same
				// steps with mirrored signs, and drawOffset goes negative.
				if((!draggingTop && super.computeVerticalScrollOffset()>=(super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()) && !stoppedDraggingTop && dragStartY!=-9000 && !animatingAfterRefresh)){
						enableOverscroll(false);
						draggingTop=true;
						dragStartY=ev.getY();
						if(listener!=null){
							subtext=listener.getLastUpdatedTime();
						}
				}else if(draggingTop){
					drawOffset=(ev.getY()-dragStartY)/2f;
					if(listener!=null)
						listener.onScrolled(-drawOffset);
					if(-drawOffset>refreshViewHeight && state==STATE_PULL){
						state=STATE_RELEASE;
						text=getResources().getString(R.string.release_to_refresh);
						animateRotateForward();
					}
					if(-drawOffset<refreshViewHeight && state==STATE_RELEASE){
						state=STATE_PULL;
						text=getResources().getString(R.string.pull_to_refresh_bottom);
						animateRotateBackward();
					}
					if(drawOffset>0){
						drawOffset=0;
						if(listener!=null)
							listener.onScrolled(drawOffset);
						draggingTop=false;
						stoppedDraggingTop=true;
						if(super.computeVerticalScrollExtent()<super.computeVerticalScrollRange())
							enableOverscroll(true);
					}else{
						invalidate();
						if(needReturnTop)
							return returnv;
					}
					needReturnTop=(-drawOffset>touchslop*1.5) || needReturnTop;
				}else if(stoppedDraggingTop){
					stoppedDraggingTop=false;
				}
			}
		}
		// A cancel during a drag clears every drag value and sets eventCanceled, so a pending long
		// click is dropped.
		if(ev.getAction()==MotionEvent.ACTION_CANCEL && draggingTop){
			drawOffset=0;
			dragStartY=0;
			draggingTop=false;
			state=STATE_PULL;
			invalidate();
			enableOverscroll(true);
			eventCanceled=true;
			super.onTouchEvent(ev);
		}else{
			// UP during a drag reports an idle scroll state and takes the offset from the final
			// finger position.
			if(ev.getAction()==MotionEvent.ACTION_UP && draggingTop){
				onScrollStateChanged(this, SCROLL_STATE_IDLE);
				drawOffset=(ev.getY()-dragStartY)/2f;
				if(fromTop){
					if(listener!=null)
						listener.onScrolled(drawOffset);
					// A release within the touch slop snaps the offset to 0 without animation and
					// lets ListView handle the UP as normal.
					if(drawOffset>touchslop){
						// The band height is taken off because the now visible refresh view fills
						// that space, so the bounce covers only the excess: 150 with a 110 band
						// animates from 40 to 0.
						if(refreshEnabled && drawOffset>refreshViewHeight && state!=STATE_REFRESHING){
							state=STATE_REFRESHING;
							drawOffset-=refreshViewHeight;
							if(listener!=null)
								listener.onScrolled(drawOffset);
							refreshView.setVisibility(View.VISIBLE);
							if(listener!=null)
								listener.onRefresh();
						}
						draggingTop=false;
						animateTopBounce();
						needReturnTop=false;
						// Returning here keeps the UP from ListView, so the release does not also
						// count as an item click.
						return returnv;
					}else{
						draggingTop=false;
						drawOffset=0;
						if(listener!=null)
							listener.onScrolled(drawOffset);
					}
					needReturnTop=false;
				}else{
					if(listener!=null)
						listener.onScrolled(drawOffset);
					if(-drawOffset>touchslop){
						if(refreshEnabled && -drawOffset>refreshViewHeight && state!=STATE_REFRESHING){
							state=STATE_REFRESHING;
							drawOffset+=refreshViewHeight;
							if(listener!=null)
								listener.onScrolled(drawOffset);
							refreshView.setVisibility(View.VISIBLE);
							// When every row fits on screen, top padding equal to the empty space
							// below the last child pushes the refreshing footer to the bottom
							// edge. A failure, such as having no children, is caught and ignored.
							if(getFirstVisiblePosition()==0 && getLastVisiblePosition()==(getCount()-1)){
								try{
									int p=getHeight()-getChildAt(getChildCount()-1).getBottom();
									refreshContainer.setPadding(0, p, 0, 0);
								}catch(Exception x){}
							}
							if(listener!=null)
								listener.onRefresh();
						}
						// Jumps to the last row so the footer stays in view while the bounce
						// plays.
						setSelection(getCount()-1);
						draggingTop=false;
						animateTopBounce();
						needReturnTop=false;
						return returnv;
					}else{
						draggingTop=false;
						drawOffset=0;
						if(listener!=null)
							listener.onScrolled(drawOffset);
					}
					needReturnTop=false;
				}
				enableOverscroll(true);
			}
			// Clearing on every UP also clears the -9000 marker set by refreshDone, so the next
			// gesture can drag again.
			if(ev.getAction()==MotionEvent.ACTION_UP){
				dragStartY=0;
			}
			try{
				returnv=super.onTouchEvent(ev);
			}catch(Exception x){
				Log.e("vk", "aw shit", x);
			}
		}
		return returnv;
	}
	
	/**
	 * Only stores the listener; the one registered with ListView stays this object, and
	 * onItemLongClick forwards to it.
	 */
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener l){
		longClickListener=l;
	}

	public void refreshDone(){
		refreshDone(true);
	}
	
	/**
	 * Has no effect unless refreshing. Because the refresh view is hidden, drawOffset is set to
	 * that view's height and bounced to 0 so the content does not jump. animatingAfterRefresh
	 * blocks new drags for 400 ms, which outlasts the shortest bounce of 350 ms. A drag in
	 * progress is ended, and dragStartY is set to -9000 until the next UP.
	 */
	public void refreshDone(boolean animate){
		if(state==STATE_REFRESHING){
			state=STATE_PULL;
			text=getResources().getString(R.string.pull_to_refresh);
			arrowRotation=0;
			refreshView.setVisibility(View.GONE);
			animatingAfterRefresh=true;
			if(draggingTop){
				dragStartY=-9000;
				draggingTop=false;
			}
			if(fromTop){
				// If the header is off screen, or animate is false, no bounce runs and the drag
				// lock is released at once.
				if(getFirstVisiblePosition()==0 && animate){
					drawOffset=refreshView.getHeight();
					if(listener!=null)
						listener.onScrolled(drawOffset);
					animateTopBounce();
					postDelayed(new Runnable(){
						@Override
						public void run(){
							animatingAfterRefresh=false;
							enableOverscroll(true);
						}
					}, 400);
				}else{
					animatingAfterRefresh=false;
				}
			}else{
				// Removes the padding added for short lists when the bottom refresh began.
				refreshContainer.setPadding(0, 0, 0, 0);
				if(getLastVisiblePosition()==getCount()-1 && animate){
					drawOffset=-refreshView.getHeight();
					if(listener!=null)
						listener.onScrolled(drawOffset);
					animateTopBounce();
					postDelayed(new Runnable(){
						@Override
						public void run(){
							animatingAfterRefresh=false;
							enableOverscroll(true);
						}
					}, 400);
				}else{
					animatingAfterRefresh=false;
				}
			}
		}
	}
	
	/**
	 * Duration is max(350, drawOffset) ms, so a 500 px offset bounces for 500 ms and any negative
	 * bottom offset gets 350 ms. clearAnimation first stops a running arrow rotation or bounce.
	 */
	public void animateTopBounce(){
		clearAnimation();
		animStartOffset=drawOffset;
		MethodAnimation ma=new MethodAnimation(this, "onAnim", null);
		ma.setDuration(Math.max(350, (int)drawOffset));
		ma.setInterpolator(new DecelerateInterpolator(2));
		startAnimation(ma);
	}
	
	public void setOffset(float o){
		offset=o;
	}
	
	private void animateRotateForward(){
		startAnimation(fwdAnim);
	}
	
	private void animateRotateBackward(){
		startAnimation(bwdAnim);
	}
	
	/**
	 * The offset shrinks from its start value to 0 along itrp, where a default
	 * DecelerateInterpolator gives 1-(1-x)^2. At time 0.5 the factor is 0.75, so 75% of the start
	 * offset is left.
	 */
	public void onAnim(float time){
		drawOffset=animStartOffset*itrp.getInterpolation(1f-time);
		if(listener!=null)
			listener.onScrolled(drawOffset);
		invalidate();
	}
	
	/**
	 * Turns the arrow from 0 to 180 degrees; dispatchDraw swaps to the flipped bitmap past 90.
	 */
	public void onAnimRotateForward(float time){
		arrowRotation=180f*itrp.getInterpolation(time);
		invalidate();
	}
	
	public void onAnimRotateBackward(float time){
		arrowRotation=180f*(1f-itrp.getInterpolation(time));
		invalidate();
	}
	
	public void setTopColor(int c){
		pullBG=c;
		refreshView.setBackgroundColor(c);
	}
	
	/**
	 * r is drawn unrotated and rf is the flipped image; both are decoded right away.
	 */
	public void setArrowResource(int r, int rf){
		arrowBitmap=BitmapFactory.decodeResource(getResources(), r);
		arrowFlipBitmap=BitmapFactory.decodeResource(getResources(), rf);
	}
	
	public void setArrowResource(int r){
		setArrowResource(r, r);
	}
	
	public void setProgressResource(int r){
		((ProgressBar)refreshView.findViewById(R.id.p2r_progressbar)).setIndeterminateDrawable(getResources().getDrawable(r));
	}
	
	/**
	 * Affects only the subtext paint and clears any shadow layer on it.
	 */
	public void setTextColor(int color){
		subtextPaint.setColor(color);
		subtextPaint.setShadowLayer(0, 0, 0, 0);
	}
	
	/**
	 * The whole list is drawn shifted by the rounded drawOffset. The band is then drawn at
	 * negative y in the shifted canvas, which is the gap opened above the first row.
	 */
	@Override
	public void dispatchDraw(Canvas c){
		
		if(drawOffset<0 && fromTop)
			drawOffset=0;
		if(drawOffset>0 && !fromTop)
			drawOffset=0;
		c.save();
		c.translate(0, Math.round(drawOffset));
		try{
			super.dispatchDraw(c);
		}catch(Exception x){
			Log.w("vk", x);
		}
		
		Paint bgPaint=new Paint();
		bgPaint.setColor(pullBG);
		if(drawOffset>0){
			c.drawRect(0, -drawOffset, c.getWidth(), 0, bgPaint);
			if(refreshEnabled && state!=STATE_REFRESHING){
				Matrix arrowMatrix=new Matrix();
				// The arrow turns about its own center, is centered horizontally, and sits in the
				// middle of a band-height area just above the content, with the subtext
				// Global.scale(15) higher.
				arrowMatrix.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				arrowMatrix.postTranslate(getWidth()/2-arrowBitmap.getWidth()/2, -(refreshViewHeight/2+arrowBitmap.getHeight()/2));
				c.drawBitmap(arrowRotation>90f ? arrowFlipBitmap : arrowBitmap, arrowMatrix, null);
				if(subtext!=null)
					c.drawText(subtext, getWidth()/2-subtextPaint.measureText(subtext)/2, -(refreshViewHeight/2+arrowBitmap.getHeight()/2)-Global.scale(15), subtextPaint);
			}
		}
		// Bottom band: drawn from getHeight() downward in the shifted canvas, which is the space
		// uncovered below the last row. The extra 180 degree turn makes the arrow point the other
		// way, and the bitmap choice is the reverse of the top case.
		if(!fromTop && drawOffset<0){
			c.translate(0, -offset);
			c.drawRect(0, getHeight(), getWidth(), getHeight()-drawOffset, bgPaint);
			if(refreshEnabled && state!=STATE_REFRESHING){
				Matrix arrowMatrix=new Matrix();
				arrowMatrix.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				arrowMatrix.postRotate(180, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				arrowMatrix.postTranslate(getWidth()/2-arrowBitmap.getWidth()/2, getHeight()+refreshViewHeight/2-arrowBitmap.getHeight()/2);
				c.drawBitmap(arrowRotation>0f ? arrowBitmap : arrowFlipBitmap, arrowMatrix, null);
				if(subtext!=null)
					c.drawText(subtext, getWidth()/2-subtextPaint.measureText(subtext)/2, getHeight()+refreshViewHeight/2+arrowBitmap.getHeight()/2+Global.scale(15)+-subtextPaint.ascent(), subtextPaint);
			}
			c.translate(0, offset);
		}
		if(state==STATE_REFRESHING){
			// While refreshing, the band color fills the space left and right of the refresh
			// container.
			c.drawRect(new Rect(0, refreshContainer.getTop(), refreshContainer.getLeft(), refreshContainer.getBottom()), bgPaint);
			c.drawRect(new Rect(refreshContainer.getRight(), refreshContainer.getTop(), c.getWidth(), refreshContainer.getBottom()), bgPaint);
		}
		c.restore();
		
		// Drawn after restore, so the shadow stays at the view's top and is not shifted. Alpha
		// follows the pull, capped at full: 55 of a 110 band gives 127. While refreshing it is
		// fully opaque at the top and hidden otherwise.
		if(drawShadow && (drawOffset>0 || state==STATE_REFRESHING)){
			int h=Global.scale(6);
			shadowDrawable.setBounds(0, 0, getWidth(), h);
			float a=Math.min(drawOffset/refreshViewHeight, 1)*255;
			if(state==STATE_REFRESHING)
				a=computeVerticalScrollOffset()==0 ? 255 : 0;
			shadowDrawable.setAlpha((int)a);
			shadowDrawable.draw(c);
		}
	}
	
	/**
	 * onScrolled gets every change of drawOffset, whose sign shows the direction;
	 * getLastUpdatedTime supplies the subtext when a drag starts and in refresh().
	 */
	public interface OnRefreshListener{
		public void onRefresh();
		public void onScrolled(float newDrawPos);
		public String getLastUpdatedTime();
	}
	
	public void setOnRefreshListener(OnRefreshListener l){
		listener=l;
	}
	
	public float getRefreshOffset(){
		return drawOffset;
	}
	
	/**
	 * Fixed thumb extent used whenever the content is taller than the view.
	 */
	private static final int SCROLLBAR_SIZE=200;
	@Override
	public int computeVerticalScrollExtent(){
		return super.computeVerticalScrollExtent()<super.computeVerticalScrollRange() ? SCROLLBAR_SIZE : super.computeVerticalScrollExtent();
	}
	
	@Override
	public int computeVerticalScrollOffset(){
		if(fromTop){
			int maxscroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-SCROLLBAR_SIZE/2;
			int offset=Math.max(super.computeVerticalScrollOffset()-SCROLLBAR_SIZE/2, 0);
			float scp=(float)offset/(float)maxscroll;
			return (int)(((super.computeVerticalScrollRange()-SCROLLBAR_SIZE+SCROLLBAR_SIZE/2))*scp);
		}else{
			int maxscroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-SCROLLBAR_SIZE/2;
			int offset=Math.max(super.computeVerticalScrollOffset(), 0);
			float scp=(float)offset/(float)maxscroll;
			if(scp<-1)
				scp=1;
			return (int)((super.computeVerticalScrollRange()-SCROLLBAR_SIZE)*scp);
		}
	}
	
	/**
	 * Fakes a drag: a DOWN at the bottom edge, ten MOVEs rising 50 px each, then an UP 550 px
	 * above the bottom. All go to super, so the pull logic is skipped. d=(int)(10/count), so 3
	 * items give 3 ms steps and more than 10 items give 0 ms, which posts every event with no
	 * delay.
	 */
	public void scrollDown(){
		int d=(int)(1f/getCount()*10f);
		MotionEvent ev1=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, getHeight(), 0);
		super.onTouchEvent(ev1);
		for(int i=0;i<10;i++){
			final int row=i;
			postDelayed(new Runnable(){
				@Override
				public void run(){
					MotionEvent ev2=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, getHeight()-row*50, 0);
					RefreshableListView.super.onTouchEvent(ev2);
				}
			}, d*i);
		}
		postDelayed(new Runnable(){
			@Override
			public void run(){
				MotionEvent ev2=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, getHeight()-600+50, 0);
				RefreshableListView.super.onTouchEvent(ev2);
			}
		}, d*11);
	}

	public void setRefreshEnabled(boolean refreshEnabled){
		this.refreshEnabled = refreshEnabled;
	}

	public boolean isRefreshEnabled(){
		return refreshEnabled;
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l){
		scrollListener=l;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(scrollListener!=null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/**
	 * The stored state is copied into prevScrollState on the next DOWN; the call is then forwarded
	 * to the client.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		this.scrollState=scrollState;
		if(scrollListener!=null)
			scrollListener.onScrollStateChanged(view, scrollState);
	}
	
	public boolean isHighlightAfterClick(){
		return highlightAfterClick;
	}

	public void setHighlightAfterClick(boolean highlightAfterClick){
		this.highlightAfterClick = highlightAfterClick;
	}
	
	public boolean isDraggingEnabled(){
		return draggingEnabled;
	}

	public void setDraggingEnabled(boolean draggingEnabled){
		this.draggingEnabled=draggingEnabled;
	}
	
	/**
	 * Posted so it runs after the current pass. It enters the refreshing state without a drag,
	 * shows the refresh view, calls onRefresh and jumps to the first row.
	 */
	public void refresh(){
		post(new Runnable(){
			@Override
			public void run(){
				if(listener!=null)
					subtext=listener.getLastUpdatedTime();
				state=STATE_REFRESHING;
				refreshView.setVisibility(View.VISIBLE);
				if(listener!=null)
					listener.onRefresh();
				drawOffset=0;
				setSelection(0);
			}
		});
	}
	
	/**
	 * Long clicks are dropped after a cancelled drag, until the next DOWN.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> aview, View view, int pos, long id){
		if(longClickListener!=null && !eventCanceled)
			return longClickListener.onItemLongClick(aview, view, pos, id);
		return false;
	}

	/**
	 * If pos is already the first visible row, it jumps. On API 16+ it runs its own 300 ms frame
	 * animation using the average height of the visible children. Earlier versions use the
	 * platform smooth scroll, report FLING, then after 350 ms call setSelection and report IDLE.
	 */
	@Override
	public void smoothScrollToPosition(final int pos){
		if(getFirstVisiblePosition()==pos)
			setSelection(pos);
		else if(Build.VERSION.SDK_INT>=16){
			final DecelerateInterpolator itrp=new DecelerateInterpolator();
			final long startTime=System.currentTimeMillis();
			final int startPos=getFirstVisiblePosition();
			int avg=0;
			for(int i=0;i<getChildCount();i++)
				avg+=getChildAt(i).getHeight();
			final int itemHeight=getChildCount()>0 ? avg/getChildCount() : 0;
			Runnable r=new Runnable(){
				@Override
				public void run(){
					// From row 2 to row 10, ic is 8. At t=0.75 the value is 6.0, so row 8 is at
					// the top; at t=0.8 it is 6.4, so row 8 is moved up by 0.4 of the item height.
					int ic=pos-startPos;
					float progress=Math.min((System.currentTimeMillis()-startTime)/300f, 1f);
					float t=itrp.getInterpolation(progress);
					int item=(int)Math.floor(ic*t);
					float offset=ic*t-item;
					setSelectionFromTop(startPos+item, -Math.round(itemHeight*offset));
					// progress is capped at 1, so the last frame lands exactly on pos before IDLE
					// is reported.
					if(progress!=1)
						postOnAnimation(this);
					else if(scrollListener!=null)
						scrollListener.onScrollStateChanged(RefreshableListView.this, SCROLL_STATE_IDLE);
				}
			};
			post(r);
		}else{
			if(scrollListener!=null)
				scrollListener.onScrollStateChanged(this, SCROLL_STATE_FLING);
			smoothScrollToPositionFromTop(pos, 0, 300);
			postDelayed(new Runnable(){
				@Override
				public void run(){
					setSelection(pos);
					if(scrollListener!=null)
						scrollListener.onScrollStateChanged(RefreshableListView.this, SCROLL_STATE_IDLE);
				}
			}, 350);
		}
	}
}
