package app.incaseof.support;

import com.obsator.incaseof.CgDatabase;
import com.obsator.incaseof.MainActivity;

public final class ReportStoreFactory {
  /**
   * Constructs and opens a CgDatabase handle for the supplied activity.
   *
   * @param activity host activity
   * @return opened CgDatabase instance
   */
  public static CgDatabase createStore(MainActivity activity) {
    // The caller owns the opened handle and must close it, as PendingFormSubmitter does.
    CgDatabase database = new CgDatabase(activity);
    database.open();
    return database;
  }
}
