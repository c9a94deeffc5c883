/*
 * Keeps one lazily created AppViewModel for the whole process; the synchronized getInstance stops
 * two threads from each making their own.
 */
package appmodel;

/**
 * The one app-wide holder. pinStatus holds the PIN lock (a pinstate.PinStatus) once MainActivity
 * has made it.
 */
public class AppViewModel {
    private static AppViewModel instance;

    /**
     * Typed as Object, so readers check and cast it, as PinStatus does with instanceof.
     */
    public Object pinStatus;

    public static synchronized AppViewModel getInstance() {
        if (instance == null) {
            instance = new AppViewModel();
        }
        return instance;
    }
}
