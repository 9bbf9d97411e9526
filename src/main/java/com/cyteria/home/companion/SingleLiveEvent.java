package com.cyteria.home.companion;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom live data that creates a live event that will
 * guarantee you only get the last event fired once.
 * This solves the problem of re-triggering the same event
 * if some other related events have been triggered
 *
 * @param <T> The type of object you want to transfer
 */
public class SingleLiveEvent<T> extends MediatorLiveData<T> {
    /**
     * Set by every setValue and cleared by the first wrapped observer that forwards the value, so
     * each value reaches at most one observer, once.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Only forward the value if it has not been delivered yet
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // Only the first wrapper to see a pending value delivers it. A replay on
                // resubscribe finds the flag already false and is dropped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }


    @MainThread
    @Override
    public void setValue(@Nullable T t) {
        pending.set(true);
        super.setValue(t);
    }

    /**
     * Every emission of source goes through setValue, so each one is delivered once.
     */
    public static <X> SingleLiveEvent<X> fromSource(LiveData<X> source){
        final SingleLiveEvent<X> result = new SingleLiveEvent<>();
        result.addSource(source, input -> result.setValue(input));
        return result;
    }
}
