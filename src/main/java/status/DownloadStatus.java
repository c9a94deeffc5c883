/*
 * Converts the one-based download status codes to the zero-based index that statusMessage switches
 * on.
 */
package status;

/**
 * The status codes that PublicationDownloader.importPublication returns start at 1 (1 = saved,
 * 2 = server error, 5 = parse error, 8 = other failure, 12 = not authorized); statusMessage switches
 * on their zero-based position.
 */
public class DownloadStatus {

    public static int ordinal(int status) {
        // For example, 1 (saved) gives 0 and 12 gives 11; no range check is made.
        return status - 1;
    }
}
