package d;

import android.content.Context;

public class d_2 implements a.b_2 {
    public final e_2 a;

    // Restores the delegate's saved state once a context is available
    @Override
    public void a(Context context) {
        g_2 delegate = a.s();
        delegate.i();
        delegate.l(a.m_3.b.a("androidx:appcompat"));
    }

    public d_2(e_2 activity) {
        a = activity;
    }
}
