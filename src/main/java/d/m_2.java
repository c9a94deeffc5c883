package d;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rallato.icc.hplusk.R;

import java.lang.ref.WeakReference;

public class m_2 extends Dialog implements f_2 {
    public g_2 j;
    public final f0.e_2.a_2 k = new f0.e_2.a_2() {
        @Override
        public boolean f(KeyEvent event) {
            return m_2.this.b(event);
        }
    };

    public m_2(Context context, int themeResId) {
        super(context, resolveDialogTheme(context, themeResId));
        g_2 delegate = a();
        if (themeResId == 0) {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, value, true);
            themeResId = value.resourceId;
        }
        delegate.x(themeResId);
        delegate.l(null);
    }

    // Falls back to the dialogTheme attribute when no theme is given
    private static int resolveDialogTheme(Context context, int themeResId) {
        if (themeResId == 0) {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, value, true);
            return value.resourceId;
        }
        return themeResId;
    }

    public g_2 a() {
        if (this.j == null) {
            l.c_2<WeakReference<g_2>> activeDelegates = g_2.j;
            this.j = new h_2(getContext(), getWindow(), this, this);
        }
        return this.j;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        a().c(view, params);
    }

    public boolean b(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        a().m();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        return f0.e_2.b(k, decorView, this, event);
    }

    @Override
    public void e(g.a_2 mode) {}

    @Override
    public <T extends View> T findViewById(int id) {
        return a().e(id);
    }

    @Override
    public g.a_2 g(g.a_2.a_3 callback) {
        return null;
    }

    @Override
    public void i(g.a_2 mode) {}

    @Override
    public void invalidateOptionsMenu() {
        a().j();
    }

    @Override
    public void onCreate(Bundle bundle) {
        a().i();
        super.onCreate(bundle);
        a().l(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        a().r();
    }

    @Override
    public void setContentView(int layoutResId) {
        a().u(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        a().v(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        a().w(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        a().y(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence sequence) {
        super.setTitle(sequence);
        a().y(sequence);
    }
}
