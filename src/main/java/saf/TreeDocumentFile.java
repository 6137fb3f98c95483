package saf;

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
public final class TreeDocumentFile extends DocumentFile {
  public final Context context;
  public final Uri uri;

  /** The parent is the folder that the document was found in, or null for the tree's root. */
  public TreeDocumentFile(TreeDocumentFile parent, Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
  }

  @Override
  public final boolean isDirectory() {
    try (Cursor cursor = context.getContentResolver().query(uri, new String[]{Document.COLUMN_MIME_TYPE}, null, null)) {
      return cursor != null && cursor.moveToFirst() && Document.MIME_TYPE_DIR.equals(cursor.getString(0));
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public final DocumentFile findFile(String name) {
    DocumentFile[] children = queryChildren(name);
    return children.length > 0 ? children[0] : null;
  }

  @Override
  public final boolean delete() {
    try {
      return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public final DocumentFile[] listFiles() {
    return queryChildren(null);
  }

  /** The children with that display name, or all of them when name is null. */
  private DocumentFile[] queryChildren(String name) {
    List<DocumentFile> children = new ArrayList<>();
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
    String[] projection = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME};
    try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, null, null)) {
      while (cursor != null && cursor.moveToNext()) {
        if (name == null || name.equals(cursor.getString(1))) {
          children.add(new TreeDocumentFile(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
        }
      }
    } catch (Exception ignored) {
    }
    return children.toArray(new DocumentFile[0]);
  }
}
