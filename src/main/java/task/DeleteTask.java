package task;

import app.ui.DeleteFinishRunnable;
import com.gameone.cleararchive.MainActivity;
import saf.DocumentFile;

import kotlin.jvm.internal.Ref;

import java.io.File;

/**
 * Empties the game's files folder, keeping the folder itself, then reports on the UI thread. kind
 * 1 takes a Ref.ObjectRef holding the File; kind 2 takes the DocumentFile of the folder.
 */
public final class DeleteTask implements Runnable {
  public final Object target;
  public final MainActivity activity;
  public final int kind;

  @Override
  @SuppressWarnings("unchecked")
  public final void run() {
    switch (kind) {
      case 1: {
        Ref.ObjectRef<File> holder = (Ref.ObjectRef<File>) target;
        deleteChildren(holder.element);
        activity.runOnUiThread(new DeleteFinishRunnable(activity, 0));
        return;
      }
      default: {
        for (DocumentFile child : ((DocumentFile) target).listFiles()) {
          child.delete();
        }
        activity.runOnUiThread(new DeleteFinishRunnable(activity, 1));
        return;
      }
    }
  }

  private static void deleteChildren(File folder) {
    File[] children = folder.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      deleteChildren(child);
      child.delete();
    }
  }

  public DeleteTask(Object target, MainActivity activity, int kind) {
    this.target = target;
    this.activity = activity;
    this.kind = kind;
  }
}
