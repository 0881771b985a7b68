/*
 * Builds the media picker's bottom bar in code. The first row has cancel and complete buttons, and
 * the complete button carries a selection-count badge. A second, editor row is built on first use,
 * with large cancel and complete buttons around filter, text and crop icons. showEditorAction
 * switches between the rows and moves the one badge view into the visible row's wrapper, while
 * displayCropperAction reuses the first row and hands its clicks to a CropperCallback. Clicks
 * reach the host's Callback unless mIsBlocked is set, and are throttled by a static tap timestamp
 * that every instance and CropperCallback share.
 */
package com.syvitix.androidgvnu.mediapicker.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;
import com.syvitix.androidgvnu.mediapicker.providers.LangProvider;
import com.syvitix.androidgvnu.mediapicker.providers.ResourceProvider;
import com.syvitix.androidgvnu.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;
import com.syvitix.androidgvnu.mediapicker.utils.SelectionContext;

/**
 * Consumes every touch and lays out either the action row or the editor row at the bottom of a
 * FrameLayout parent. Several methods read completeButton, completeText, completeIcon,
 * cancelButton, cancelText, cancelIcon and badge without a null check, and the constructor builds
 * all of them.
 */
public class GalleryPickerFooterView extends RelativeLayout {
	
    /**
     * Bar height in dp, applied by updateSizeByOrientation.
     */
    public static final float SIZE = 48f;
    /**
     * Height in dp of the badge text view inside its wrapper.
     */
    public static final float BADGE_SIZE = 17f;
    /**
     * Height in dp of each badge wrapper; it is taller than the badge, and the wrapper's clipping
     * is off, so the scale and shake animations are not cut off.
     */
    public static final float BADGE_WRAP_SIZE = 21f;

    // Editor action ids: 320 filters, 321 crop, 322 text, 323 contrast
    private static final int[] EDITOR_ACTIONS_LIST;
    static {
    	if (!GalleryPickerUtils.getIsDeviceShitty()){
    	}
    	// The row shows icons in this array's order. Below API 11 the text action 322 is left out,
    	// so only filters and crop are built.
    	EDITOR_ACTIONS_LIST = Build.VERSION.SDK_INT >= 11 
                ? new int[]{ 320, 322, 321 } 
                : new int[]{ 320, 321 };
    }
    
    /**
     * Minimum gap in milliseconds between two accepted taps for checkTapLimit().
     */
    private static final int TAP_LIMIT = 400;
    /**
     * Longer gap passed by the enhance action's click handler.
     */
    private static final int TAP_LIMIT_LONG = 600;
    private static final boolean ENHANCE_DISABLED = true;
    /**
     * Time of the last accepted tap, shared by all footers and cropper callbacks. Zero means no
     * tap has been accepted yet.
     */
    private static long last_tap_time = 0;
    
	/**
	 * Receives button presses. It may be null, in which case each click handler does nothing.
	 */
	private Callback callback;

	private TextView completeText;
	private ImageView completeIcon;
	private TextView cancelText;
	private ImageView cancelIcon;
	private TextView badge;
	/**
	 * Three-dp underline under the filters icon, made visible while filters are showing.
	 */
	private View filterActionBottom;
	private RelativeLayout completeButton;
	private RelativeLayout completeButtonBig;
	private RelativeLayout cancelButtonBig;
	private RelativeLayout cancelButton;
	/**
	 * When non-null, the small cancel and complete buttons call this instead of callback. Set and
	 * cleared only through displayCropperAction.
	 */
	private CropperCallback cropperCallback;
	private LinearLayout editorActions;
	private FrameLayout badgeWrap;
	private RelativeLayout actionButtons;
	private RelativeLayout editorButtons;
	
	/**
	 * When true, a complete-button click calls onRetryPressed instead of onCompletePressed.
	 */
	private boolean mIsRetryShowing;
	/**
	 * Selects the complete label through getCompleteButtonString: 0, 1 or any other value.
	 */
	private int completeButtonType;
	/**
	 * Badge wrapper on the large complete icon; it receives the badge while the editor row is
	 * shown.
	 */
	private FrameLayout secondBadgeWrap;
	
	/**
	 * Last count applied to the badge; -1 means the badge has not been set up yet.
	 */
	private int previousBadge = -1;
    private boolean mIsExtraActionShowing = false;
    private boolean mIsBlocked = false;
    
