/*
 * Resets the delete button's text and shows a completion toast, and both kinds do exactly this.
 * Because it touches a view and shows a toast, it has to run on the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.gameone.cleararchive.MainActivity;

public final class DeleteFinishRunnable implements Runnable {
  public final int kind;
  public final MainActivity activity;

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        activity.getDeleteButton().setText("开始删除");
        Toast.makeText(activity, "删除完成", Toast.LENGTH_LONG).show();
        return;
      }
      default: {
        activity.getDeleteButton().setText("开始删除");
        Toast.makeText(activity, "删除完成", Toast.LENGTH_LONG).show();
        return;
      }
    }
  }

  public DeleteFinishRunnable(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
}
