/*
 * Builds the app's one screen and wires the delete button and the two game views to
 * DeleteClickListener objects told apart by 0, 1 and 2. onCreate also stores the external storage
 * folder in the static SafPaths.rootPath and opens the private "clear_archive" preferences, so it
 * has to run before any click. After that the activity only relays the system's answers:
 * permission results go to its PermissionUtils, and the tree chosen in the picker is made
 * persistent for later presses.
 */
package com.gameone.cleararchive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import app.ui.DeleteClickListener;
import permission.PermissionUtils;
import saf.SafPaths;

/**
 * The one screen: the two game choices and the delete button.
 */
public class MainActivity extends Activity {
  public String targetPackage;
  public SharedPreferences sharePreferences;
  public final PermissionUtils permissionHelper = new PermissionUtils();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Static and shared: code that reads SafPaths.rootPath before this activity is created sees
    // null.
    SafPaths.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    sharePreferences = getSharedPreferences("clear_archive", MODE_PRIVATE);
    getDeleteButton().setOnClickListener(new DeleteClickListener(this, 0));
    getMainGameView().setOnClickListener(new DeleteClickListener(this, 1));
    getCcGameView().setOnClickListener(new DeleteClickListener(this, 2));
  }

  public View getMainGameView() {
    return findViewById(R.id.main_game);
  }

  public View getCcGameView() {
    return findViewById(R.id.cc_game);
  }

  public Button getDeleteButton() {
    return findViewById(R.id.delete_button);
  }

  /**
   * Inside a virtual space the app's storage is redirected into a folder named after this app's
   * package.
   */
  public boolean isVirtualized() {
    // Example: a storage path ending in com.gameone.cleararchive/storage contains the package
    // name, so this gives true.
    return Environment.getExternalStorageDirectory().getAbsolutePath().contains(getPackageName());
  }

  public PackageInfo findInstalledPackage(String packageName) {
    try {
      return getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
  }

  /**
   * Keeps the document tree that the picker (request 3000) granted, so the next press finds it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Answers to other request codes, cancelled pickers and results without a URI are all ignored,
    // so only a real tree chosen for request 3000 is kept across restarts.
    if (requestCode == 3000 && resultCode == RESULT_OK && data != null && data.getData() != null) {
      getContentResolver().takePersistableUriPermission(data.getData(),
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
  }
}
