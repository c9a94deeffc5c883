/*
 * Asks for a publication password and hands it back to the caller as an activity result. The
 * caller supplies an UpdateInfo under the extra "PublicationRequest". The use button or the
 * keyboard's done action stores the typed text in that object's password field and returns it with
 * RESULT_OK, while cancel and the back key return the object untouched with RESULT_CANCELED. The
 * listeners are registered before pubUpdate is read from the extras, which works because they only
 * run after onCreate returns.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.UpdateInfo;

public class PasswordActivity extends Activity {
	public TextView headerText;
	public TextView planNameText;
	public TextView footerText;
	public EditText passwordField;
	public Button usePasswordButton;
	public Button cancelButton;

	public UpdateInfo pubUpdate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_password);
		
		usePasswordButton = findViewById(R.id.btnUsePassword);
		passwordField = findViewById(R.id.editTextPassword);
		planNameText = findViewById(R.id.textViewAddPlanName);
		cancelButton = findViewById(R.id.btnCancelDownload);
		headerText = findViewById(R.id.textView1);
		footerText = findViewById(R.id.textView3);
		
		Typeface iccTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		
		planNameText.setTypeface(iccTypeFace);
		headerText.setTypeface(iccTypeFace);
		footerText.setTypeface(iccTypeFace);
		usePasswordButton.setTypeface(iccTypeFace);
		cancelButton.setTypeface(iccTypeFace);
		
		usePasswordButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent passResult = new Intent();
	        	String password = passwordField.getText().toString();
	        	// The password is written into the object received from the intent, and the result
	        	// carries that object back under the same key, so the caller reads the password
	        	// from the returned UpdateInfo.
	        	pubUpdate.password = password;
	        	passResult.putExtra("PublicationRequest", pubUpdate);
	    	    setResult(RESULT_OK, passResult);
	    	    finish();		    	
	        }
		});
		
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Only the done action submits, and other editor actions fall through.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                Intent passResult = new Intent();
		        	String password = passwordField.getText().toString();
		        	pubUpdate.password = password;
		        	passResult.putExtra("PublicationRequest", pubUpdate);
		    	    setResult(RESULT_OK, passResult);
		    	    finish();		    	
	            }
	            // Returning false even after finishing leaves the action unconsumed, so the
	            // default editor handling still runs.
	            return false;
	        }
	    });
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent passResult = new Intent();
	        	passResult.putExtra("PublicationRequest", pubUpdate);
	    	    setResult(RESULT_CANCELED, passResult);
	    	    finish();		    	
	        }
		});
		
		final Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	// Extras crossing activities are rebuilt from the bundle, so changes made here reach
	    	// the caller only through the result intent.
	    	pubUpdate = (UpdateInfo) extras.getSerializable("PublicationRequest");
	    	planNameText.setText(pubUpdate.pubTitle);
	    }
	}
	
	/**
     * Overrides the onBackPressed method to close the PasswordActivity
     */
	@Override
	public void onBackPressed() {
		// Back is handled like cancel, so the caller receives the request object along with
		// RESULT_CANCELED rather than an empty result.
		Intent passResult = new Intent();
    	passResult.putExtra("PublicationRequest", pubUpdate);
	    setResult(RESULT_CANCELED, passResult);
	    finish();    
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_password, menu);
		return true;
	}
}
