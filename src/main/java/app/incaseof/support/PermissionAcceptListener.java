/*
 * A dialog button handler that takes the user from a permission prompt to this app's details page
 * in the system settings; it holds the activity it launches from and ignores which button was
 * pressed.
 */
package app.incaseof.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the app's page in the system Settings, where the permissions the user declined can be granted.
 */
public class PermissionAcceptListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  
  public PermissionAcceptListener( Activity activity ) {
    this.activity = activity;
  }
  
  @Override
  public void onClick( DialogInterface dialog , int which ) {
    Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
    // The "package" URI with this app's package name makes the settings open this app's own page
    // rather than a list of apps.
    intent.setData( Uri.fromParts( "package" , this.activity.getPackageName() , null ) );
    this.activity.startActivity( intent );
  }
}
