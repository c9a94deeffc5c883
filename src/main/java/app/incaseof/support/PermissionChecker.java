package app.incaseof.support;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class PermissionChecker {
  
  /**
   * Checks if provided permission is granted to the given activity.
   * @param permission Permission to be checked.
   * @param activity Activity in which to check the permission.
   * @return Whether the provided permission is granted in the activity.
   */
  public final boolean isPermissionGranted(final String permission, final Activity activity) {
    Objects.toString(activity);
    
    // A null activity returns false without calling checkSelfPermission. Otherwise the result is true
    // only for PERMISSION_GRANTED.
    return activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
  }
}
