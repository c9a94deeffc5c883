package d;

import android.view.View;

import f0.u_2;
import f0.w_2;
import f0.y_2;

import java.util.WeakHashMap;

public class l_2 extends y_2 {
    public final h_2 a;

    @Override
    public void b(View view) {
        this.a.x_3.setVisibility(View.VISIBLE);
        // Reapply window insets to the parent view
        if (this.a.x_3.getParent() instanceof View) {
            View parent = (View) this.a.x_3.getParent();
            WeakHashMap<View, w_2> animators = u_2.a;
            u_2.h_2.c(parent);
        }
    }

    public l_2(h_2 delegate) {
        a = delegate;
    }

    @Override
    public void a(View view) {
        a.x_3.setAlpha(1.0F);
        a.A.d(null);
        a.A = null;
    }
}
