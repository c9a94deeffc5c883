package d;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class g_2 {
    public static final l.c_2<WeakReference<g_2>> j = new l.c_2<>(0);
    public static final Object k = new Object();

    // Removes the given delegate, and any already collected ones, from the active set
    public static void s(g_2 delegate) {
        synchronized (k) {
            Iterator<WeakReference<g_2>> iterator = j.iterator();
            while (iterator.hasNext()) {
                g_2 existing = iterator.next().get();
                if (existing != delegate && existing != null) {
                    continue;
                }
                iterator.remove();
            }
            return;
        }
    }

    public abstract void c(View view, ViewGroup.LayoutParams params);

    public Context d(Context context) {
        return context;
    }

    public abstract <T extends View> T e(int id);

    public int f() {
        return -100;
    }

    public abstract MenuInflater g();

    public abstract a_2 h();

    public abstract void i();

    public abstract void j();

    public abstract void k(Configuration configuration);

    public abstract void l(Bundle bundle);

    public abstract void m();

    public abstract void n(Bundle bundle);

    public abstract void o();

    public abstract void p(Bundle bundle);

    public abstract void q();

    public abstract void r();

    public abstract boolean t(int value);

    public abstract void u(int layoutResId);

    public abstract void v(View view);

    public abstract void w(View view, ViewGroup.LayoutParams params);

    public void x(int themeResId) {}

    public abstract void y(CharSequence title);
}
