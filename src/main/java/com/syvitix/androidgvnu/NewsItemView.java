/*
 * Renders one feed entry as a list row: author name, repost header, post text, attachment grids,
 * comment/like/repost counters, an info line and an optional last-comment preview. setData binds
 * an entry once, and reset must unbind it before the view is reused, because setData throws if an
 * entry is still bound. The like button changes the count and flag at once, then a WallLike
 * request either confirms the result or rolls it back; the liking flag allows one request at a
 * time and replays any change made while it runs. The static addAttachments builds attachment
 * views and wires photo taps to openPhotoList and audio views to a shared playlist. A pre-draw
 * listener on the parent drives updateAttachViews for entries with five or more attachments.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.androidgvnu.api.WallLike;
import com.syvitix.androidgvnu.data.Friends;
import com.syvitix.androidgvnu.fragments.PhotoViewerFragment;
import com.syvitix.androidgvnu.ui.FlowLayout;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;

import java.util.ArrayList;

public class NewsItemView extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {
	/**
	 * The bound entry; null means the view is free. setData requires it to be null, and reset sets
	 * it back to null.
	 */
	NewsEntry e = null;
	private TextView retweetName, retweetTime, name, post, retweetText;
	private ImageView retweetPhoto;
	/**
	 * When true, the info line shows a relative date and updateDate keeps it current; when false,
	 * an absolute date is shown and updateDate does nothing.
	 */
	public boolean showDateAgo = true;
	/**
	 * The last relative date written to the info line, which updateDate compares against to skip
	 * redundant rebuilds.
	 */
	String shownDate = "";
	private FlowLayout attachContainer, repostAttachContainer;
	private TextView postComments, postLikes, postReposts;
	private OnInfoUpdateListener updListener;
	/**
	 * Copied from entry.numLikes in setData; like() and updateInfoLine work on e.numLikes instead.
	 */
	int nlikes = 0;
	private ListImageLoaderWrapper imgLoader;
	boolean imgRemoved = true;
	/**
	 * In photos mode, setData leaves the post text, counter buttons and repost attachments
	 * untouched, and the info line is prefixed with a tagged-photo count.
	 */
	private boolean photosMode = false;
	
	public NewsItemView(Context context) {
		super(context);
	}

	public NewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public void onFinishInflate() {
		attachContainer = (FlowLayout) findViewById(R.id.post_attach_container);
		repostAttachContainer = (FlowLayout) findViewById(R.id.post_repost_attach_container);
		postComments = (TextView) findViewById(R.id.post_comments);
		postLikes = (TextView) findViewById(R.id.post_likes);
		postReposts = (TextView) findViewById(R.id.post_reposts);
		retweetName = (TextView) findViewById(R.id.post_retweet_name);
		retweetTime = (TextView) findViewById(R.id.post_retweet_time);
		retweetPhoto = (ImageView) findViewById(R.id.post_retweet_photo);
		name = (TextView) findViewById(R.id.poster_name_view);
		retweetText = (TextView) findViewById(R.id.post_retweet_text);		
		post = (TextView) findViewById(R.id.post_view);
		int k = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("fontSize", "0"));
		post.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + (2 * k));
		retweetText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + (2 * k));
		
		// Listeners are attached only when the layout has a comments button. They read the field e
		// at click time, so they act on whichever entry is bound then.
		if (findViewById(R.id.post_comments) != null) {
			postComments.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					// Opens PostViewFragment for this entry with the comment flag set.
					args.putParcelable("entry", e);
					args.putBoolean("comment", true);
					Navigate.to("PostViewFragment", args, (Activity)getContext());
				}
			});
			
			postLikes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// flag 8: liked by the current user
					like(!e.flag(8));
				}
			});
			
			postReposts.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens RepostActivity with the bound entry passed as the "post" extra.
					Intent i = new Intent(getContext(), RepostActivity.class);
					i.putExtra("post", e);
					getContext().startActivity(i);
				}
			});
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		((View) getParent()).getViewTreeObserver().addOnPreDrawListener(this);
	}
	
	@Override
	public void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(this);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Must run before setData can bind another entry. Clearing liking lets the next entry start
	 * its own like request; a pending reply for the old entry is then ignored, because its
	 * callback finds e null.
	 */
	public void reset() {
		liking = false;
		e = null;
		attViews.clear();
		audioPlaylist = null;
		photoClickListener = null;
		attachContainer.resetParams();
	}
	
	private static void logtime(long t) {
		Log.d("vk", "- "+(System.currentTimeMillis()-t));
	}

	/**
	 * Throws IllegalStateException if an entry is still bound. A missing userName is replaced
	 * inside the entry itself, so later readers of the entry also see "DELETED".
	 */
	public void setData(NewsEntry entry, boolean photosMode, ListImageLoaderWrapper imgLoader) {
		this.imgLoader = imgLoader;
		this.photosMode = photosMode;
		if (this.e != null)
			throw new IllegalStateException();
		this.e = entry;
		if (this.e.userName == null)
			this.e.userName = "DELETED";
		name.setText(this.e.userName);

		if (e.type == 0) {
			// flag 32: entry is a repost
			if (e.flag(32)) {
				retweetName.setVisibility(View.VISIBLE);
				retweetPhoto.setVisibility(View.VISIBLE);
				retweetTime.setVisibility(View.VISIBLE);
				retweetName.setText(e.retweetUserName);
				String rtime;
				// retweetOrigTime selects the label: -1 shows the photo string, -2 the video
				// string, a positive value a relative date, and zero or other negatives nothing.
				if (e.retweetOrigTime == -1)
					rtime = getResources().getString(R.string.photo);
				else if (e.retweetOrigTime == -2)
					rtime = getResources().getString(R.string.video);
				else if (e.retweetOrigTime > 0)
					rtime = Global.langDateRelative(e.retweetOrigTime,getResources());
				else
					rtime = "";
				retweetTime.setText(rtime);
				if (this.e.retweetText != null && this.e.retweetText.length() > 0) {
					retweetText.setVisibility(View.VISIBLE);
					retweetText.setText(this.e.displayableRetweetText);
				} else
					retweetText.setVisibility(View.GONE);
			} else {
				retweetName.setVisibility(View.GONE);
				retweetPhoto.setVisibility(View.GONE);
				retweetTime.setVisibility(View.GONE);
				retweetText.setVisibility(View.GONE);
			}
		} else if (findViewById(R.id.post_retweet_name) != null) {
			retweetName.setVisibility(View.GONE);
			retweetPhoto.setVisibility(View.GONE);
			retweetTime.setVisibility(View.GONE);
			retweetText.setVisibility(View.GONE);
		}
		
		Log.i("vk", "Attachments = "+this.e.attachments);
		
		if (!photosMode) {
			// Entries with flag 16 draw their text in the hint colour instead of the main text
			// colour.
			if (e.flag(16)) {
				post.setTextColor(getResources().getColorStateList(
						R.color.hint));
			} else {
				post.setTextColor(getResources().getColorStateList(
						R.color.main_text));
			}
			post.setText(this.e.displayablePreviewText);
		}
		nlikes = entry.numLikes;

		// Types 6, 7 and 9 hide the counter row. Other types show the post text only when it is
		// non-empty, and hide the repost button for type 4.
		if (e.type == 6 || e.type == 7 || e.type == 9) {
			if (!photosMode) {
				postLikes.setVisibility(View.GONE);
				postComments.setVisibility(View.GONE);
				postReposts.setVisibility(View.GONE);
				findViewById(R.id.post_divider).setVisibility(View.GONE);
			}
		} else {
			post.setVisibility(this.e.text.length()==0 ? View.GONE : View.VISIBLE);
			if (!photosMode) {
				postLikes.setVisibility(View.VISIBLE);
				postComments.setVisibility(View.VISIBLE);
				postReposts.setVisibility(e.type==4 ? View.GONE : View.VISIBLE);
				if (findViewById(R.id.post_divider) != null)
					findViewById(R.id.post_divider).setVisibility(View.VISIBLE);
			}
		}

		// Old attachment views are recycled first, so neither container keeps children from the
		// previously bound entry.
		resetAttachments();
		if (e.attachments.size() > 0) {
			attachContainer.setVisibility(View.VISIBLE);
			addAttachments(this, e.attachments, e, R.id.post_attach_container);
		} else {
			attachContainer.setVisibility(View.GONE);
		}
		if (!photosMode) {
			if (e.repostAttachments.size() > 0) {
				repostAttachContainer.setVisibility(View.VISIBLE);
				addAttachments(this, e.repostAttachments, e, R.id.post_repost_attach_container);
			} else {
				repostAttachContainer.setVisibility(View.GONE);
			}
		}
		
		updateInfoLine();
		

		// The last-comment block is inflated on first use and placed below the comments button.
		// Later entries without a last comment only hide it. The regex turns mention markup such
		// as [id123|Name] into Name before emoji replacement.
		if (e.lastComment != null) {
			View lcv = findViewById(R.id.post_ncomment);
			if (lcv == null) {
				lcv = View.inflate(getContext(), R.layout.ncomment, null);
				lcv.setId(R.id.post_ncomment);
				lcv.setClickable(false);
				lcv.setFocusable(false);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.post_comments);
				lcv.setLayoutParams(lp);
				addView(lcv);
			}
			lcv.setVisibility(View.VISIBLE);
			((TextView) lcv.findViewById(R.id.ncomm_comment)).setText(Global.replaceEmoji(Global.replaceHTML(e.lastComment).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2")));
			((TextView) lcv.findViewById(R.id.ncomm_user)).setText(e.lastCommentUserName);
			((TextView) lcv.findViewById(R.id.ncomm_time)).setText(Global.langDate(getResources(), e.lastCommentTime));
			// The commenter photo URL is only stored as a tag here, not loaded.
			lcv.findViewById(R.id.ncomm_photo).setTag(e.lastCommentUserPhoto);
			// More than one comment uses the plural "last of N" text; any other count uses the
			// single-comment string.
			if (e.numComments > 1)
				((TextView)findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, e.numComments, getResources()));
			else
				((TextView)findViewById(R.id.ncomm_ntext)).setText(R.string.comments_one_comment);
		} else if (findViewById(R.id.post_ncomment) != null) {
			findViewById(R.id.post_ncomment).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLayout(boolean c, int l, int t, int r, int b) {
			// Times the superclass layout and logs the elapsed milliseconds.
			long tm = System.currentTimeMillis();
			super.onLayout(c, l, t, r, b);
			Log.i("vk", "Layout = "+(System.currentTimeMillis()-tm));
	}

	/**
	 * Hands every child tagged with a String to Attachment.reuseView before emptying the
	 * container. The repost container is handled only when the main container exists.
	 */
	public void resetAttachments() {
		if (attachContainer != null) {
			for (int i = 0; i < attachContainer.getChildCount(); i++) {
				View att = attachContainer.getChildAt(i);
				if (att.getTag() != null && att.getTag() instanceof String)
					Attachment.reuseView(att, att.getTag().toString());
			}
			attachContainer.removeAllViews();
			if (repostAttachContainer != null) {
				for (int i = 0; i < repostAttachContainer.getChildCount(); i++) {
					View att = repostAttachContainer.getChildAt(i);
					if (att.getTag() != null && att.getTag() instanceof String)
						Attachment.reuseView(att, att.getTag().toString());
				}
				repostAttachContainer.removeAllViews();
			}
		}
	}

	/**
	 * Works in two passes. The first pass collects all non-album photos and audio files, so each
	 * photo tap can open the whole photo list and each audio view gets the full playlist. The
	 * second pass builds one view per attachment: list views when e is given, full views
	 * otherwise. idx counts photos only, so attachments [audio, photo, photo] give the photos
	 * indices 0 and 1.
	 */
	public static void addAttachments(final View item, ArrayList<Attachment> atts, final NewsEntry e, final int containerID) {
		Log.i("vk", "begin add atts");
		long t = System.currentTimeMillis();
		int pi = 0,ai=0;
		final ArrayList<Photo> photos = new ArrayList<Photo>();
		final ArrayList<AudioFile> audios = new ArrayList<AudioFile>();
		int nPhotos = 0;
		for (Attachment a : atts) {
			if (a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)) {
				nPhotos++;
				photos.add(new Photo((PhotoAttachment) a));
			}
			if (a instanceof AudioAttachment) {
				AudioAttachment aa = ((AudioAttachment) a);
				aa.referer = "comments";
				audios.add(new AudioFile(aa.aid, aa.oid, aa.artist, aa.title, aa.duration, null));
			}
		}
		// The playlist is null when the list contains no audio attachments.
		AudioFile[] audioPlaylist = audios.size()>0 ? audios.toArray(new AudioFile[audios.size()]) : null;
		View thumb = null;
		for (final Attachment a : atts) {
			if (a == null) continue;
			final int idx = pi;
			View attView;
			if (e != null)
				attView = a.getViewForList(item.getContext(), null);
			else
				attView = a.getFullView(item.getContext());
			logtime(t);
			if (nPhotos > 0 && a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)) {
				attView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {openPhotoList(idx, v, photos, e, item, containerID);}
				});
				pi++;
				// A lone photo is scaled with FIT_START, so it aligns to the start edge rather
				// than the centre.
				if (nPhotos == 1)
					((ImageView)attView).setScaleType(ImageView.ScaleType.FIT_START);
			}
			if (a instanceof AudioAttachment) {
				AudioAttachView aav = (AudioAttachView)attView;
				aav.playlist = audioPlaylist;
				aav.playlistPos = ai;
				ai++;
			}
			if (a instanceof VideoAttachment)
				((VideoAttachment)a).referer = "comments";
			// Only the last thumb or document view is kept. After the loop it gets breakAfter, so
			// FlowLayout starts a new line after it.
			if (a instanceof ThumbAttachment || a instanceof DocumentAttachment)
				thumb = attView;
			logtime(t);
			((ViewGroup) item.findViewById(containerID)).addView(attView);
			logtime(t);
		}
		if (thumb != null) {
			FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) thumb.getLayoutParams();
			if (lp != null) {
				lp.breakAfter = true;
				thumb.setLayoutParams(lp);
			}
		}
		logtime(t);
		Log.i("vk", "end add atts");
	}

	/**
	 * Does nothing for type 8. Otherwise it builds the date text, appends a privacy or pinned
	 * icon, sets the counter numbers, padding and selected states, and then notifies the listener.
	 */
	protected void updateInfoLine() {
		if (e.type != 8) {
			CharSequence infoHtml;
			if (showDateAgo) {
				if (photosMode) {
					// The relative date is cached in shownDate so updateDate can tell when the text
					// actually changes.
					infoHtml = Global.langPlural(Friends.getFromAll(e.ownerID).female ? R.array.photos_tagged_short_f : R.array.photos_tagged_short_m, e.postID, getResources()) + ", "+(this.shownDate=Global.langDateRelative(e.time, getResources()));
				} else {
					// The relative date is stored in shownDate for the same updateDate comparison.
					infoHtml = this.shownDate = Global.langDateRelative(e.time, getResources());
				}
			} else {
				infoHtml = Global.langDate(getResources(), e.time);
			}
			// flag 512: friends only, flag 1024: pinned
			if (e.flag(512) || e.flag(1024)) {
				SpannableStringBuilder bldr = new SpannableStringBuilder(infoHtml);
				// The one-character "F" is covered by an ImageSpan, so the icon appears inline
				// after a space. When both flags are set, the friends-only icon wins.
				Spannable sp = Spannable.Factory.getInstance().newSpannable("F");
				Drawable d = getResources().getDrawable(e.flag(512) ? R.drawable.ic_post_friendsonly : R.drawable.ic_post_pinned);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				sp.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
				bldr.append(" ");
				bldr.append(sp);
				infoHtml = bldr;
			}
			
			// A zero count shows no number and no drawable padding, and uses 20 instead of 15
			// scaled units of side padding.
			int padContent = Global.scale(15);
			int padEmpty = Global.scale(20);
			
			if (e.type != 6 && e.type != 7 && e.type != 9) {
				if (e.numComments > 0) {
					((TextView) findViewById(R.id.post_comments)).setText(e.numComments + "");
						((TextView) findViewById(R.id.post_comments)).setCompoundDrawablePadding(Global.scale(10));
						findViewById(R.id.post_comments).setPadding(padContent, 0, padContent, 0);
				} else {
					((TextView) findViewById(R.id.post_comments)).setText("");
					((TextView) findViewById(R.id.post_comments)).setCompoundDrawablePadding(0);
					findViewById(R.id.post_comments).setPadding(padEmpty, 0, padEmpty, 0);
				}
				if (e.numLikes > 0) {
					((TextView) findViewById(R.id.post_likes)).setText(e.numLikes + "");
					((TextView) findViewById(R.id.post_likes)).setCompoundDrawablePadding(Global.scale(10));
					findViewById(R.id.post_likes).setPadding(padContent, 0, padContent, 0);
				} else {
					((TextView) findViewById(R.id.post_likes)).setText("");
					((TextView) findViewById(R.id.post_likes)).setCompoundDrawablePadding(0);
					findViewById(R.id.post_likes).setPadding(padEmpty, 0, padEmpty, 0);
				}
				if (e.numRetweets > 0) {
					((TextView) findViewById(R.id.post_reposts)).setText(e.numRetweets + "");
					((TextView) findViewById(R.id.post_reposts)).setCompoundDrawablePadding(Global.scale(10));
					findViewById(R.id.post_reposts).setPadding(padContent, 0, padContent, 0);
				} else {
					((TextView) findViewById(R.id.post_reposts)).setText("");
					((TextView) findViewById(R.id.post_reposts)).setCompoundDrawablePadding(0);
					findViewById(R.id.post_reposts).setPadding(padEmpty, 0, padEmpty, 0);
				}
	
				// Flag 8 selects the likes button and flag 4 selects the reposts button.
				findViewById(R.id.post_likes).setSelected(e.flag(8));
				findViewById(R.id.post_reposts).setSelected(e.flag(4));
			}
			((TextView) findViewById(R.id.post_info_view)).setText(infoHtml);

			// Fires after every rebuild of the info line, including rebuilds triggered by likes
			// and date refreshes.
			if (updListener != null)
				updListener.onInfoUpdate(this, e);
		}
	}

	public interface OnInfoUpdateListener {
		public void onInfoUpdate(NewsItemView view, NewsEntry entry);
	}

	public void setOnInfoUpdateListener(OnInfoUpdateListener l) {
		updListener = l;
	}

	/**
	 * Pairs an attachment's layout rectangle with its view, which is created later by
	 * updateAttachViews.
	 */
	private static class AttachmentViewInfo {
		Rect rect;
		View view;
	}

	private ArrayList<AttachmentViewInfo> attViews = new ArrayList<AttachmentViewInfo>();
	protected AudioFile[] audioPlaylist;
	protected OnClickListener photoClickListener;

	/**
	 * For entries with at least five attachments, creates views for records that have none yet and
	 * whose rect top lies inside the visible part of the container. bOffset is height minus hidden
	 * bottom minus container top: with height 1000, 300 cut off and container top 200, records
	 * with top ≤ 500 get views. i indexes e.attachments in step with attViews, so both lists must
	 * share order.
	 */
	private void updateAttachViews() {
		if (getParent() != null && e != null) {
			if (e.attachments.size() >= 5) {
				int bOffset = getHeight() - getInvisPartBottom();
				bOffset -= attachContainer.getTop();
				int i = 0;
				for (AttachmentViewInfo info : attViews) {
					if (info.view == null && info.rect.top <= bOffset) {
						Attachment att = e.attachments.get(i);
						final View view = att.getViewForList(getContext(), null);
						info.view = view;
						if (view instanceof AudioAttachView) {
							AudioAttachment aa = (AudioAttachment) att;
							// Matches the audio by oid and aid to set its playlist position. If
							// nothing matches, playlistPos keeps its earlier value.
							for (int j = 0; j < audioPlaylist.length; j++)
								if (audioPlaylist[j].oid == aa.oid && audioPlaylist[j].aid == aa.aid) {
									((AudioAttachView) view).playlistPos = j;
									break;
								}
							((AudioAttachView) view).playlist = audioPlaylist;
						}
						if (att instanceof PhotoAttachment && !(att instanceof AlbumAttachment)) {
							// The attachment index is stored under photo_image for the shared
							// photoClickListener.
							view.setTag(R.id.photo_image, i);
							view.setOnClickListener(photoClickListener);
						}
						attachContainer.addView(view);
					
						if (att instanceof AlbumAttachment) {
							String src = ((PhotoAttachment) att).getThumbURL();
							// A cached bitmap is shown without animation. Otherwise a solid
							// placeholder colour is drawn, darker in photos mode.
							if (imgLoader.isAlreadyLoaded(src) && imgLoader.get(src) != null) {
								((ImageView)view.findViewById(R.id.attach_album_image)).setImageBitmap(imgLoader.get(src));
								((PhotoAttachment.FixedSizeImageView)view.findViewById(R.id.attach_album_image)).dontAnimate();
							} else {
								((ImageView)view.findViewById(R.id.attach_album_image)).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
							}
						} else if (att instanceof PhotoAttachment) {
							String src = ((PhotoAttachment) att).getThumbURL();
							if (imgLoader.isAlreadyLoaded(src) && imgLoader.get(src) != null) {
								((ImageView)view).setImageBitmap(imgLoader.get(src));
								((PhotoAttachment.FixedSizeImageView)view).dontAnimate();
							} else {
								((ImageView)view).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
							}
						} else if (att instanceof VideoAttachment) {
							String src = ((VideoAttachment)att).image;
							// Video previews are set only when already cached; otherwise the view
							// is left as built.
							if (imgLoader.isAlreadyLoaded(src)) {
								((VideoAttachView)view).setImageBitmap(imgLoader.get(src));
							}
						}
					}
					i++;
				}
			}
		}
	}
	
	/**
	 * Returns how far this view's bottom extends past the parent's height, for example 1200 − 900
	 * = 300. It returns 0 when the bottom is within the parent.
	 */
	private int getInvisPartBottom() {
		int pHeight = ((View)getParent()).getHeight();
		int invisPart = 0;
		if (getBottom() > pHeight)
			invisPart = getBottom()-pHeight;
		return invisPart;
	}
	
	private int getInvisPartTop() {
		// Returns how far this view starts above the parent's top; a top of −50 gives 50 and a
		// non-negative top gives 0.
		return -Math.min(0, getTop());
	}

	@Override
	public boolean onPreDraw() {
		if (getParent() != null)
			updateAttachViews();
		// Returning true lets the pending draw proceed.
		return true;
	}
	
	/**
	 * Needs a bound entry. Rebuilds the info line only when the relative text changes, such as
	 * from "5 minutes ago" to "6 minutes ago".
	 */
	public void updateDate() {
		if (!showDateAgo) return;
		String t = Global.langDateRelative(e.time, getResources());
		if (!shownDate.equals(t)) {
			updateInfoLine();
			shownDate = t;
		}
	}
	
	public void updateLikes() {
		updateInfoLine();
	}
	
	/**
	 * Counts image attachments across the repost attachments first, then the own ones, and returns
	 * the child at the matching attachment index. This assumes each container holds one child per
	 * attachment in order. With two repost images, idx 2 returns the first own image; a too-large
	 * idx returns null.
	 */
	public View getImageAttachView(int idx) {
		int cnt=0, i=0;
		for (Attachment att : e.repostAttachments) {
			if (att instanceof ImageAttachment) {
				if (cnt==idx) {
					return repostAttachContainer.getChildAt(i);
				}
				cnt++;
			}
			i++;
		}
		i=0;
		for (Attachment att : e.attachments) {
			if (att instanceof ImageAttachment) {
				if (cnt==idx) {
					return attachContainer.getChildAt(i);
				}
				cnt++;
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Records each photo's screen bounds and how much the list parent clips its top, for the
	 * viewer. Children are paired with photos by position, up to the smaller count. The tapped
	 * thumbnail's bitmap is shared through PhotoViewerFragment.sharedThumb. Only types 6, 7 and 9
	 * with postID > 5 also pass the feed entry.
	 */
	private static void openPhotoList(int index, View view, ArrayList<Photo> photos, NewsEntry e, View container, int vID) {
		ViewGroup attachContainer = (ViewGroup)container.findViewById(vID);
		for (int i=0;i<Math.min(attachContainer.getChildCount(), photos.size());i++) {
			View v = attachContainer.getChildAt(i);
			int[] pos = new int[2];
			v.getLocationOnScreen(pos);
			photos.get(i).viewBounds = new Rect(pos[0], pos[1], pos[0]+v.getWidth(), pos[1]+v.getHeight());
			
			int top = ViewUtils.getViewOffset(v, (View)container.getParent()).y;
			// A negative offset means the view starts above the parent, so the clip equals that
			// distance; otherwise it is 0.
			photos.get(i).viewClipTop = top<0 ? -top : 0;
		}
		if (e!=null && (e.type==6 || e.type==7 || e.type==9) && e.postID>5) {
			Bundle args = new Bundle();
			Drawable d = ((ImageView)attachContainer.getChildAt(index)).getDrawable();
			if(d != null && d instanceof BitmapDrawable)
				PhotoViewerFragment.sharedThumb = ((BitmapDrawable)d).getBitmap();
			args.putInt("orientation", view.getResources().getConfiguration().orientation);
			args.putParcelableArrayList("list", photos);
			args.putInt("position", index);
			args.putParcelable("feed_entry", e);
			// Photos-mode rows ask the viewer for a dark background.
			if (container instanceof NewsItemView && ((NewsItemView)container).photosMode)
				args.putInt("bg_color", 0xff1a1a1a);
			Navigate.to("PhotoViewerFragment", args, (Activity)container.getContext(), true, -1, -1);
		} else {
			Drawable d = ((ImageView)attachContainer.getChildAt(index)).getDrawable();
			if(d != null && d instanceof BitmapDrawable)
				PhotoViewerFragment.sharedThumb = ((BitmapDrawable)d).getBitmap();
			Bundle args = new Bundle();
			args.putInt("orientation", view.getResources().getConfiguration().orientation);
			args.putParcelableArrayList("list", photos);
			args.putInt("position", index);
			if (container instanceof NewsItemView && ((NewsItemView)container).photosMode)
				args.putInt("bg_color", 0xff1a1a1a);
			Navigate.to("PhotoViewerFragment", args, (Activity)container.getContext(), true, -1, -1);
		}
	}
	
	private void like(final boolean liked) {
		// The flag and count change immediately, before the server answers.
		e.flag(8, liked);
		if (liked)
			e.numLikes++;
		else
			e.numLikes--;
		updateInfoLine();
		// While a request runs, further taps change only local state. On success, the callback
		// compares the final flag with the request's value and sends one more request if they
		// differ.
		if (!liking) {
		liking = true;
		// The owner and post ids are captured so callbacks ignore replies that arrive after the
		// view is reset or bound to another post.
		final int lOid = e.ownerID, lPid = e.postID;
		new WallLike(liked, e.ownerID, e.postID, false, e.type, 0, "").setCallback(new WallLike.Callback() {
			
			@Override
			public void success(int likes, int retweets, int postID) {
				if (e != null && lOid==e.ownerID && lPid==e.postID) {
					e.numLikes = likes;
					// Server counts replace the local ones; the repost count is taken only when
					// liking.
					if (liked) e.numRetweets = retweets;
					liking = false;
					if (e.flag(8) != liked) // Did a change during request?
						post(new Runnable() { public void run() { like(e.flag(8)); } });
					else
						post(new Runnable() { public void run() { updateInfoLine(); } });
				}
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				// Undoes the immediate change to the count and flag, then shows an error toast on
				// the UI thread.
				if (e != null && lOid==e.ownerID && lPid==e.postID) {
					if (liked)
						e.numLikes--;
					else
						e.numLikes++;
					e.flag(8, !liked);
					liking = false;
					post(new Runnable() { public void run() {
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						updateInfoLine(); }
					});
				}
			}
		}).exec();
		}
	}
	
	/**
	 * True while a WallLike request is pending; reset clears it.
	 */
	private boolean liking = false;
}
