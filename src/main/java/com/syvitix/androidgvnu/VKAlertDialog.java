/*
 * AlertDialog subclass whose Builder post-processes every dialog it shows or creates. Each one
 * gets a transparent window background. Unless setCancelable(false) was called, it also closes on
 * a touch outside.
 */
package com.syvitix.androidgvnu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class VKAlertDialog extends AlertDialog {
	
	public VKAlertDialog(Context context) {
		super(context);
	}
	
	public VKAlertDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public VKAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public static class Builder extends AlertDialog.Builder {
		
		/**
		 * Mirrors the value last passed to setCancelable so show and create can read it back;
		 * starts true.
		 */
		boolean isCancelable = true;

		public Builder(Context ctx) {
			super(ctx);
			init(ctx);
		}

		public Builder(Context ctx, int theme) {
			super(ctx, theme);
			init(ctx);
		}
		
		private void init(Context ctx) {
		}
		
		@Override
		public android.app.AlertDialog.Builder setCancelable(boolean cancelable) {
			isCancelable = cancelable;
			return super.setCancelable(cancelable);
		}
		
		@Override
		public AlertDialog show() {
			AlertDialog ad = super.show();
			// Outside touches only cancel when the builder was left cancelable, so a
			// setCancelable(false) dialog stays modal.
			if(isCancelable) {
				ad.setCanceledOnTouchOutside(true);
			}
			// Done after super.show(), so the dialog's window exists when its background is
			// replaced.
			ad.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			return ad;
		}
		
		@Override
		public AlertDialog create() {
			AlertDialog ad = super.create();
			if(isCancelable) {
				ad.setCanceledOnTouchOutside(true);
			}
			ad.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			return ad;
		}
	}
	
}