    /**
     * Last orientation applied by updateSizeByOrientation; -1 forces the first call to set layout
     * params.
     */
    private int mOrientation = -1;
	
	/**
	 * Uses the default 400 ms gap.
	 */
	public static boolean checkTapLimit(){
		return checkTapLimit(TAP_LIMIT);
	}
	
	/**
	 * Accepts a tap only if none was accepted in the last limit milliseconds, and records the time
	 * only on acceptance. With limit 400, taps at 1000, 1300 and 1450 ms give true, false, true:
	 * the 1300 tap is rejected and not recorded, so 1450 is measured from 1000 (450 > 400).
	 */
	public static boolean checkTapLimit(int limit){
		boolean res = true;
		if (last_tap_time != 0 && (System.currentTimeMillis() - last_tap_time) <= limit){
			res = false;
		}
		if (res) last_tap_time = System.currentTimeMillis();
		return res;
	}

	/**
	 * Same as the two-argument constructor, then sets the callback.
	 */
	public GalleryPickerFooterView(Context context, int pCompleteButtonType, Callback callback) {
		this(context, pCompleteButtonType);
		setCallback(callback);
	}
	
	
	/**
	 * Sets the background and bottom-aligned height, then builds and adds the cancel/complete row.
	 * The editor row is not built until showEditorAction first runs.
	 */
	public GalleryPickerFooterView(Context context, int pCompleteButtonType) {
		super(context);
		
		completeButtonType = pCompleteButtonType;

		setBackgroundResource(R.drawable.pe_bottom_bg);

		updateSizeByOrientation(context.getResources().getConfiguration().orientation);
				
		addView(getActionButtonsLayout(context));
	}

	/**
	 * Changes which label the complete button shows and applies it right away.
	 */
	public void setCompleteButtonType(int type){
		completeButtonType = type;
		updateCompleteButtonText(getCompleteButtonString());
	}
	
	/**
	 * Picks the complete button's string id: 1 if the shared utils instance is missing or the type
	 * is 0, 11 for type 1, and 6 for any other type.
	 */
	private int getCompleteButtonString(){
		return GalleryPickerUtils.sharedInstance == null || completeButtonType == 0 ? 1 : completeButtonType == 1 ? 11 : 6;
	}
	
	/**
	 * Makes a one-dp grey vertical line with 8 dp top and bottom margins. The id lets sibling
	 * views anchor LEFT_OF or RIGHT_OF it.
	 */
	private View getDividerView(Context context, int id){
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ActivityClassProvider.dp(1), ViewGroup.LayoutParams.MATCH_PARENT);
 		dividerParams.setMargins(0, ActivityClassProvider.dp(8), 0, ActivityClassProvider.dp(8));

 		View dividerView = new View(context);
		dividerView.setId(id);
		dividerView.setBackgroundColor(Color.rgb(0x5A, 0x5A, 0x5A));
		dividerView.setLayoutParams(dividerParams);
		
