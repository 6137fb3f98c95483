package app.ui;

import android.content.DialogInterface;

/**
 * Shared instance for dialog buttons that need no action.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
  public static final DismissClickListener INSTANCE = new DismissClickListener();

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The dialog closes by itself; nothing else to do.
  }
}
