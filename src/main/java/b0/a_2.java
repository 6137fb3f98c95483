package b0;

/**
 * A document: a file or a folder.
 */
public abstract class a_2 {
  /** Whether the document is there as a folder. */
  public abstract boolean a();

  /** The child with that display name, or null. */
  public abstract a_2 b(String name);

  /** Deletes the document, and all that a folder holds; false when it could not. */
  public abstract boolean c();

  /** The children of a folder. */
  public abstract a_2[] d();
}