		return dividerView;
	}
	
	/**
	 * Wrapper for the badge, with clipping off so the scaled or shaken badge can draw past its
	 * bounds.
	 */
	private FrameLayout getBadgeWrap(Context context){
		FrameLayout res = new FrameLayout(context);
		res.setClipChildren(false);
		res.setClipToPadding(false);
		res.setPadding(ActivityClassProvider.dp(4), 0, ActivityClassProvider.dp(4), 0);
		res.setLayoutParams(new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ActivityClassProvider.dp(BADGE_WRAP_SIZE) ));
		
		return res;
	}
	
	/**
	 * Builds the cancel/complete row only once and caches it in actionButtons; later calls return
	 * the same view. Both buttons are anchored to the centred divider 304, so each fills half the
	 * row.
	 */
	private RelativeLayout getActionButtonsLayout(Context context){
		if (actionButtons != null){
			return actionButtons;
		}
		RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

		actionButtons = new RelativeLayout(context);
		actionButtons.setLayoutParams(rps);

		View dividerView = getDividerView(context, 304);
		RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) dividerView.getLayoutParams();
		dividerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        actionButtons.addView(dividerView, dividerParams);
		
		RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
		leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftButtonParams.addRule(RelativeLayout.LEFT_OF, 304);
		cancelButton = new RelativeLayout(context);
		fillActionButton(context, ButtonType.CANCEL, cancelButton);
        actionButtons.addView(cancelButton, leftButtonParams);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT );
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.RIGHT_OF, 304);
		completeButton = new RelativeLayout(context);
		fillActionButton(context, ButtonType.COMPLETE, completeButton);
        actionButtons.addView(completeButton, lp);
        
        // The text views exist only after both fillActionButton calls, so their max width can be
        // set only here.
        updateButtonsMaxWidth();
		
		return actionButtons;		
	}
	
	/**
	 * Fills one small button with an icon and an uppercase label in a centred horizontal group (id
	 * 288 for cancel, 289 for complete). For the complete button it also creates the badge. It
	 * attaches the click handler and sets the initial enabled state.
	 */
	private void fillActionButton(Context context, final int type, RelativeLayout label){
		int textId = type == ButtonType.CANCEL ? 2 : getCompleteButtonString();
		int imageEnabledId = type == ButtonType.CANCEL ? R.drawable.pe_cancel : R.drawable.pe_ok;
		int imageDisabledId = type == ButtonType.CANCEL ? R.drawable.pe_cancel_disabled: R.drawable.pe_ok_disabled;
		int id = type == ButtonType.CANCEL ? 288 : 289 ;
		
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT );
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		LinearLayout cbl = new LinearLayout(context);
		cbl.setOrientation(LinearLayout.HORIZONTAL);
		cbl.setGravity(Gravity.CENTER);
		cbl.setId(id);
		
		// Enabled text draws light grey and disabled text darker grey; the same enabled state
		// drives the icon's drawable.
		int[][] states = new int[][]{
			    new int[]{ android.R.attr.state_enabled}, // enabled
			    new int[]{-android.R.attr.state_enabled}, // disabled
		};
		
		TextView t_tv = new TextView(context);
		t_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityClassProvider.dp(15));
		t_tv.setSingleLine(true);
		t_tv.setTypeface(ActivityClassProvider.getDefaultTypeface(true));
		t_tv.setText(getLocalizedString(textId).toUpperCase());
		t_tv.setTextColor(new ColorStateList(states, new int[] {0xFFF2F2F2, 0xFF747474}) );
		t_tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
		ImageView i_tv = new ImageView(context);
		// Argument order is disabled (fallback) drawable first, enabled drawable second, as
		// getStateListDrawable expects.
		i_tv.setImageDrawable(getStateListDrawable(imageDisabledId, imageEnabledId));
		i_tv.setLayoutParams(new LinearLayout.LayoutParams(ActivityClassProvider.dp(21), ActivityClassProvider.dp(21)));
				
		int tvOffset = ActivityClassProvider.dp(8);
		float vertTextOffset = .25f;  
		int vertIconOffset = ActivityClassProvider.dp(1);
		if (type == ButtonType.CANCEL){
			t_tv.setPadding(tvOffset, ActivityClassProvider.dp(vertTextOffset), 0, 0);
			cbl.setPadding(0, 0, 0, vertIconOffset);
		} else {
			t_tv.setPadding(tvOffset, ActivityClassProvider.dp(vertTextOffset), 0, 0);
			cbl.setPadding(0, 0, 0, vertIconOffset );
		}
		
		cbl.addView(i_tv);
		cbl.addView(t_tv);
		
		if (type == ButtonType.CANCEL){
			cancelIcon = i_tv;
			cancelText = t_tv;
		} else {
			completeIcon = i_tv;
			completeText = t_tv;
			
			// There is one badge view, created here. showEditorAction later moves it between
			// badgeWrap and secondBadgeWrap.
			badge = new TextView(context);
			badge.setBackgroundResource(R.drawable.pe_badge);
			badge.setTextColor(0xFFFFFFFF);
			badge.setGravity(Gravity.CENTER);
			badge.setPadding(ActivityClassProvider.dp(4), 0, ActivityClassProvider.dp(4), ActivityClassProvider.dp(3));
			badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			badge.setTypeface(ActivityClassProvider.getDefaultTypeface(true));
			
			badge.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ActivityClassProvider.dp(BADGE_SIZE), Gravity.CENTER));
			
			badgeWrap = getBadgeWrap(context);
			badgeWrap.addView( badge );

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) badgeWrap.getLayoutParams();
			// Anchors the badge to the top-right of the icon and label group. The negative left
			// and bottom margins pull it down and in so it overlaps the group's corner.
			rlp.addRule(RelativeLayout.RIGHT_OF, id);
			rlp.addRule(RelativeLayout.ABOVE, id);
			rlp.setMargins(-ActivityClassProvider.dp(5), 0, 0, -ActivityClassProvider.dp(15));
			label.addView( badgeWrap, rlp );
			
			// Runs only before the first badge update. It scales the badge to zero and, through
			// updateBadge, disables the complete button. It must come after completeText and
			// completeIcon are assigned, because updateBadge enables or disables them.
			if (previousBadge == -1) updateBadge(0, true);
					
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT );
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		label.addView(cbl, lp);
		
		// Cancel starts enabled and complete starts disabled until a positive badge count arrives.
		if (type == ButtonType.CANCEL){
			updateCancelButtonEnabled(true);
		} else {
			updateCompleteButtonEnabled(false);
		}
		
		// While cropper mode is active, both buttons go to cropperCallback, which applies its own
		// tap limit. Otherwise only cancel is tap-limited, and complete becomes retry while
		// mIsRetryShowing is set.
		label.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null && !mIsBlocked){
					if (cropperCallback != null){
						if (type == ButtonType.CANCEL) {
							cropperCallback.cancel();
						} else {
							cropperCallback.apply();
						}
					} else if (type == ButtonType.CANCEL) {
						if (checkTapLimit()) callback.onCancelPressed();
					} else if (mIsRetryShowing){
						callback.onRetryPressed();
					} else {
						callback.onCompletePressed();
					}
				}
				
			}
		});
		
		GalleryPickerUtils.instance().setSelector(label);
	}
	
	/**
	 * Builds the editor row once and adds it to this view. The large cancel button (291) sits on
	 * the left and the large complete button (292) on the right, each 68 dp wide. The dividers 305
	 * and 306 are added only when styling is not prevented, and the action icons fill the space
	 * between them.
	 */
	private RelativeLayout getEditorActionsLayout(Context context){
		if (editorButtons != null){
			return editorButtons;
		}
		RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

		editorButtons = new RelativeLayout(context);
		editorButtons.setLayoutParams(rps);

		RelativeLayout.LayoutParams button_params = new RelativeLayout.LayoutParams(ActivityClassProvider.dp(68), ViewGroup.LayoutParams.MATCH_PARENT);
		button_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cancelButtonBig = new RelativeLayout(context);
		fillActionButtonBig(context, ButtonType.CANCEL, cancelButtonBig);
        editorButtons.addView(cancelButtonBig, button_params);
        
        RelativeLayout.LayoutParams button_params2 = new RelativeLayout.LayoutParams(ActivityClassProvider.dp(68), ViewGroup.LayoutParams.MATCH_PARENT);
        button_params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        completeButtonBig = new RelativeLayout(context);
        fillActionButtonBig(context, ButtonType.COMPLETE, completeButtonBig);
        editorButtons.addView(completeButtonBig, button_params2);
		
        if (!SelectionContext.getPreventStyling()){
			View dividerView = getDividerView(context, 305);
			RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) dividerView.getLayoutParams();
			dividerParams.addRule(RelativeLayout.RIGHT_OF, 291);
	        editorButtons.addView(dividerView, dividerParams);
	        
			dividerView = getDividerView(context, 306);
			dividerParams = (RelativeLayout.LayoutParams) dividerView.getLayoutParams();
			dividerParams.addRule(RelativeLayout.LEFT_OF, 292);
	        editorButtons.addView(dividerView, dividerParams);
        }
        
        
        // Second badge wrapper, anchored above and right of the large complete icon (293) with
        // negative margins so it overlaps the icon's corner.
        secondBadgeWrap = getBadgeWrap(context);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) secondBadgeWrap.getLayoutParams();
		rlp.addRule(RelativeLayout.RIGHT_OF, 293);
		rlp.addRule(RelativeLayout.ABOVE, 293);
		rlp.setMargins(-ActivityClassProvider.dp(9), 0, 0, -ActivityClassProvider.dp(9));
		completeButtonBig.addView( secondBadgeWrap, rlp );
        
		editorActions = new LinearLayout(context);
		RelativeLayout.LayoutParams editorActionsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		editorActionsParams.addRule(RelativeLayout.RIGHT_OF, 305);
		editorActionsParams.addRule(RelativeLayout.LEFT_OF, 306);
		fillEdtiorActionsWrap(context, editorActions);		
		editorButtons.addView(editorActions, editorActionsParams);
		addView(editorButtons);
		
		return editorButtons;
	}
	
	/**
	 * The large cancel icon is chosen from SelectionContext when the row is first built. Because
	 * the row is cached, that icon stays the same for the view's lifetime. Both large buttons are
	 * tap-limited.
	 */
	private void fillActionButtonBig(Context context, final int type, RelativeLayout layout){
		int id = type == ButtonType.CANCEL ? 291 : 292;
		int imageId = type == ButtonType.CANCEL ? (SelectionContext.getIsSingleImageShowing() ? R.drawable.pe_big_cancel : R.drawable.pe_mosaic_big) : R.drawable.pe_big_ok;
		
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT );
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setImageResource(imageId);
		if (type == ButtonType.COMPLETE) iv.setId(293);
		
		layout.addView(iv, imageParams);
		
		layout.setId(id);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null && !mIsBlocked){
					if (type == ButtonType.CANCEL){
						if (checkTapLimit()) callback.onBigCancelPressed();
					} else if (checkTapLimit()) {
						callback.onBigCompletePressed();
					}
				}
				
			}
		});
		
		GalleryPickerUtils.instance().setSelector(layout);
	}
	
	
	
	/**
	 * Creates one equally weighted, icon-filled cell per entry in EDITOR_ACTIONS_LIST, in array
	 * order. The filters cell is skipped when the device's GL ES version is below 2.0.
	 */
	private void fillEdtiorActionsWrap(Context context, LinearLayout layout){
		layout.setOrientation(LinearLayout.HORIZONTAL);
    	for(final int action : EDITOR_ACTIONS_LIST){
			
			if (action == 320){
	            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
	            
	            if (!supportsEs2)  continue;
			}
			
			final ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER);
			// The cell forwards setEnabled and isEnabled to its image, so the icon's state
			// drawable shows the enabled state. The cell's own enabled flag is left unchanged, and
			// it stays clickable when disabled.
			FrameLayout wrap = new FrameLayout(context) {
				
				@Override
				public void setEnabled(boolean enabled) {
					image.setEnabled(enabled);
				}
				
				@Override
				public boolean isEnabled() {
					return image.isEnabled();
				}
			};
			wrap.setId(action);
			wrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			wrap.addView( image, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			wrap.setEnabled(false);
			
			GalleryPickerUtils.instance().setSelector(wrap);
			
			// Only the filters cell gets the underline that updateFilterActionButton shows and
			// hides.
			if (action == 320){
				filterActionBottom = new View(context);
				filterActionBottom.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ActivityClassProvider.dp(3), Gravity.BOTTOM));
				filterActionBottom.setBackgroundColor(0xFF33B5E8);
				filterActionBottom.setVisibility(View.INVISIBLE);
				wrap.addView(filterActionBottom);
			}
			
			switch(action){
				case 320:
					image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_filters, R.drawable.pe_icon_filters_selected));
					break;
				case 323:
					image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_contrast, R.drawable.pe_icon_contrast_selected));
					break;
				case 321:
					image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_crop, R.drawable.pe_icon_crop_selected));
					break;
				case 322:
					image.setImageDrawable(getStateListDrawable(R.drawable.pe_icon_text, R.drawable.pe_icon_text_selected));
					break;
			}
			
			wrap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing unless the callback reports that editor actions are
					// available.
					if (callback != null && callback.getEditorActionsAvailable()){
						switch (action) {
							case 320:
								updateFilterActionButton();
								break;
							case 321:
								if (checkTapLimit()) callback.onCropPressed();
								break;
							case 322:
								callback.onTextPressed();
								break;
							case 323:
								// The result is not checked. The call only records the tap time
								// when 600 ms have passed, so the toggle below always runs.
								checkTapLimit(TAP_LIMIT_LONG);
								
								callback.onEnhancePressed(toggleEditorActionEnabled(323));
								break;
						}
					}
				}
			});
			// When styling is prevented the cells are built but not added, so the findViewById
			// lookups later return null and those updates are skipped.
			if (!SelectionContext.getPreventStyling()) layout.addView(wrap);
    	}
	}
	
	/**
	 * Caps each label at half the screen width minus 65 dp. Portrait uses the screen's short side
	 * and landscape its long side. For example, with a 1080 px short side and 195 px for dp(65),
	 * the cap is 540 − 195 = 345 px.
	 */
	public void updateButtonsMaxWidth(){
		int orientation = ResourceProvider.getApplicationContext().getResources().getConfiguration().orientation;
		
		final int screenWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityClassProvider.getScreenMinSize() : ActivityClassProvider.getScreenMaxSize();
		final int maxWidth = screenWidth / 2 - ActivityClassProvider.dp(62 + 3);
		
		if (completeText != null) completeText.setMaxWidth(maxWidth);
		if (cancelText != null) cancelText.setMaxWidth(maxWidth);
	}
	
	/**
	 * Requires a non-null callback. The underline follows the callback's return value: true shows
	 * it, false hides it.
	 */
	public void updateFilterActionButton(){
		boolean result = callback.onFiltersPressed();
		if (filterActionBottom != null) filterActionBottom.setVisibility(result ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Calls the filters callback only when the underline is not already showing, so calling it
	 * twice does not switch filters off.
	 */
	public void showFilters(){
		if (filterActionBottom == null || filterActionBottom.getVisibility() != View.VISIBLE){
			updateFilterActionButton();
		}
	}
	
	/**
	 * Returning true consumes every touch on the bar, so touches do not reach views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	/**
	 * Returns "" when the lookup gives null, so callers can call toUpperCase safely.
	 */
	private String getLocalizedString(int resource){
		String res = LangProvider.getLocalizedString(resource);
		return res != null ? res : "";
		
	}
	
	/**
	 * res[0] is the fallback for all states and res[1], if present, is used when enabled. The
	 * enabled state is added first because StateListDrawable uses the first matching state, and
	 * WILD_CARD matches every state.
	 */
	private StateListDrawable getStateListDrawable(int... res){
		StateListDrawable states = new StateListDrawable();
		if (res.length > 1) states.addState(new int[] { android.R.attr.state_enabled }, getContext().getResources().getDrawable(res[1]));
		if (res.length > 0) states.addState(StateSet.WILD_CARD, getContext().getResources().getDrawable(res[0]));
		return states;
	}
	
	private void setBadge(int value){
		badge.setText(value + "");
	}
	
	public void updateBadgeVisible(boolean v){
		badge.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Animates only on API 12 and above, when animation is requested and the count changed.
	 * Otherwise it sets scale 1 or 0 (visibility below API 12) and the text directly. In both
	 * cases the complete button is enabled only for a count above zero.
	 */
	private void updateBadge(int value, boolean animation){
		if (android.os.Build.VERSION.SDK_INT > 11 && animation && previousBadge != value) 
			updateBadgeAnimated(value);
		else {
			if (android.os.Build.VERSION.SDK_INT > 11){
				badge.setScaleX(value > 0 ? 1 : 0);
				badge.setScaleY(value > 0 ? 1 : 0);
			} else {
				badge.setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
			}
			previousBadge = value;
			setBadge(value);
		}
		
		updateCompleteButtonEnabled(value > 0);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void updateBadgeAnimated(final int value){
		boolean isIncreasing = value > previousBadge;
		boolean isShowing = previousBadge == 0 && value > 0;
		boolean isHiding = previousBadge != 0 && value == 0;
		boolean isAdding = previousBadge == -1;
		
		previousBadge = value;

		if (isAdding) {
			badge.setScaleX(0);
			badge.setScaleY(0);
		} else if (isShowing){
			setBadge(value);
			try {
				final long duration = 97;
				badge.animate().scaleX(1).scaleY(1).setDuration(duration).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					// Pins the final scale when the animation ends.
					@Override
					public void onAnimationEnd(Animator animation) {
						badge.setScaleX(1);
						badge.setScaleY(1);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			} catch (Throwable e){
				Loggable.Error("Cannot show badge animated, setting scale", e);
				badge.setScaleX(1);
				badge.setScaleY(1);
			}
		} else if (isHiding){
			try {
				final long duration = 97;
				badge.animate().scaleX(0).scaleY(0).setDuration(duration).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						badge.setScaleX(0);
						badge.setScaleY(0);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			} catch (Throwable e){
				Loggable.Error("Cannot hide badge animated, setting scale", e);
				badge.setScaleX(0);
				badge.setScaleY(0);
			}
		} else {
			Runnable setter = new Runnable() {
				
				@Override
				public void run() {
					setBadge(value);
				}
			};
			GalleryPickerUtils.instance().bounce(badge, !isIncreasing, setter);
		}
	}
	
	public void updateCompleteButtonText(int resource){
		if (completeText != null) completeText.setText(getLocalizedString(resource).toUpperCase());
	}
	
	public void updateCancelButtonText(int resource){
		if (cancelText != null) cancelText.setText(getLocalizedString(resource).toUpperCase());
	}
	
	public void updateCancelButtonIcon(int resource){
		if (cancelIcon != null) cancelIcon.setImageResource(resource);
	}
	
	/**
	 * Changes the button, text and icon together, and only when the button's state differs, so
	 * repeated calls do nothing.
	 */
	public void updateCompleteButtonEnabled(boolean value){
		if (value != completeButton.isEnabled()) {
			completeButton.setEnabled(value);
			completeText.setEnabled(value);
			completeIcon.setEnabled(value);
		}
	}
	
	/**
	 * One id gives the same drawable in every state; two ids give disabled then enabled drawables.
	 */
	public void updateCompleteButtonIcon(int... res){
		completeIcon.setImageDrawable(getStateListDrawable(res));
	}
	
	public void updateCancelButtonEnabled(boolean value){
		if (value != cancelButton.isEnabled()) {
			cancelButton.setEnabled(value);
			cancelText.setEnabled(value);
			cancelIcon.setEnabled(value);
		}
	}
	
	/**
	 * Public entry to updateBadge; fromClick selects the animated path.
	 */
	public void setBadge(int value, boolean fromClick){
		updateBadge(value, fromClick);
	}
	
	/**
	 * Each lookup may find nothing when a cell was skipped (GL ES below 2.0, API below 11, or
	 * styling prevented); those flags are then ignored.
	 */
	public void updateEditorActionsEnabled(boolean filters, boolean text, boolean crop, boolean enance){
    	if (editorActions != null){
    		View vFilter = editorActions.findViewById(320);
    		if (vFilter != null) vFilter.setEnabled(filters);
    		
    		View vText = editorActions.findViewById(322);
    		if (vText != null) vText.setEnabled(text);
    		
    		View vCrop = editorActions.findViewById(321);
    		if (vCrop != null) vCrop.setEnabled(crop);
    		
    		View vConstrast = editorActions.findViewById(323);
    		if (vConstrast != null) vConstrast.setEnabled(enance);
    	}
    }
    
    public void updateEditorActionEnabled(int action, boolean enabled){
    	if (editorActions != null){
    		View vAction = editorActions.findViewById(action);
    		if (vAction != null) vAction.setEnabled(enabled);
    	}
    }
    
    /**
     * Returns the action's new enabled state, or false when the editor row or the action cell does
     * not exist.
     */
    public boolean toggleEditorActionEnabled(int action){
    	if (editorActions != null){
    		View vAction = editorActions.findViewById(action);
    		if (vAction != null) {
    			vAction.setEnabled(!vAction.isEnabled());
    			return vAction.isEnabled();
    		}
    	}
    	return false;
    }
    
    /**
     * Builds the editor row on first use. It shows exactly one of the two rows and reparents the
     * badge into the visible row's wrapper; a view can have only one parent, so it is detached
     * first.
     */
    public void showEditorAction(boolean show){
    	getEditorActionsLayout(getContext()).setVisibility(show ? View.VISIBLE : View.GONE);
		getActionButtonsLayout(getContext()).setVisibility(!show ? View.VISIBLE : View.GONE);
		
		if (badge.getParent() != null){
			((FrameLayout)badge.getParent()).removeView(badge);
		}
		(show ? secondBadgeWrap : badgeWrap ).addView(badge);
    }
    
    /**
     * A non-null callback enters cropper mode, which shows the small row with the given string ids
     * and keeps complete enabled. Null leaves cropper mode, shows the editor row, restores the
     * default labels and enables complete only when something is selected.
     */
    public void displayCropperAction(CropperCallback onCompleteCallback, int completeText, int cancelText){
    	mIsExtraActionShowing = onCompleteCallback != null; 
    	cropperCallback = onCompleteCallback;
    	showEditorAction(!getIsExtraActionShowing());
    	
    	updateCompleteButtonText(!getIsExtraActionShowing() ? getCompleteButtonString() : completeText);
    	updateCancelButtonText(!getIsExtraActionShowing() ? 2 : cancelText);
    	updateCompleteButtonEnabled(getIsExtraActionShowing() || SelectionContext.getSelectedCount() > 0);
    }

    public void hideCropperAction(){
    	// With a null callback the two ids are not used, because the default labels are applied
    	// instead.
    	displayCropperAction(null, 7, 5);
    }
    
    public boolean getIsExtraActionShowing(){
    	return mIsExtraActionShowing;
    }

	/**
	 * Type codes passed to fillActionButton and fillActionButtonBig.
	 */
	private static final class ButtonType {
		public static final int CANCEL = 0;
		public static final int COMPLETE = 1;
	}
	
	/**
	 * Host hooks for every button. getEditorActionsAvailable gates the editor cells' clicks.
	 */
	public static interface Callback {

		public void onRetryPressed();

		public void onCompletePressed();

		public void onCancelPressed();

		public void onBigCompletePressed();

		/**
		 * The returned value decides whether the filters underline is shown.
		 */
		public boolean onFiltersPressed();

		public void onBigCancelPressed();

		public void onCropPressed();
		
		public void onTextPressed();
		
		public void onEnhancePressed(boolean enabled);
		
		public boolean getEditorActionsAvailable();

	}
	
	/**
	 * Cropper-mode handler. cancel and apply pass through the shared tap limit before calling the
	 * abstract hooks.
	 */
	public static abstract class CropperCallback {
		public abstract void onCropApply();
		
		public abstract void onCropReset();
		
		public void cancel(){
			if (checkTapLimit()) onCropReset();
		}
		
		public void apply(){
			if (checkTapLimit()) onCropApply();
		}
		
	}
	
	/**
	 * While retry shows, the complete button is enabled with the refresh icon and string 4.
	 * Turning retry off disables complete and restores the default label and icons; a later badge
	 * update is what enables it again.
	 */
	public void updateIsRetryShowing(final boolean isShowing) {
		mIsRetryShowing = isShowing;
		updateCompleteButtonEnabled(isShowing);
		updateCompleteButtonText(isShowing ? 4 : getCompleteButtonString());
		updateCompleteButtonIcon(isShowing ? new int[]{R.drawable.pe_refresh} : new int[]{R.drawable.pe_ok_disabled, R.drawable.pe_ok});
	}
	
	/**
	 * While blocked, clicks on the small and large cancel/complete buttons are ignored; the editor
	 * cells still respond.
	 */
	public void setIsBlocked(final boolean isBlocked){
		this.mIsBlocked = isBlocked;
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * Replaces the layout params only on the first call or when the orientation changes. The
	 * params are the same in both orientations: full width, 48 dp tall, at the bottom.
	 */
	public void updateSizeByOrientation(int newOrientation){
		if (mOrientation == -1 || newOrientation != mOrientation){
			this.mOrientation = newOrientation;
			setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ActivityClassProvider.dp(SIZE),
					Gravity.BOTTOM
					));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void shakeBadge() {
		if (android.os.Build.VERSION.SDK_INT >= 12){
			setBadge(SelectionContext.getSelectedCount());
			
			final float severity = 6f;
			final float delimiter = 1.75f;
			
			// The shake amount scales with the badge's measured width, so it is zero before the
			// badge has been laid out.
			final float SHAKE_AMT = badge.getMeasuredWidth() / severity;
			final float SHAKE_AMT2 = SHAKE_AMT / delimiter;
			final float SHAKE_AMT3 = SHAKE_AMT / 2.5f;

			final long duration = 60;
			
			badge.animate().translationX(-SHAKE_AMT3).setDuration(duration).setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					badge.setTranslationX(-SHAKE_AMT3);
					badge.animate().translationX(SHAKE_AMT3).setDuration(duration).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {}
						
						@Override
						public void onAnimationRepeat(Animator animation) {}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							badge.setTranslationX(SHAKE_AMT3);
							badge.animate().translationX(-SHAKE_AMT2).setDuration(duration - 10).setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {}
								
								@Override
								public void onAnimationRepeat(Animator animation) {}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									badge.setTranslationX(-SHAKE_AMT2);
									badge.animate().translationX(SHAKE_AMT2).setDuration(duration - 10).setListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) {}
										
										@Override
										public void onAnimationRepeat(Animator animation) {}
										
										@Override
										public void onAnimationEnd(Animator animation) {
											badge.setTranslationX(SHAKE_AMT2);
											badge.animate().translationX(0).setDuration(duration).setListener(new Animator.AnimatorListener() {
												@Override
												public void onAnimationStart(Animator animation) {}
												
												@Override
												public void onAnimationRepeat(Animator animation) {}
												
												@Override
												public void onAnimationEnd(Animator animation) {
													badge.setTranslationX(0);
												}
												
												@Override
												public void onAnimationCancel(Animator animation) {}
											});
										}
										
										@Override
										public void onAnimationCancel(Animator animation) {}
									});
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {}
							});
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {}
					});
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		}
	}

}
