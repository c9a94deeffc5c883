package app.incaseof.support;

/**
 * Appends concatenated strings to a StringBuilder.
 */
public final class TextAppender {
  /**
   * Uses StringBuilder.append() to concatenate two strings.
   * @param parameterOne First string to be concatenated.
   * @param parameterTwo Second string to be concatenated.
   * @param stringBuilder StringBuilder in which the strings are to be appended.
   */
  public static void appendConcatenated(final String parameterOne,
          final String parameterTwo, 
          final StringBuilder stringBuilder) {
    
    // Both strings are joined first and then appended once. A null argument appears as "null", for
    // example "ab" and "cd" give "abcd".
    stringBuilder.append(parameterOne + parameterTwo);
  }
}
