package app.billing;

import android.util.Log;

import androidx.lifecycle.g_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.n_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers each value set through l at most once, even with several observers registered.
 */
public class SingleLiveEvent<T> extends m_2<T> {
    private static final String TAG = "SingleLiveEvent";

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void g(g_2 owner, final n_2<? super T> observer) {
        if (f()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
        }
        // Forward a value only once per set
        super.g(owner, new n_2<T>() {
            @Override
            public void a(T t) {
                // Only the first wrapper to see a pending value forwards it; other observers and
                // repeat deliveries drop it.
                if (pending.compareAndSet(true, false)) {
                    observer.a(t);
                }
            }
        });
    }

    @Override
    public void l(T t) {
        // Mark pending before super.l so the wrapper can forward this value.
        pending.set(true);
        super.l(t);
    }

}
