/*
 * Wraps a Context to read a bundled asset into a string, look up the device's Android ID and read
 * the stored account password through CgDatabase. Static helpers turn a byte array back into a
 * Java object and remove the app's cache directory by deleting it depth-first.
 */
package app.incaseof.support;

import android.content.Context;
import android.provider.Settings;

import com.obsator.incaseof.CgDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Objects;

public class DeviceHelper {
  public Context context;

  public DeviceHelper(Context context) {
    this.context = context;
  }

  /**
   * Reads the whole asset into one buffer sized by available() and decodes it with the platform
   * default charset; on any IOException the result stays the empty string.
   */
  public String readAsset(String inFilename) {
    String results = "";
    try {
      InputStream inputStream = context.getAssets().open(inFilename);
      int len = inputStream.available();
      byte[] buffer = new byte[len];
      inputStream.read(buffer);
      inputStream.close();
      results = new String(buffer);
    } catch (IOException ex) {
      ex.getMessage();
      ex.printStackTrace();
    }
    return results;
  }

  /**
   * A NullPointerException from the lookup, such as one caused by a null context, yields a fixed
   * label instead of propagating.
   */
  public String getAndroidId() {
    String results;
    try {
      results = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
    } catch (NullPointerException ex) {
      results = "generic android device";
      ex.getMessage();
      ex.printStackTrace();
    }
    return results;
  }

  /**
   * Opens a fresh CgDatabase on the application context just for this read and closes it before
   * returning the value.
   */
  public String getStoredAccountPassword() {
      CgDatabase cgdata = new CgDatabase(context.getApplicationContext());
      cgdata.open();
      String password = cgdata.getAccountPassword();
      cgdata.close();
      return password;
  }

  /**
   * Returns null when the bytes can't be read as a serialized object or name a class that can't be
   * loaded, so callers must check for null.
   */
  public static Object deserialize(byte[] data) {
    Object obj;
    try {
      ObjectInputStream bis = null;
      bis = new ObjectInputStream(new ByteArrayInputStream(data));
      obj = bis.readObject();
      bis.close();
      return obj;
    } catch (ClassNotFoundException|IOException e) {
      return null;
    }
  }

  /**
   * Deletes the cache directory itself, not only its contents; any exception raised along the way
   * is printed and swallowed.
   */
  public static void clearCache(Context context) {
    try {
      File dir = context.getCacheDir();
      deleteRecursively(dir);
    } catch (Exception e) { e.printStackTrace();}
  }

  /**
   * Files are deleted directly, and directories only after every child; the first child that fails
   * stops the walk and returns false, leaving the rest in place. A null or missing path returns
   * false.
   */
  public static boolean deleteRecursively(File fileOrDirectory) {
    if (fileOrDirectory != null && fileOrDirectory.isFile()) {
      return fileOrDirectory.delete();
    }
    if (fileOrDirectory == null || !fileOrDirectory.isDirectory()) {
      return false;
    }
    String[] children = fileOrDirectory.list();
    Objects.requireNonNull(children);
    for (int i = 0; i < children.length; i++) {
      boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));
      if (!success) {
        return false;
      }
    }
    return fileOrDirectory.delete();
  }
}
