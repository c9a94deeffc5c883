// Stand-in for androidx.loader, which the fragment library calls and which cannot be had here: only
// the members it calls. The app uses no loaders, so a fragment taken down (a dialog fragment
// dismissed) has none to mark or dump.
package androidx.loader.app;

import androidx.lifecycle.LifecycleOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class LoaderManager {
    public static LoaderManager getInstance(LifecycleOwner owner) {
        return new LoaderManager();
    }

    public void markForRedelivery() {
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
