package b0;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * A document inside a granted tree, reached through DocumentsContract and the ContentResolver.
 */
public final class e_2 extends a_2 {
  public final Context a;
  public final Uri b;

  /** The parent is the folder that the document was found in, or null for the tree's root. */
  public e_2(e_2 parent, Context context, Uri uri) {
    this.a = context;
    this.b = uri;
  }

  @Override
  public final boolean a() {
    try (Cursor cursor = a.getContentResolver().query(b, new String[]{Document.COLUMN_MIME_TYPE}, null, null)) {
      return cursor != null && cursor.moveToFirst() && Document.MIME_TYPE_DIR.equals(cursor.getString(0));
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public final a_2 b(String name) {
    a_2[] children = f(name);
    return children.length > 0 ? children[0] : null;
  }

  @Override
  public final boolean c() {
    try {
      return DocumentsContract.deleteDocument(a.getContentResolver(), b);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public final a_2[] d() {
    return f(null);
  }

  /** The children with that display name, or all of them when name is null. */
  private a_2[] f(String name) {
    List<a_2> children = new ArrayList<>();
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(b, DocumentsContract.getDocumentId(b));
    String[] projection = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME};
    try (Cursor cursor = a.getContentResolver().query(childrenUri, projection, null, null)) {
      while (cursor != null && cursor.moveToNext()) {
        if (name == null || name.equals(cursor.getString(1))) {
          children.add(new e_2(this, a, DocumentsContract.buildDocumentUriUsingTree(b, cursor.getString(0))));
        }
      }
    } catch (Exception ignored) {
    }
    return children.toArray(new a_2[0]);
  }
}
