/*
 * Shows the splash layout, requests whichever of the phone-state and storage permissions are
 * missing, and then opens MainActivity and closes itself. Every path ends in startMainActivity:
 * directly when nothing is missing, after the permission result, from the dialog's OK button, or
 * on return from the settings page.
 */
package com.obsator.incaseof;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.PermissionChecker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static, so it counts permission callbacks across instances; it is not read in this class.
     */
    public static int permissionResultCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The content view is set here so that onCreate and later configuration changes inflate
        // the layout the same way.
        onConfigurationChanged(getResources().getConfiguration());

        PermissionChecker permissionChecker = new PermissionChecker();

        // Storage is checked through READ_EXTERNAL_STORAGE alone, but WRITE_EXTERNAL_STORAGE is
        // requested alongside it. All three branches share request code 200, which
        // onRequestPermissionsResult handles.
        if (!permissionChecker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE, this)
                && !permissionChecker.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 200);

        } else if (!permissionChecker.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 200);

        } else if (!permissionChecker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE, this)) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 200);
        }else{
            startMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionResultCount++;
        switch (requestCode) {
            case 200:
                int notSetPermissionsCount = 0;
                for(int i=0;i< permissions.length;i++){
                    // A denial counts only when the system would still show a rationale. A
                    // permission refused with "don't ask again" returns false and does not trigger
                    // the dialog.
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                        boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                        if(showRationale){
                            notSetPermissionsCount++;
                        }
                    }
                }
                // For example, if phone state is denied once and storage is granted, the count is
                // 1 and the dialog appears. If nothing counts, MainActivity starts at once.
                if(notSetPermissionsCount>0){
                    // OK continues to MainActivity. Settings leaves this screen open behind the
                    // settings page and continues once the user comes back from it.
                    MaterialAlertDialogBuilder adialog = new MaterialAlertDialogBuilder(this, 0);
                    adialog.setTitle(R.string.app_name);
                    adialog.setMessage("Not all permissions are set.\n\nPlease consider approving all the permissions asked by going into Settings and grant permissions there.");
                    adialog.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 200);
                        }
                    });
                    adialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick ( DialogInterface dialog, int id){
                            startMainActivity();
                        }
                    });
                    adialog.show ( );
                }else{
                    startMainActivity();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        startMainActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_splash);

    }

    public final void startMainActivity(){
        // The Handler is created on the calling thread, which is the main thread for every caller
        // here. After 2000 ms it starts MainActivity and finishes the splash, so back navigation
        // does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }, 2000);

    }
}
