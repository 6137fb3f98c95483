package r0;

public final class c {
  /**
   * The index of other in text from startIndex on, or -1.
   */
  public static int o0(CharSequence text, String other, int startIndex, boolean ignoreCase) {
    String string = text.toString();
    for (int i = Math.max(startIndex, 0); i + other.length() <= string.length(); i++) {
      if (string.regionMatches(ignoreCase, i, other, 0, other.length())) {
        return i;
      }
    }
    return -1;
  }
}
