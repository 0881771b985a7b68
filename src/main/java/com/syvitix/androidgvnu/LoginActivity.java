/*
 * Collects a login and password, runs asynchronous authorization through Auth, and ends with
 * RESULT_OK for its caller on success. doAuth starts an attempt, and authDone receives the
 * outcome, possibly off the UI thread. On success authDone finishes the activity; otherwise it
 * re-enables the form and shows an error. Two sub-screens are opened for results, a validation
 * screen given a URL and a restore screen. onActivityResult routes what they return back into
 * authDone or into the validation screen.
 */
package com.syvitix.androidgvnu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.androidgvnu.ui.Fonts;

import java.util.HashMap;

public class LoginActivity extends VKActivity implements Auth.AuthResultReceiver{
    /**
     * Request codes that tell onActivityResult which sub-screen a result came from.
     */
    private static final int VALIDATION_RESULT = 202;
    private static final int RESTORE_RESULT = 203;

    private ProgressDialog progress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        progress = new ProgressDialog(this);
        progress.setMessage(getResources().getString(R.string.loading));
        progress.setCancelable(false);

        ((EditText)findViewById(R.id.auth_pass)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action on the password field, such as the keyboard's done key, submits
			// the form just like the button.
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				doAuth();
				return true;
			}});
        findViewById(R.id.auth_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				doAuth();				
			}
        });
        findViewById(R.id.auth_forgot).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, RestoreActivity.class);
				startActivityForResult(i, RESTORE_RESULT);
			}
        });
        ((EditText)findViewById(R.id.auth_pass)).setTypeface(Typeface.SANS_SERIF);
        ((TextView)findViewById(R.id.auth_forgot)).setTypeface(Fonts.getRobotoLight());
    }
    private void doAuth(){
    	String login=((EditText)findViewById(R.id.auth_login)).getText().toString();
    	String pass=((EditText)findViewById(R.id.auth_pass)).getText().toString();
    	// If either field is empty, the attempt does nothing and shows no message.
    	if(login.length()==0||pass.length()==0)
    		return;
    	// The button stays disabled until authDone re-enables it on failure, so a second attempt
    	// cannot start while one is pending.
    	findViewById(R.id.auth_btn).setEnabled(false);
    	progress.show();
        progress.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
    	Auth.authorizeAsync(login, pass, this);
    }

	@Override
	public void authDone(final int result, HashMap<String, String> extra) {
		// Success finishes right away on the calling thread. Other results touch views, so they
		// are posted to the UI thread.
		if(result==Auth.REAUTH_SUCCESS){
			setResult(RESULT_OK);
			finish();
		}else{
			runOnUiThread(new Runnable(){
				@Override public void run(){
			    	findViewById(R.id.auth_btn).setEnabled(true);
					progress.dismiss();					
					// A canceled attempt only restores the form and shows no dialog.
					if(result==Auth.REAUTH_CANCELED)
						return;
					// In this case Auth.lastError carries the URL that is handed to the validation
					// screen.
					if(result==Auth.REAUTH_OPEN_BROWSER){
						openBrowser(Auth.lastError);
						return;
					}
					// Only an incorrect password gets the error detail appended. Every other
					// failure is reported with the network error text.
					String msg=getResources().getString(result==Auth.REAUTH_ERROR_INCORRECT_PASSWORD ? R.string.auth_error : R.string.auth_error_network);
					if(result==Auth.REAUTH_ERROR_INCORRECT_PASSWORD)
						msg+=" ("+getResources().getString(R.string.error)+": "+Auth.lastError+")";
					new VKAlertDialog.Builder(LoginActivity.this)
							.setMessage(msg)
							.setTitle(R.string.auth_error_title)
							.setIcon(Build.VERSION.SDK_INT>=11 ? 0 : android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			});
		}
	}
	private void openBrowser(String url){
		Intent i=new Intent(this, ValidationActivity.class);
		i.putExtra("url", url);
		i.putExtra("return_result", true);
		startActivityForResult(i, VALIDATION_RESULT);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		if(requestCode==VALIDATION_RESULT && resultCode==RESULT_OK){
			progress.show();
			// Stores the token, secret and user id returned by the validation screen on a
			// background thread, then reports success through the same path Auth uses.
			new Thread(new Runnable(){
				public void run() {
					Auth.setData(intent.getStringExtra("access_token"), intent.getStringExtra("secret"), intent.getIntExtra("user_id", 0), true);
					authDone(Auth.REAUTH_SUCCESS, null);
				}
			}).start();
		}
		// A successful restore is treated as a completed login.
		if(requestCode==RESTORE_RESULT && resultCode==RESULT_OK){
			authDone(Auth.REAUTH_SUCCESS, null);
		}
		// Result code 1 from the restore screen sends the user to the validation screen at a fixed
		// restore URL.
		if(requestCode==RESTORE_RESULT && resultCode==1){
			String vk_url="https://oauth.vk.com/restore?scope=nohttps,all&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
			openBrowser(vk_url);
		}
	}
}
