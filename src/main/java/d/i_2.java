package d;

import android.os.Build;
import android.view.View;

import f0.a0_2;
import f0.u_2;

public class i_2 implements f0.m_2 {
    public final h_2 a;

    // Replaces the top inset when the delegate adjusts it
    @Override
    public a0_2 a(View view, a0_2 insets) {
        int topInset = insets.e();
        int newTopInset = a.X(insets, null);
        if (topInset != newTopInset) {
            int left = insets.c();
            int right = insets.d();
            int bottom = insets.b();
            int sdkInt = Build.VERSION.SDK_INT;
            a0_2.e_2 builder;
            if (sdkInt >= 30) {
                builder = new a0_2.d_2(insets);
            } else if (sdkInt >= 29) {
                builder = new a0_2.c_2(insets);
            } else {
                builder = new a0_2.b_2(insets);
            }
            builder.d(y.b_2.b(left, newTopInset, right, bottom));
            insets = builder.b();
        }
        return u_2.k(view, insets);
    }

    public i_2(h_2 delegate) {
        a = delegate;
    }
}
