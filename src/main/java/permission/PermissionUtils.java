/*
 * Holds one pending permission request at a time. request stores the callback and asks with code
 * 1000, and the activity must hand the system's answer to onRequestPermissionsResult. That method
 * calls back with true only when at least one result came back and every result is granted.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks runtime permissions, and asks the system for them on behalf of an activity, which hands
 * the system's answer back through onRequestPermissionsResult.
 */
public final class PermissionUtils {
  private static final int REQUEST_CODE = 1000;
  private Callback callback;

  public interface Callback {
    void onResult(boolean granted);
  }

  public static boolean hasPermissions(Context context, String[] permissions) {
    for (String permission : permissions) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public void request(Activity activity, String[] permissions, Callback callback) {
    // A second request made before the answer replaces the first callback, which is then never
    // called.
    this.callback = callback;
    activity.requestPermissions(permissions, REQUEST_CODE);
  }

  public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
    // Answers with another code, or arriving before any request, are dropped.
    if (requestCode != REQUEST_CODE || callback == null) {
      return;
    }
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    callback.onResult(granted);
  }
}
