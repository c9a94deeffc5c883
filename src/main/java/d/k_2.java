package d;

import android.view.Gravity;
import android.view.View;

import f0.u_2;
import f0.w_2;
import f0.y_2;

public class k_2 implements Runnable {
    public final h_2 j;

    @Override
    public void run() {
        h_2 delegate = this.j;
        delegate.y.showAtLocation(delegate.x_3, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        this.j.I();
        if (this.j.V()) {
            // Start transparent so the fade-in animation runs
            this.j.x_3.setAlpha(0.0F);
            h_2 target = this.j;
            w_2 animator = u_2.b(target.x_3);
            animator.a(1.0F);
            target.A = animator;
            w_2 fadeAnimator = this.j.A;
            y_2 listener = new y_2() {
                @Override
                public void a(View view) {
                    k_2.this.j.x_3.setAlpha(1.0F);
                    k_2.this.j.A.d(null);
                    k_2.this.j.A = null;
                }

                @Override
                public void b(View view) {
                    k_2.this.j.x_3.setVisibility(View.VISIBLE);
                }
            };
            View view = fadeAnimator.a.get();
            if (view != null) {
                fadeAnimator.e(view, listener);
            }
        } else {
            this.j.x_3.setAlpha(1.0F);
            this.j.x_3.setVisibility(View.VISIBLE);
        }
    }

    public k_2(h_2 delegate) {
        j = delegate;
    }
}
