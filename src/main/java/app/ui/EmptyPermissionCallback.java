package app.ui;

import permission.PermissionUtils;

/**
 * The storage permission callback of the delete button.
 */
public final class EmptyPermissionCallback implements PermissionUtils.Callback {
  @Override
  public final void onResult(boolean granted) {
    // Nothing is deleted here: the user presses the delete button again after granting.
  }
}
