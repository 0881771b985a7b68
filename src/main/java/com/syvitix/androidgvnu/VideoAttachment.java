/*
 * Represents a video attached to a post, built either from loose fields (owner, video id, title,
 * thumbnail, duration, access key) or from a full VideoFile. A layout pass first calls setViewSize
 * to fix the display size and flow flags. getView and getViewLayoutParams then turn these into a
 * VideoAttachView and FlowLayout parameters. The same two-form choice drives Parcel and stream
 * encoding: a leading flag says whether loose fields or the VideoFile follow.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

public class VideoAttachment extends Attachment implements ThumbAttachment, ImageAttachment {
	public String title, image, bigImage;
	public int oid, vid, duration;
	/**
	 * Display size in pixels set by setViewSize; transient, and zero until setViewSize runs.
	 */
	private transient int displayW, displayH;
	public String accessKey;
	/**
	 * Flow flags: paddingAfter raises the second layout value from 2 to 10 scaled units,
	 * breakAfter and floating copy newLine and abs from setViewSize.
	 */
	private transient boolean paddingAfter, breakAfter, floating; 

	public String referer;
	public VideoFile vfile;
	
	public VideoAttachment(String _title, String _image, int _oid, int _vid, int _duration) {
		title=_title;
		image=_image;
		oid=_oid;
		vid=_vid;
		duration=_duration;
	}
	
	public VideoAttachment(String _title, String _image, int _oid, int _vid, int _duration, String _akey) {
		title=_title;
		image=_image;
		oid=_oid;
		vid=_vid;
		duration=_duration;
		accessKey=_akey;
		// An empty key is stored as null, so toString omits the key suffix.
		if("".equals(_akey))
			accessKey=null;
	}
	
	public VideoAttachment(VideoFile vf) {
		title=vf.title;
		// Both image and bigImage take the big thumbnail, so getThumbURL and getImageURL return it
		// too.
		image=vf.urlBigThumb;
		oid=vf.oid;
		vid=vf.vid;
		duration=vf.duration;
		bigImage=vf.urlBigThumb;
		vfile=vf;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flag 0 means the loose fields follow, 1 means the VideoFile writes itself;
		// createFromParcel reads this flag to pick the same branch.
		dest.writeInt(vfile==null?0:1);
		if(vfile==null) {
			dest.writeString(title);
			dest.writeString(image);
			dest.writeString(bigImage);
			dest.writeInt(oid);
			dest.writeInt(vid);
			dest.writeInt(duration);
			dest.writeString(accessKey);
		} else {
			vfile.writeToParcel(dest, 0);
		}
	}
	
	public static final Parcelable.Creator<VideoAttachment> CREATOR = new Parcelable.Creator<VideoAttachment>() {
		@Override
		public VideoAttachment createFromParcel(Parcel in) {
			VideoAttachment va;
			int t=in.readInt();
			if(t==0) {
				// Same field order as writeToParcel
				String title=in.readString();
				String image=in.readString();
				String bigImage=in.readString();
				// Java evaluates arguments left to right, so the ints are read as oid, vid,
				// duration and then the key, matching the write order.
				va=new VideoAttachment(title, image, in.readInt(), in.readInt(), in.readInt(), in.readString());
				// bigImage has no constructor parameter, so it is set after construction.
				va.bigImage=bigImage;
			} else {
				va=new VideoAttachment(VideoFile.CREATOR.createFromParcel(in));				
			}
			return va;
		}
	
		@Override
		public VideoAttachment[] newArray(int size) {
			return new VideoAttachment[size];
		}
	};

	@Override
	public View getFullView(Context context) {
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(Context context, View reuse) {
		// reuse is ignored; the view comes from Attachment.getReusableView under the key "video".
		return getView(context, false);
	}

	public View getView(Context context, boolean big) {
		VideoAttachView vav;
		if(!big) {
			vav=(VideoAttachView)Attachment.getReusableView(context, "video");
		} else {
			vav=(VideoAttachView)View.inflate(context, R.layout.attach_video_big, null);
		}
		// Without a VideoFile, a minimal one is assembled from the loose fields so the view has
		// id, owner, title, duration and key.
		if(vfile==null) {
			vav.file=new VideoFile();
			vav.file.vid=vid;
			vav.file.oid=oid;
			vav.file.title=title;
			vav.file.duration=duration;
			vav.file.accessKey=accessKey;
		} else {
			vav.file=vfile;
		}
		Log.i("vk", "get view ref "+referer);
		vav.referer=referer;
		
		vav.findViewById(R.id.video_preview).setLayoutParams(new FrameLayout.LayoutParams(displayW, displayH));

		// The second constructor value is 10 scaled units when paddingAfter is set, otherwise 2;
		// size comes from setViewSize.
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter?10:2));
		lp.breakAfter=breakAfter;
		lp.floating=floating;
		lp.width=displayW;
		lp.height=displayH;

		// The play icon is hidden if either side is under 100 scaled units; a 150 by 90 preview
		// shows none.
		if(displayW<Global.scale(100) || displayH<Global.scale(100)) {
			vav.findViewById(R.id.video_play_icon).setVisibility(View.GONE);
		} else {
			vav.findViewById(R.id.video_play_icon).setVisibility(View.VISIBLE);
		}
		
		// The title shows only above 250 scaled units of width; INVISIBLE keeps its space in the
		// layout.
		if(displayW>Global.scale(250)) {
			vav.findViewById(R.id.attach_title).setVisibility(View.VISIBLE);
		} else {
			vav.findViewById(R.id.attach_title).setVisibility(View.INVISIBLE);
		}
		((TextView)(vav.findViewById(R.id.attach_title))).setText(title);
		
		// Duration is in seconds: 125 gives 2:05, while 3725 gives 1:02:05 from 3725/3600,
		// (3725/60)%60 and 3725%60.
		if(duration<3600) {
			((TextView)(vav.findViewById(R.id.attach_duration))).setText(String.format("%d:%02d", duration/60, duration % 60));
		} else {
			((TextView)(vav.findViewById(R.id.attach_duration))).setText(String.format("%d:%02d:%02d", duration/3600, (duration/60) % 60, duration % 60));			
		}
		// A zero or negative duration hides the label but keeps its space.
		vav.findViewById(R.id.attach_duration).setVisibility(duration>0?View.VISIBLE:View.INVISIBLE);
		
		((ImageView)(vav.findViewById(R.id.video_preview))).setImageBitmap(null);
		vav.setLayoutParams(lp);
		return vav;
	}
	
	@Override
	public void setPaddingAfter(boolean paddingAfter) {
		this.paddingAfter=paddingAfter;
	}
	
	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// A leading 2 is written before the same 0/1 branch flag the Parcel form uses; bigImage is
		// not part of this form.
		os.writeInt(2);
		os.writeInt(vfile==null?0:1);
		if(vfile==null) {
			os.writeUTF(title);
			os.writeUTF(image);
			os.writeInt(oid);
			os.writeInt(vid);
			os.writeInt(duration);
			// writeUTF rejects null, so a missing key is written as an empty string, which the key
			// constructor turns back into null.
			os.writeUTF(accessKey==null?"":accessKey);
		} else {
			vfile.writeToStream(os);
		}
		// Written after either branch, with null again stored as an empty string.
		os.writeUTF(referer!=null?referer:"");
	}

	@Override
	public float getRatio() {
		// Fixed 4:3 ratio, matching the 3200 by 2400 nominal size from getWidth and getHeight.
		return 1.3333334f;
	}

	@Override
	public void setViewSize(float w, float h, boolean newLine, boolean abs) {
		// Rounded to whole pixels; 213.6 by 160.2 becomes 214 by 160.
		displayW=Math.round(w);
		displayH=Math.round(h);
		breakAfter=newLine;
		floating=abs;
	}

	@Override
	public int getWidth() {
		// Nominal constants used for layout, independent of the real thumbnail's size.
		return 3200;
	}

	@Override
	public int getHeight() {
		return 2400;
	}
	
	@Override
	public String getThumbURL() {
		return image;
	}
	
	@Override
	public int getWidth(char size) {
		// The size code is ignored; every size reports the same width.
		return 3200;
	}
	
	@Override
	public String toString() {
		// Owner 1, video 2 and key ab give video1_2_ab; without a key, video1_2.
		return "video"+oid+"_"+vid+(accessKey!=null?"_"+accessKey:"");
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams() {
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter?10:2));
		// Flags are copied only when one is set; otherwise the constructor's values stay.
		if(breakAfter || floating) {
			lp.breakAfter=breakAfter;
			lp.floating=floating;
		}
		lp.width=displayW;
		lp.height=displayH;
		return lp;
	}

	@Override
	public String getImageURL() {
		return image;
	}

	@Override
	public void setImage(View view, Bitmap img, boolean fromCache) {
		((VideoAttachView)view).setImageBitmap(img);
	}

	@Override
	public void clearImage(View view) {
		((VideoAttachView)view).setImageBitmap(null);
	}
}
