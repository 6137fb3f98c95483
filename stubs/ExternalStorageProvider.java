// Stand-in for Android's external-storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric lacks. Document ids are
// primary:<path inside the external storage folder>, and every call works on that real folder.
package stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {
  private static final String PRIMARY = "primary:";
  private static final String[] COLUMNS =
    {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME};

  /** Makes the provider reachable through the ContentResolver, as the system's is. */
  public static void register() {
    ProviderInfo info = new ProviderInfo();
    info.authority = "com.android.externalstorage.documents";
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
  }

  private static File file(String documentId) throws FileNotFoundException {
    if (!documentId.startsWith(PRIMARY)) {
      throw new FileNotFoundException(documentId);
    }
    return new File(Environment.getExternalStorageDirectory(), documentId.substring(PRIMARY.length()));
  }

  /**
   * Every file gets "application/octet-stream" here, whereas the real provider derives the MIME
   * type from the file name.
   */
  private static void addRow(MatrixCursor cursor, String documentId, File file) {
    cursor.newRow()
      .add(Document.COLUMN_DOCUMENT_ID, documentId)
      .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
      .add(Document.COLUMN_DISPLAY_NAME, file.getName());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    // Gives an empty cursor, while the real provider lists the storage roots.
    return new MatrixCursor(projection == null ? COLUMNS : projection);
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    File file = file(documentId);
    if (!file.exists()) {
      throw new FileNotFoundException(documentId);
    }
    MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
    addRow(cursor, documentId, file);
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
    throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
    File[] children = file(parentDocumentId).listFiles();
    for (File child : children == null ? new File[0] : children) {
      addRow(cursor, parentDocumentId + "/" + child.getName(), child);
    }
    return cursor;
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId) {
    return documentId.startsWith(parentDocumentId + "/");
  }

  @Override
  public String createDocument(String parentDocumentId, String mimeType, String displayName)
    throws FileNotFoundException {
    // Fails when the name already exists, whereas the real provider picks a unique name.
    File file = new File(file(parentDocumentId), displayName);
    boolean created;
    try {
      created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
    } catch (IOException e) {
      created = false;
    }
    if (!created) {
      throw new IllegalStateException("Could not create " + file);
    }
    return parentDocumentId + "/" + displayName;
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    if (!deleteAll(file(documentId))) {
      throw new IllegalStateException("Could not delete " + documentId);
    }
  }

  private static boolean deleteAll(File file) {
    File[] children = file.listFiles();
    for (File child : children == null ? new File[0] : children) {
      deleteAll(child);
    }
    return file.delete();
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
    throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }
}
