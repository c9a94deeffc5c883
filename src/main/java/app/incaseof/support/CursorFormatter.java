package app.incaseof.support;

import android.database.Cursor;

import com.obsator.incaseof.CgDatabase;

/**
 * Provides methods to help operate on cursors.
 */
public final class CursorFormatter {
  /**
   * Gets a column value from a given database, appends it in stringBuilder, 
   * and concatenates a a given text to the overall string.
   * @param database - Database to select from.
   * @param cursor - Cursor to use when querying the column value.
   * @param columnName - Column name for which to return value.
   * @param stringBuilder - StringBuilder used to append the value.
   * @param textToAppend - Text to append.
   * @return The appended string value after processing. 
   */
  public static String appendColumnValue(final CgDatabase database,
          final Cursor cursor, 
          final String columnName,
          final StringBuilder stringBuilder, 
          final String textToAppend) {
    // The whole builder contents are returned, including any text it already held. Example:
    // builder "a", column value "b" and text ";" give "ab;".
    stringBuilder.append(database.getColumnValue(cursor, columnName));
    stringBuilder.append(textToAppend);
    return stringBuilder.toString();
  }
}
