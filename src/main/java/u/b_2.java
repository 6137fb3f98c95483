package u;

import permission.PermissionUtils;

/**
 * The storage permission callback of the delete button, and the shared empty arrays of ArrayMap.
 */
public final class b_2 implements PermissionUtils.Callback {
  public static final int[] c_2 = new int[0];
  public static final Object[] d = new Object[0];

  @Override
  public final void onResult(boolean granted) {
    // Nothing is deleted here: the user presses the delete button again after granting.
  }
}
