/*
 * Drives the real MainActivity under Robolectric against a temporary external storage folder, with
 * the stub documents provider and the Launcher helpers standing in for the system. Each test
 * starts the activity, selects a game, presses delete and then checks the files under
 * Android/data/<game>/files, the latest toast or dialog, the permission request or picker
 * launched, and the key_count counter in the preferences. Tests that change SDK_INT rely on
 * restoreSdk to put the captured value back after each test.
 */
package com.gameone.cleararchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.UriPermission;
import android.os.Build;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import saf.SafPaths;
import stubs.ExternalStorageProvider;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String MAIN = "com.TwentySeven.MelonPlayground";
  private static final String CC = "com.TwentySeven.MelonPlayground.cc";
  /**
   * assertArrayEquals compares in order, so the request must list READ before WRITE.
   */
  private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
  /**
   * Captured once at class load, before any test changes it, so restoreSdk has the runner's real
   * value.
   */
  private static final int SDK = Build.VERSION.SDK_INT;

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private MainActivity activity;

  @After
  public void restoreSdk() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
  }

  /**
   * The storage folder and the provider must be in place before setup(), because onCreate copies
   * the storage path into SafPaths.rootPath.
   */
  private MainActivity start(File storage) {
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    ExternalStorageProvider.register();
    return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Makes the game's files folder under storage, holding a file and a subfolder with a file. */
  private static File filesOf(File storage, String game) throws IOException {
    // The returned folder holds two entries, a.txt and sub, which is why the tests expect a list
    // length of 2 until a delete runs.
    File files = new File(storage, "Android/data/" + game + "/files");
    assertTrue(new File(files, "sub").mkdirs());
    assertTrue(new File(files, "a.txt").createNewFile() && new File(files, "sub/b.txt").createNewFile());
    return files;
  }

  /**
   * The game is tapped first because pressing delete with nothing selected only shows a toast.
   */
  private void tapDelete(String game) throws InterruptedException {
    Launcher.tap(game.equals(MAIN) ? activity.getMainGameView() : activity.getCcGameView());
    Launcher.tap(activity.getDeleteButton());
  }

  /**
   * Reads 0 while the key has never been written.
   */
  private int count() {
    return activity.sharePreferences.getInt("key_count", 0);
  }

  @Test
  public void showsTheTwoGamesAndTheDeleteButton() {
    start(temp.getRoot());
    assertEquals(MAIN, ((TextView) activity.getMainGameView()).getText().toString());
    assertEquals(CC, ((TextView) activity.getCcGameView()).getText().toString());
    assertEquals("开始删除", activity.getDeleteButton().getText().toString());
    assertTrue(activity.getDeleteButton().isShown());
  }

  @Test
  public void aTapSelectsOneGameAndUnselectsTheOther() throws Exception {
    start(temp.getRoot());
    Launcher.tap(activity.getMainGameView());
    assertTrue(activity.getMainGameView().isSelected());
    assertFalse(activity.getCcGameView().isSelected());
    Launcher.tap(activity.getCcGameView());
    assertTrue(activity.getCcGameView().isSelected());
    assertFalse(activity.getMainGameView().isSelected());
  }

  @Test
  public void deleteWithNoGameOnlyToasts() throws Exception {
    start(temp.getRoot());
    Launcher.tap(activity.getDeleteButton());
    assertEquals("没检测到要删除模组的游戏", ShadowToast.getTextOfLatestToast());
    // Neither a permission request nor an activity start may follow a press without a game.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(0, count());
  }

  @Test
  public void virtualSpaceAsksForPermissionsThenEmptiesTheSwappedFolder() throws Exception {
    // The storage path contains this app's package name, which is what makes isVirtualized return
    // true.
    File storage = new File(temp.getRoot(), "com.gameone.cleararchive/storage");
    assertTrue(storage.mkdirs());
    // The game's files are put in a sibling storage folder named after the game package. The test
    // expects that folder to be emptied, not the app's own.
    File files = filesOf(new File(temp.getRoot(), MAIN + "/storage"), MAIN);
    start(storage);
    assertTrue(activity.isVirtualized());

    tapDelete(MAIN);
    assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The first press only asks for permissions: nothing is deleted and the counter stays at 0.
    assertEquals(2, files.list().length);
    assertEquals(0, count());

    // The permission callback does nothing, so a second press is needed to actually delete.
    Launcher.grant(activity, null);
    Launcher.tap(activity.getDeleteButton());
    assertEquals(0, files.list().length);
    assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void fileBranchBelowApi30EmptiesTheFolderAndCountsEveryAttempt() throws Exception {
    // API 29 makes the activity take the plain File branch instead of the document tree.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    start(temp.getRoot());
    shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    tapDelete(MAIN);
    assertEquals("没有需要删除的模组", ShadowToast.getTextOfLatestToast());
    // An attempt that finds no files folder still counts.
    assertEquals(1, count());

    File files = filesOf(temp.getRoot(), MAIN);
    Launcher.tap(activity.getDeleteButton());
    assertEquals(0, files.list().length);
    assertTrue(files.isDirectory());
    // The folder itself survives with zero entries, and each press raised the counter by one.
    assertEquals(2, count());
  }

  @Test
  public void fromTheFifthRunTheHelperAppIsNeeded() throws Exception {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    File files = filesOf(temp.getRoot(), CC);
    start(temp.getRoot());
    shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    // A preset count of 5 puts the next press past the limit where the helper app is needed.
    activity.sharePreferences.edit().putInt("key_count", 5).commit();

    tapDelete(CC);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("提示", shadowOf(dialog).getTitle().toString());
    assertNull(ShadowToast.getLatestToast());
    assertEquals(2, files.list().length);
    // While the helper is missing, only the dialog appears: no toast, no deletion and no count.
    assertEquals(5, count());

    PackageInfo helper = new PackageInfo();
    helper.packageName = "com.lion.market";
    // Once the helper package is installed, the same press deletes and counts as the sixth run.
    shadowOf(activity.getPackageManager()).installPackage(helper);
    Launcher.tap(activity.getDeleteButton());
    assertEquals(0, files.list().length);
    assertEquals(6, count());
  }

  @Test
  public void documentTreeWithoutGrantOpensThePickerAndWithItEmptiesTheFolder() throws Exception {
    File files = filesOf(temp.getRoot(), CC);
    start(temp.getRoot());
    tapDelete(CC);
    // Without SDK_INT set, the runner's default level leads to the document tree branch, which
    // opens the picker as request 3000 when no tree grant is stored.
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    assertEquals(3000, picker.requestCode);
    assertEquals(2, files.list().length);

    Launcher.grant(activity, picker);
    // Granting through the picker must leave a persisted read and write grant for exactly
    // SafPaths.treeUri.
    UriPermission grant = activity.getContentResolver().getPersistedUriPermissions().get(0);
    assertEquals(SafPaths.treeUriString, grant.getUri().toString());
    assertTrue(grant.isReadPermission() && grant.isWritePermission());

    Launcher.tap(activity.getDeleteButton());
    assertEquals(0, files.list().length);
    assertTrue(files.isDirectory());
    assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void documentTreeCreatesAMissingGameFolder() throws Exception {
    assertTrue(new File(temp.getRoot(), "Android/data").mkdirs());
    start(temp.getRoot());
    // Persisting the grant directly skips the picker; read access alone is enough for this path.
    activity.getContentResolver().takePersistableUriPermission(SafPaths.treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    tapDelete(MAIN);
    assertTrue(new File(temp.getRoot(), "Android/data/" + MAIN).isDirectory());
    // The game folder is created even though there is then nothing in it to delete.
    assertEquals("没有需要删除的模组", ShadowToast.getTextOfLatestToast());
  }
}
