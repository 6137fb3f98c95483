package saf;

import android.net.Uri;

/**
 * Where the document tree of Android/data lies: rootPath is the external storage folder, set when
 * MainActivity starts; treeUri is the tree that the picker grants for primary:Android/data.
 */
public final class SafPaths {
  public static String rootPath;
  public static final String treeUriString =
    "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
  public static final Uri treeUri = Uri.parse(treeUriString);
}
