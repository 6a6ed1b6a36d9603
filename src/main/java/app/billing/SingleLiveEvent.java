package app.billing;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers each value set through setValue at most once, even with several observers registered.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    private static final String TAG = "SingleLiveEvent";

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
        }
        // Forward a value only once per set
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // Only the first wrapper to see a pending value forwards it; other observers and
                // repeat deliveries drop it.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T t) {
        // Mark pending before super.setValue so the wrapper can forward this value.
        pending.set(true);
        super.setValue(t);
    }

}
