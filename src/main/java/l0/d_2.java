package l0;

/**
 * Holds one value that can be replaced.
 */
public final class d_2<T> {
  public T c;
}
