/*
 * Draws a small rounded pager at the right edge of the view, with up to five segments: « for page
 * 1, the previous, current and next page numbers, and » for the last page. onDraw measures each
 * segment into widths, records its target page in pageMap, and stores the panel's left edge and
 * width in offset and pWidth. onTouchEvent hit-tests against those stored values, so taps map
 * correctly only after a draw. show and hide fade the view, and a completed delayed hide stops it
 * from taking touches.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;

import com.syvitix.androidgvnu.Global;

import java.util.Timer;
import java.util.TimerTask;

public class PaginationView extends View {

    private int numPages = 20;
    private int currentPage = 3;
    private int pWidth;
    /**
     * Hit width of each drawn segment, left to right; at most five of the six slots are filled,
     * and every slot is zeroed at the start of each draw.
     */
    private int[] widths=new int[6];
    private int[] pageMap=new int[6];
    private int offset;
    private Paint bgPaint;
    private Paint textPaint;
    private Listener listener;
    private Timer fadeTimer;
    private boolean isVisible;
    private boolean isClickable=true;
    private float sx, sy, touchslop;
    private boolean click;

    public PaginationView(Context context) {
        super(context);
        bgPaint=new Paint();
        bgPaint.setColor(0xA0000000);
        bgPaint.setAntiAlias(true);
        textPaint=new Paint();
        textPaint.setTypeface(Global.boldFont);
        textPaint.setTextSize(Global.scale(22));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        touchslop=ViewConfiguration.getTouchSlop();
    }

    public void setPageCount(int c){
        numPages=c;
        invalidate();
    }

    public void setCurrentPage(int p){
        currentPage=p;
        invalidate();
    }

    @Override
    public void onMeasure(int wms, int hms) {
        // Height is one text line plus scale(23), which is the scale(20) panel padding from onDraw
        // plus its scale(3) downward shift.
        setMeasuredDimension(View.MeasureSpec.getSize(wms),
                Math.round(-textPaint.ascent() + textPaint.descent()) + Global.scale(23));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!isClickable || !isEnabled())
            return false;
        // Any touch on an enabled, clickable view cancels a pending hide and fades the view back
        // in, even when the touch falls outside the panel.
        show();
        int x=(int)(ev.getX()-offset);
        if(x<0 || x>pWidth)
            return false;
        if((ev.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN){
            int w=0;
            // Walks the segments left to right, accumulating w; the first segment whose range
            // contains x wins, so a shared boundary goes to the left segment.
            for(int i=0;i<widths.length;i++){
                if(x>=w && x<=w+widths[i]){
                    if(listener!=null)
                        listener.onPageSelected(pageMap[i]);
                    invalidate();
                    return true;
                }
                w+=widths[i];
            }
            if(x<pWidth){
                if(listener!=null)
                    listener.onPageSelected(numPages);
            }
            return true;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas c) {
        c.translate(0,Global.scale(3));
        for(int i=0;i<widths.length;i++){
            widths[i]=0;
        }
        // fullWidth is the panel width: scale(10) of left padding plus each segment's text width
        // and spacing. When « or » is absent, a fixed blank takes its place: scale(15) on the
        // left, scale(10) on the right.
        int fullWidth=Global.scale(10);
        int spacing=Global.scale(20);
        int i=0;
        if(currentPage>2){
            widths[i]=(int)textPaint.measureText("«")+spacing;
            pageMap[i]=1;
            fullWidth+=widths[i];
            // The scale(5) and scale(15) additions that follow widen the hit areas of edge
            // segments without changing fullWidth. For example, on page 1 of 20 the current page
            // is the first segment, so its hit width gains scale(15).
            widths[i]+=Global.scale(5);
            i++;
        }else{
            fullWidth+=Global.scale(15);
        }
        if(currentPage>1){
            int w=(int)(textPaint.measureText(String.valueOf(currentPage-1))+spacing);
            widths[i]=w;
            if(i==0)
                widths[i]+=Global.scale(15);
            pageMap[i]=currentPage-1;
            fullWidth+=w;
            i++;
        }
        widths[i]=(int)textPaint.measureText(String.valueOf(currentPage))+spacing;
        fullWidth+=widths[i];
        if(i==0 || currentPage==numPages)
            widths[i]+=Global.scale(15);
        pageMap[i]=0;
        i++;
        if(currentPage<numPages){
            widths[i]=(int)textPaint.measureText(String.valueOf(currentPage+1))+spacing;
            fullWidth+=widths[i];
            if(currentPage==numPages-1)
                widths[i]+=Global.scale(15);
            pageMap[i]=currentPage+1;
            i++;
        }
        if(currentPage<numPages-1){
            widths[i]=(int)textPaint.measureText("»")+spacing;
            fullWidth+=widths[i];
            pageMap[i]=numPages;
            i++;
        }else{
            fullWidth+=Global.scale(10);
        }
        // The panel is right-aligned, leaving a scale(3) gap from the view's right edge.
        c.drawRoundRect(new RectF(getWidth()-fullWidth-Global.scale(3), 0, getWidth()-Global.scale(3),
                Math.round(-textPaint.ascent() + textPaint.descent()) + Global.scale(20)),
                Global.scale(5), Global.scale(5), bgPaint);
        pWidth=fullWidth;
        // Text starts scale(15) inside the panel, and o then advances by each label's width plus
        // spacing, matching the widths measured above.
        int o=getWidth()-fullWidth-Global.scale(3)+Global.scale(15);
        offset=getWidth()-fullWidth-Global.scale(3);
        // Neighbouring pages and arrows are drawn at half alpha, and the current page at full
        // alpha.
        textPaint.setAlpha(128);
        int y=Global.scale(10);
        if(currentPage>2){
            drawText(c, "«", o, y, textPaint);
            o+=textPaint.measureText("«")+spacing;
        }else{
            o+=Global.scale(10);
        }
        int po;
        if(currentPage>1){
            drawText(c, String.valueOf(currentPage-1), o, y, textPaint);
            po=o;
            o+=textPaint.measureText(String.valueOf(currentPage-1))+spacing;
            // The underline spans the label plus half the spacing on each side; it is 1 px under
            // neighbours and scale(3) thick under the current page.
            c.drawRect(po-spacing/2, y-textPaint.ascent()+textPaint.descent(), o-spacing/2,
                    y-textPaint.ascent()+textPaint.descent()+1, textPaint);
        }
        textPaint.setAlpha(255);
        drawText(c, String.valueOf(currentPage), o, y, textPaint);
        po=o;
        o+=textPaint.measureText(String.valueOf(currentPage))+spacing;
        c.drawRect(po-spacing/2, y-textPaint.ascent()+textPaint.descent(), o-spacing/2,
                y-textPaint.ascent()+textPaint.descent()+Global.scale(3), textPaint);
        textPaint.setAlpha(128);
        if(currentPage<numPages){
            drawText(c, String.valueOf(currentPage+1), o, y, textPaint);
            po=o;
            o+=textPaint.measureText(String.valueOf(currentPage+1))+spacing;
            c.drawRect(po-spacing/2, y-textPaint.ascent()+textPaint.descent(), o-spacing/2,
                    y-textPaint.ascent()+textPaint.descent()+1, textPaint);
        }
        if(currentPage<numPages-1){
            drawText(c, "»", o, y, textPaint);
            o+=textPaint.measureText("»")+spacing;
        }else{
            o+=Global.scale(10);
        }
        c.translate(0,Global.scale(-3));
    }

    private void drawText(Canvas c, String text, int x, int y, Paint paint){
        // Subtracting the ascent, which is negative, turns y from a top coordinate into a
        // baseline.
        c.drawText(text, x, y-paint.ascent(), paint);
    }

    public void hide(){
        // Only a visible view schedules a fade. The timer waits 1000 ms on its own thread, then
        // posts the 200 ms fade to the UI thread.
        if(isVisible) {
            if (fadeTimer != null)
                fadeTimer.cancel();
            fadeTimer = new Timer();
            fadeTimer.schedule(new TimerTask() {
                public void run() {
                    post(new Runnable() {
                        public void run() {
                            AlphaAnimation aa = new AlphaAnimation(1, 0);
                            aa.setFillAfter(true);
                            aa.setDuration(200);
                            startAnimation(aa);
                            isVisible = false;
                        }
                    });
                    // Once the fade has run, touches are disabled unless show ran in between and
                    // set isVisible again.
                    postDelayed(new Runnable() {
                        public void run() {
                            if (!isVisible)
                                isClickable = false;
                        }
                    }, 200);

                }
            }, 1000);
        }
    }

    /**
     * Hides instantly with a zero-length fade. It leaves isClickable and any pending fade timer as
     * they are, so a touch still calls show.
     */
    public void hideNow(){
        AlphaAnimation aa=new AlphaAnimation(1, 0);
        aa.setFillAfter(true);
        aa.setDuration(0);
        startAnimation(aa);
        isVisible=false;
    }

    public void show(){
        if(fadeTimer!=null){
            fadeTimer.cancel();
            fadeTimer=null;
        }
        if(!isVisible){
            isClickable=true;
            AlphaAnimation aa=new AlphaAnimation(0, 1);
            aa.setFillAfter(true);
            aa.setDuration(200);
            startAnimation(aa);
            isVisible=true;
        }
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public int getPageCount() {
        return numPages;
    }

    /**
     * Receives the tapped segment's page: 1 for «, numPages for » or for space after the last
     * segment, and 0 for the current page.
     */
    public interface Listener{
        public void onPageSelected(int page);
    }
}
