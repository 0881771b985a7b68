/*
 * Shows a strip of photo thumbnails for one owner and fetches more in pages of 25 as the user
 * scrolls. The public init(List, int, int) seeds unsortedPhotos and allPhotos; makePages then
 * moves photos from the front of unsortedPhotos into the photos list, giving each a computed size.
 * Both inner adapters read the photos list: PhotoViewsAdapter builds the views and ImageAdapter
 * feeds bitmap URLs to the image loader. Scrolling near the end calls preloadMorePhotos, whose
 * result goes back through makePages, and updateEverything refreshes the list on the UI thread.
 * The host must forward onPause and onResume so the image loader is switched off and on.
 */
package com.syvitix.androidgvnu.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.Photo;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.PhotosGetAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoFeedView extends FrameLayout {
    private static final int FIRST_PADDING = 8;

    private HorizontalListView list;
    private Paint bitmapPaint;
    private Paint placeholderPaint;
    private PhotoViewsAdapter adapter;
    private VelocityTracker tracker;
    private static final float touchslop = ViewConfiguration.get(VKApplication.context).getScaledTouchSlop();
    private int startOffset=0;

    /**
     * Photos that have been fetched but not yet placed. makePages takes them from the front, so
     * they keep fetch order.
     */
    private ArrayList<Photo> unsortedPhotos = new ArrayList<Photo>();

    private ListImageLoaderWrapper imgLoader;

    public PhotoFeedView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init();
    }

    public PhotoFeedView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public PhotoFeedView(Context context) {
        super(context);
        init();
    }

    private class PhotoLayout{
        Bitmap image;
        int width;
        int height;
        Photo photo;
    }

    /**
     * Placed thumbnails, read by both adapters. Both lists are appended in fetch order and
     * makePages places photos from the front, so index i here is also index i of allPhotos, which
     * is what the click handler depends on.
     */
    private ArrayList<PhotoLayout> photos=new ArrayList<PhotoLayout>();
    private int totalPhotos=0;
    private int page=0;
    private int pageWidth=0;
    /**
     * Count of photos fetched so far, sent as the server offset of the next PhotosGetAll request.
     */
    private int offset=0;
    private int oid;
    private ArrayList<Photo> allPhotos=new ArrayList<Photo>();
    private DecelerateInterpolator interpolator=new DecelerateInterpolator(1.5f);
    private int imgLoaderPage=0;



    @SuppressWarnings("deprecation")
    private void init() {
    	placeholderPaint=new Paint();
    	placeholderPaint.setColor(0xFFF1F1F1);

        bitmapPaint=new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        
        list = new HorizontalListView(getContext());
        list.setAdapter(adapter=new PhotoViewsAdapter());
        list.setPadding(Global.scale(8), 0, 0, 0);
        list.setClipToPadding(false);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(Global.scale(5));
        // Each setPadding call sets all four sides, so only this call's values stay in effect.
        list.setPadding(0, Global.scale(FIRST_PADDING), 0, Global.scale(FIRST_PADDING));
        if(Build.VERSION.SDK_INT<=10){
	        list.setCacheColorHint(0xFF313743);
	        list.setBackgroundColor(0xFF313743);
        }
        addView(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Bundle args=new Bundle();
                args.putInt("position", pos);
                // The whole fetched list goes to the viewer, and pos indexes into it directly (see
                // the photos field).
                args.putParcelableArrayList("list", allPhotos);
                args.putInt("all_uid", oid);
                args.putInt("total", totalPhotos);
                Navigate.to("PhotoViewerFragment", args, (Activity)getContext(), true, -1, -1);

            }
        });

        imgLoader=new ListImageLoaderWrapper(new ImageAdapter(), list, null);
        imgLoader.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible item is within five items of the end. Only one
                // request runs at a time, and requests stop once the server total is reached.
                if(firstVisibleItem+visibleItemCount>totalItemCount-5 && !dataLoading && moreAvailable)
                    preloadMorePhotos();
            }
        });
    }

    /**
     * offset is assigned here, not added to, while both lists are appended, so this is meant to be
     * called with the first batch only.
     */
    public void init(List<Photo> photos, int uid, int total){
        unsortedPhotos.addAll(photos);
        oid=uid;
        offset=photos.size();
        allPhotos.addAll(photos);
        totalPhotos=total;
        makePages(getWidth());
    }

    private void makePages(int w) {
        Log.d("vk", "ViewWidth="+w+", unsorted size="+unsortedPhotos.size());
        // Before the first layout getWidth() is 0, so the decor view's visible width is used
        // instead. If that is also 0, a retry is posted to the message queue and the method
        // returns without placing anything.
        if (w == 0) {
             View v = ((Activity)getContext()).getWindow().getDecorView();
             Rect rect = new Rect();
             v.getGlobalVisibleRect(rect);
             w = rect.width();
             Log.d("vk", "NEW ViewWidth="+w);
             if (w == 0) {
                  post(new Runnable(){

                      @Override
                      public void run() {
                          makePages(0);
                      }

                  });
                  return;
             }
        }
        w=Math.round(w*1.2f);
        pageWidth=w;
        // Both operands are integers, so the quotient is truncated before it is stored as a float.
        float avgNphotos=w/Global.scale(80);
        if(Global.isTablet)
            avgNphotos*=0.85f;
        // Runs while more photos are waiting than roughly one page holds. Once every photo has
        // been fetched, it keeps running until unsortedPhotos is empty, so the last short row is
        // placed too.
        while(unsortedPhotos.size()>(int)avgNphotos || allPhotos.size()==totalPhotos){
            // Create page
            ArrayList<Float> ratios=new ArrayList<Float>();
            ArrayList<Float> ratios_cropped=new ArrayList<Float>();
            ArrayList<PhotoLayout> page=new ArrayList<PhotoLayout>();
            for(Photo ph:unsortedPhotos){
                Photo.Image im=ph.getImage('x');
                // Photos without an 'x' size are treated like unknown dimensions.
                if(im==null){
                    Log.e("vk", "x image is null");
                    // A missing or zero-sized 'x' image counts as a 1.2 ratio, so it still takes a
                    // slot in the row.
                    ratios.add(1.2f);
                    continue;
                }
                if(im.width>0 && im.height>0){
                    ratios.add((float)im.width/(float)im.height);
                }else{
                    ratios.add(1.2f);
                }
            }
            if(ratios.size()==0){
                break;
            }
            for(float r:ratios){
                // Landscape ratios are capped at 1, so no thumbnail is wider than it is tall
                // before scaling.
                ratios_cropped.add(Math.min(1f, r));
            }
            float max_w=w-Global.scale(3);
            float margin_w=Global.scale(4);
            float nphotos=w/Global.scale(80);
            float line_height_real;
            // The loop bound uses nphotos as it grows, so each portrait (+0.3) or near-square
            // (+0.2) ratio can let one more ratio be checked.
            for(int i=0;i<Math.min(nphotos, ratios.size());i++){
                float ratio=ratios.get(i);
                if(ratio<0.9)
                    nphotos+=0.3;
                if(ratio<=1.1 && ratio>=0.9)
                    nphotos+=0.2;
            }
            if(max_w>Global.scale(800))
                nphotos*=0.85f;

            // Worked example, where Global.scale(n) returns n and getWidth() is 400: w is 480,
            // nphotos is 6, max_w is 477 and the margin is 4. With six landscape photos, each
            // cropped to 1, the height is (477 − 5·4)/6 ≈ 76.2.
            line_height_real=calculateMultiThumbsHeight(ratios_cropped.subList(0, Math.min(ratios_cropped.size(), Math.round(nphotos))), max_w, margin_w);

            float line_height = Global.scale(70);
            int maxphotos = Math.min(Math.round(nphotos), unsortedPhotos.size());
            // With fewer photos waiting than a row needs and more still on the server, the rest
            // waits for the next fetch.
            if(unsortedPhotos.size()<Math.round(nphotos) && allPhotos.size()<totalPhotos)
                break;
            if(unsortedPhotos.size()==0)
                break;

            // Only reached once every photo has been fetched. The row width shrinks to 80 scaled
            // units per remaining photo, so a short last row is not stretched across the full
            // width.
            if(Math.round(nphotos)>unsortedPhotos.size()){
                max_w = Math.round(Global.scale(80) * maxphotos);
                line_height_real = calculateMultiThumbsHeight(ratios_cropped.subList(0, Math.min(ratios_cropped.size(), Math.round(nphotos))), max_w, margin_w);
            }

            for(int i=0;i<maxphotos;i++){
                // Width comes from the computed line height, but the stored height is a constant
                // 70 scaled units. FixedImageView swaps the two when it measures.
                int real_width = (int)(ratios_cropped.remove(0)*line_height_real);
                PhotoLayout l=new PhotoLayout();
                l.width=real_width;
                l.height=(int) line_height;
                l.photo=unsortedPhotos.remove(0);
                page.add(l);
            }

            photos.addAll(page);
            Log.i("vk", "Add page, size="+page.size());
            

        }
        Log.i("vk", "photos : "+unsortedPhotos.size());


        updateEverything();

    }

    private float calculateMultiThumbsHeight(List<Float> ratios, float maxWidth, float margin){
        // Row height that makes the cropped widths plus the gaps between them add up to maxWidth:
        // (width − (n−1)·margin) / Σratio.
        return (maxWidth - (ratios.size()-1)*margin)/sum(ratios);
    }

    private float sum(List<Float> input){
        float res = 0;
        for (float d : input) res += d;
        return res;
    }

    private void updateEverything() {
        try{
            ((Activity)getContext()).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    invalidate();
                    imgLoaderPage=page;
                    adapter.notifyDataSetChanged();
                    Log.i("vk", "Update photo feed images");
                    imgLoader.updateImages();

                }
            });
        }catch(Exception x){
            Log.w("vk", x);
        }
    }

    private boolean dataLoading=false;
    private boolean moreAvailable=true;

    private void preloadMorePhotos(){
        // Set before the request so that onScroll does not start a second request while this one
        // is pending.
        dataLoading=true;
        new PhotosGetAll(oid, offset, 25).setCallback(new PhotosGetAll.Callback(){

            @Override
            public void success(int total, Vector<Photo> photos) {
                dataLoading=false;
                totalPhotos=total;
                unsortedPhotos.addAll(photos);
                offset+=photos.size();
                allPhotos.addAll(photos);
                makePages(getWidth());
                // Set after makePages, so that call still uses the previous value.
                moreAvailable=allPhotos.size()<total;
            }

            @Override
            public void fail(int ecode, String emsg) {
                // Only the loading flag is cleared, so the next qualifying scroll retries the same
                // offset.
                dataLoading=false;
            }

        }).exec(this);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int w=r-l;
        int h=b-t;
        // The list gets a square box, w wide and w tall, with its bottom edge 5 scaled units above
        // this view's bottom.
        list.layout(0, -w+h-Global.scale(5), w, h-Global.scale(5));
    }

    public void onPause(){
        imgLoader.deactivate();
    }

    public void onResume(){
        imgLoader.activate();
    }
    
    public void onClick(int[] coords){
    	
    }

    private class PhotoViewsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            FixedImageView v;
            if(convertView==null){
                v=new FixedImageView(getContext());
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }else{
                v=(FixedImageView) convertView;
            }
            PhotoLayout l=photos.get(pos);
            v.w=l.width;
            v.h=l.height;
            // Uses the loader's cached 'm' bitmap when it has one. Otherwise it shows a flat
            // placeholder colour until imageLoaded delivers the bitmap.
            if(imgLoader.isAlreadyLoaded(l.photo.getImage('m').url)){
                v.setImageBitmap(imgLoader.get(l.photo.getImage('m').url));
            }else{
                v.setImageDrawable(new ColorDrawable(0xFFF1F1F1));
            }
            return v;
        }

    }

    private class ImageAdapter extends ListImageLoaderAdapter{

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public int getImageCountForItem(int item) {
            return 1;
        }

        @Override
        public String getImageURL(int item, int image) {
            return photos.get(item).photo.getImage('m').url;
        }

        @Override
        public void imageLoaded(int item, int image, final Bitmap bitmap) {
            // Results for items that are off screen are dropped; getView picks them up from the
            // loader cache when they scroll in.
            if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition())
                return;
            final View v=list.getChildAt(item-list.getFirstVisiblePosition());
            post(new Runnable(){
                public void run(){
                    // The cast does not bypass FixedImageView's override, so the delivered bitmap
                    // is still rotated.
                    if(v!=null)
                        ((ImageView)v).setImageBitmap(bitmap);
                }
            });
        }

    }

    @Override
	public void onMeasure(int wms, int hms) {
		// The height is forced to exactly 85 scaled units whatever the parent asks for; the width
		// spec passes through unchanged.
		super.onMeasure(wms, MeasureSpec.makeMeasureSpec(Global.scale(85), MeasureSpec.EXACTLY));
	}

	private class FixedImageView extends ImageView{
        int h, w;

        public FixedImageView(Context context) {
            super(context);
        }

        // The list is rotated, so width and height are swapped
        @Override
        public void onMeasure(int wms, int hms) {
            // Measured width is the stored height (constant 70) and measured height is the width
            // computed from the ratio.
            setMeasuredDimension(h, w);
        }

        public void setImageBitmap(Bitmap bmp){
        	if(bmp!=null){
    	        Matrix m=new Matrix();
    	        m.postRotate(90);
        		// Makes a rotated copy on every call; a null bitmap passes through unrotated.
        		bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
        	}
        	super.setImageBitmap(bmp);
        }

    }
    
    
}
