/*
 * Handles the main screen's clicks according to kind. Kind 0 deletes the selected game's mod
 * files, and any other kind switches which of the two game views is selected. For kind 0, the
 * selected view fixes the target package, which is stored on the activity before access is
 * checked. On Android 11 and later, when isVirtualized() is false, access needs a persisted read
 * grant on the storage tree; otherwise the storage permissions decide. Once access exists, the
 * click counts a use in shared preferences, finds the game's files folder and starts a DeleteTask
 * on a new thread.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Toast;

import com.gameone.cleararchive.MainActivity;

import permission.PermissionUtils;
import saf.DocumentFile;
import saf.SafPaths;
import saf.TreeDocumentFile;
import task.DeleteTask;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.URLDecoder;
import java.util.Iterator;

public final class DeleteClickListener implements View.OnClickListener {
  /**
   * 0 deletes, 1 selects the main game view, and any other value selects the other game view.
   */
  public final int kind;
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: {
        String packageName;
        // The main view is tested first, so if both views were selected the main package would be
        // chosen.
        if (activity.getMainGameView().isSelected()) {
          packageName = "com.TwentySeven.MelonPlayground";
        } else if (activity.getCcGameView().isSelected()) {
          packageName = "com.TwentySeven.MelonPlayground.cc";
        } else {
          Toast.makeText(activity, "没检测到要删除模组的游戏", Toast.LENGTH_SHORT).show();
          return;
        }

        // This is set before any access check, so it is updated even when this click ends at a
        // permission request or at the picker.
        activity.targetPackage = packageName;
        boolean granted;
        // Below Android 11, or when isVirtualized() is true, plain file paths are used, so the
        // classic read and write storage permissions decide access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || activity.isVirtualized()) {
          granted = PermissionUtils.hasPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
          if (!granted) {
            // The callback does nothing and granted stays false, so this click stops here; the
            // user has to click again once the permissions are given.
            activity.permissionHelper.request(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new EmptyPermissionCallback());
          }
        } else {
          // Access counts only if a persisted grant with read access exists whose URI string
          // equals SafPaths.treeUriString exactly.
          granted = false;
          Iterator<UriPermission> iterator = activity.getContentResolver().getPersistedUriPermissions().iterator();
          while (iterator.hasNext()) {
            UriPermission permission = iterator.next();
            if (permission.isReadPermission() && permission.getUri().toString().equals(SafPaths.treeUriString)) {
              granted = true;
              break;
            }
          }

          if (!granted) {
            // Ask for access to Android/data through the document tree picker.
            File external = Environment.getExternalStorageDirectory();
            // Android/data is made relative by stripping SafPaths.rootPath and a leading slash; if
            // rootPath equals the external storage path, folder is Android/data and the tree id
            // becomes primary:Android/data.
            String folder = new File(external, "Android/data").getAbsolutePath().replace(SafPaths.rootPath, "");
            if (folder.startsWith("/")) {
              folder = folder.substring(1);
            }

            Uri tree = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
              .authority(DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY)
              .appendPath("tree").appendPath(String.format("primary:%s", URLDecoder.decode(folder))).build();
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
              | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // EXTRA_INITIAL_URI exists only from API 26, so older systems open the picker at its
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            }

            // granted is still false, so nothing is deleted on this click.
            activity.startActivityForResult(intent, 3000);
          }
        }

        if (granted) {
          SharedPreferences sharedPreferences = activity.sharePreferences;
          int count = sharedPreferences.getInt("key_count", 0);
          // Once five uses have been counted, and isVirtualized() is false, the tool stops with a
          // dialog unless one specific other package is installed; the count does not rise in that
          // case.
          if (count >= 5 && !activity.isVirtualized() && activity.findInstalledPackage("com.lion.market") == null) {
            new AlertDialog.Builder(activity)
              .setTitle("提示").setMessage("要继续体验该工具，需要有虫虫助手支持，请先安装虫虫助手")
              .setPositiveButton("确定", DismissClickListener.INSTANCE).create().show();
            return;
          }

          // The count rises on every click that passes this check, even when nothing is then found
          // to delete.
          sharedPreferences.edit().putInt("key_count", count + 1).apply();

          DeleteTask runnable = null;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !activity.isVirtualized()) {
            String targetPackage = activity.targetPackage;
            Uri treeUri = SafPaths.treeUri;
            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            TreeDocumentFile root = new TreeDocumentFile(null, activity, rootUri);
            // The game's folder is looked up by its package name directly under the tree root.
            DocumentFile gameDir = root.findFile(targetPackage);
            if (gameDir == null || !gameDir.isDirectory()) {
              // Create the game's folder when it is missing.
              Uri created = null;
              // A failed creation is swallowed and leaves gameDir null, which ends at the
              // nothing-to-delete toast below.
              try {
                created = DocumentsContract.createDocument(root.context.getContentResolver(), root.uri,
                  DocumentsContract.Document.MIME_TYPE_DIR, targetPackage);
              } catch (Exception ignored) {
              }
              if (created != null) {
                gameDir = new TreeDocumentFile(root, root.context, created);
              } else {
                gameDir = null;
              }
            }

            DocumentFile filesDir = gameDir == null ? null : gameDir.findFile("files");
            if (filesDir != null && filesDir.isDirectory()) {
              filesDir.listFiles();
              // Only an existing files directory is handed over, with mode 2 for document-tree
              // files.
              runnable = new DeleteTask(filesDir, activity, 2);
            } else {
              Toast.makeText(activity, "没有需要删除的模组", Toast.LENGTH_LONG).show();
            }
          } else {
            // The File sits in a Ref holder, and the holder itself goes to DeleteTask with mode 1.
            Ref.ObjectRef<File> holder = new Ref.ObjectRef<>();
            File sdcard = Environment.getExternalStorageDirectory();
            String relativePath = "Android/data/" + activity.targetPackage + "/files";
            holder.element = new File(sdcard, relativePath);
            // Each occurrence of this app's package name is replaced case-sensitively from left to
            // right; with package host and target game, /x/host/Android/data/game/files becomes
            // /x/game/Android/data/game/files.
            if (activity.isVirtualized()) {
              // Swap this app's package name in the path for the game's package name.
              String srcPath = holder.element.getAbsolutePath();
              String oldValue = activity.getPackageName();
              String newValue = activity.targetPackage;
              int index = StringsKt.indexOf(srcPath, oldValue, 0, false);
              if (index >= 0) {
                int oldValueLength = oldValue.length();
                // The search step is at least 1, so each later search starts further along.
                int increment = oldValueLength < 1 ? 1 : oldValueLength;
                // This is only the builder's starting size; it can be negative only if the summed
                // lengths overflow int.
                int capacity = srcPath.length() - oldValueLength + newValue.length();
                if (capacity < 0) {
                  throw new OutOfMemoryError();
                }
                StringBuilder stringBuilder = new StringBuilder(capacity);
                int startIndex = 0;

                do {
                  // Each pass copies the text between the previous match and this one, then the
                  // replacement, and moves startIndex past the match.
                  stringBuilder.append(srcPath, startIndex, index).append(newValue);
                  startIndex = index + oldValueLength;
                  if (index >= srcPath.length()) {
                    break;
                  }

                  // When no further match exists, indexOf returns -1 and the loop ends.
                  index = StringsKt.indexOf(srcPath, oldValue, index + increment, false);
                } while (index > 0);

                srcPath = stringBuilder.append(srcPath, startIndex, srcPath.length()).toString();
              }

              holder.element = new File(srcPath);
            }

            // listFiles returns null for a path that is not a readable directory, so such a path
            // also counts as nothing to delete.
            if (holder.element.exists() && holder.element.listFiles() != null) {
              runnable = new DeleteTask(holder, activity, 1);
            } else {
              Toast.makeText(activity, "没有需要删除的模组", Toast.LENGTH_LONG).show();
            }
          }

          if (runnable != null) {
            activity.getDeleteButton().setText("开始删除");
            new Thread(runnable).start();
          }
        }

        return;
      }

      // Selecting one game view always deselects the other.
      case 1: {
        activity.getMainGameView().setSelected(true);
        activity.getCcGameView().setSelected(false);
        return;
      }

      default: {
        activity.getCcGameView().setSelected(true);
        activity.getMainGameView().setSelected(false);
        return;
      }
    }
  }

  public DeleteClickListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
}
