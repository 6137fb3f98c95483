// The host's part, as a phone's system would do it: runs the real MainActivity in Robolectric,
// delivers taps, answers the newest permission request or tree picker when told to ("grant"), and
// shows what the screen shows. Start it with the README's start command.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import com.gameone.cleararchive.MainActivity;
import com.gameone.cleararchive.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  /** Taps in order: main, cc, delete, grant. -Dstorage names the external storage folder. */
  public static void main(String[] args) {
    System.setProperty("taps", String.join(" ", args));
    org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Clicks the view, waits for a delete that the click started, then runs what it posted. */
  public static void tap(View view) throws InterruptedException {
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    view.performClick();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread)) {
        // Waits up to 10 seconds for each thread that the click started. On a real phone nothing
        // waits, so a check made right after a click could run before the delete ends.
        thread.join(10_000);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system's "allow": the tree that the picker asks for, or else the permissions last asked. */
  public static void grant(Activity activity, ShadowActivity.IntentForResult picker) {
    ShadowActivity shadow = shadowOf(activity);
    if (picker != null) {
      Uri initial = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class);
      Uri tree = DocumentsContract.buildTreeDocumentUri(initial.getAuthority(), DocumentsContract.getTreeDocumentId(initial));
      // Always hands back exactly the tree the picker opened at, while a real user may pick
      // another folder or cancel.
      shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    } else if (shadow.getLastRequestedPermission() != null) {
      ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
      // Reports every permission as granted. On a phone the user can deny some of them, and the
      // answer arrives later.
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void run() throws Exception {
    String storage = System.getProperty("storage");
    File root = storage != null ? new File(storage) : Files.createTempDirectory("storage").toFile();
    ShadowEnvironment.setExternalStorageDirectory(root.getAbsoluteFile().toPath());
    ExternalStorageProvider.register();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(activity);
    System.out.println("external storage: " + root.getAbsolutePath());
    ShadowActivity.IntentForResult picker = null;
    for (String tap : System.getProperty("taps", "").split("\\s+")) {
      if (tap.isEmpty()) {
        continue;
      }
      int toasts = ShadowToast.shownToastCount();
      Object permissions = shadow.getLastRequestedPermission();
      if (tap.equals("grant")) {
        grant(activity, picker);
        picker = null;
      } else if (tap.matches("main|cc|delete")) {
        tap(activity.findViewById(tap.equals("main") ? R.id.main_game
          : tap.equals("cc") ? R.id.cc_game : R.id.delete_button));
      } else {
        throw new IllegalArgumentException("Unknown tap " + tap + ": use main, cc, delete or grant");
      }
      String selected = activity.getMainGameView().isSelected() ? "com.TwentySeven.MelonPlayground"
        : activity.getCcGameView().isSelected() ? "com.TwentySeven.MelonPlayground.cc" : "none";
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      String asked = "-";
      for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.intent.getAction())) {
          picker = next;
          asked = next.intent.getAction() + " (request " + next.requestCode + ")";
        }
      }
      if (shadow.getLastRequestedPermission() != permissions) {
        asked = String.join(", ", shadow.getLastRequestedPermission().requestedPermissions);
        picker = null;
      }
      System.out.println(tap + " | selected: " + selected
        + " | button: " + activity.getDeleteButton().getText()
        + " | toast: " + (ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "-")
        + " | dialog: " + (dialog != null && dialog.isShowing()
          ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "-")
        + " | asked: " + asked);
    }
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    File png = new File("target", "screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png.getAbsolutePath());
  }
}
