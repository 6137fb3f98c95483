package saf;

/**
 * A document: a file or a folder.
 */
public abstract class DocumentFile {
  /** Whether the document is there as a folder. */
  public abstract boolean isDirectory();

  /** The child with that display name, or null. */
  public abstract DocumentFile findFile(String name);

  /** Deletes the document, and all that a folder holds; false when it could not. */
  public abstract boolean delete();

  /** The children of a folder. */
  public abstract DocumentFile[] listFiles();
}
