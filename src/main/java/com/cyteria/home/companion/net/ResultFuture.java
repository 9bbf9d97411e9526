/*
 * A small chainable future. A ResultFuture holds a function from K to V. It completes when
 * onComplete runs that function on a parameter and fails when onError stores a throwable. Each
 * future keeps one success successor from then and one error handler from exceptionally. On
 * completion the result is pushed to the successor. On failure the error goes to the error
 * handler, as that handler's input, or else down the success chain. get parks the calling thread
 * until a result or an error arrives, and join retries get until it has a value or the future
 * fails.
 */
package com.cyteria.home.companion.net;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class ResultFuture<K,V> implements Future<V> {

    /**
     * Guards the result, error, parameter and both successor links, so that registration in then
     * and exceptionally and completion never miss each other.
     */
    private final Object _synObject = new Object();
    /**
     * Maps the completion parameter to this future's result. It runs inside the lock in
     * onComplete.
     */
    private final Function<K,V> _function;
    /**
     * The single success successor. It receives this future's result as its parameter, or this
     * future's error if there is no error handler.
     */
    private ResultFuture<V,?> _next;
    /**
     * Error handler whose function turns the throwable into a value.
     */
    private ResultFuture<Throwable,?> _errorCb;
    // Volatile: get() reads them without the lock while another thread completes the future.
    private volatile V _result;
    private K _param;
    private volatile Throwable _error;
    private volatile Thread _waitingThread;

    public ResultFuture(Function<K,V> function) {
        _function = function;
    }

    /**
     * The error handler takes precedence over the success chain. For a.then(f).exceptionally(g), a
     * failure of a reaches the then-future through its onError, which passes it to g's future as a
     * parameter.
     */
    protected void onError(Throwable throwable) {
        ResultFuture future;
        synchronized (_synObject) {
            _error = throwable;
            future = _errorCb;
            future = future != null ? future : _next != null ? _next : null;
        }

        // Wakes a thread parked in get so it sees the stored error and throws ExecutionException.
        if (_waitingThread != null) {
            LockSupport.unpark(_waitingThread);
            _waitingThread = null;
        }
        if (future != null) {
            // The handler receives the throwable as its normal input, so its future completes with
            // g's value instead of failing.
            if (future.equals(_errorCb)) {
                _errorCb.onComplete(_error);
            } else {
                future.onError(_error);
            }
        }
    }

    /**
     * The function runs under the lock, and a RuntimeException it throws is caught there. The
     * failure is reported only after the lock is released, so successors are never called while it
     * is held.
     */
    protected void onComplete(final K param) {
        boolean hasNext;
        RuntimeException failure = null;
        synchronized (_synObject) {
            _param = param;
            try {
                _result = _function.invoke(_param);
            } catch (RuntimeException e) {
                failure = e;
            }
            // Whether to forward is decided in the same locked block that sets the result. A
            // racing then either sets _next before this point or sees _result afterwards, so the
            // successor is completed exactly once.
            hasNext = _next != null;
        }

        // A function that throws fails this future, as onError does.
        if (failure != null) {
            onError(failure);
            return;
        }

        if (_waitingThread != null) {
            LockSupport.unpark(_waitingThread);
            _waitingThread = null;
        }

        // Forwarding happens on the completing thread, so a chain of thens runs one after another
        // on that thread.
        if (hasNext)
            _next.onComplete(_result);
    }

    /**
     * The handler replaces any earlier one. If the error is already stored, the handler runs at
     * once on the calling thread with that error as its input.
     */
    public <E> ResultFuture<Throwable,E> exceptionally(Function<Throwable,E> function) {
        ResultFuture<Throwable,E> future = new ResultFuture<>(function);
        Throwable localErr;
        boolean hasError;
        synchronized (_synObject) {
            _errorCb = future;
            localErr = _error;
            hasError = localErr != null;
        }

        if (hasError)
            future.onComplete(localErr);

        return future;
    }

    /**
     * Only one successor is kept, and a second call replaces it. If a result is already present,
     * the successor runs at once on the calling thread. An error already present is passed on to
     * it the same way.
     */
    public <E> ResultFuture<V,E> then(Function<V,E> function) {
        ResultFuture<V,E> future = new ResultFuture<V,E>(function);
        boolean hasResult;
        V localResult;
        Throwable localErr;
        synchronized (_synObject) {
            // Set under the same lock that onComplete uses, which pairs with the check there so a
            // result arriving concurrently is not lost.
            _next = future;
            localErr = _error;
            localResult = _result;
            hasResult = localResult != null;
        }

        if (hasResult)
            future.onComplete(localResult);
        else if (localErr != null)
            future.onError(localErr);

        return future;
    }

    /**
     * An interrupt is printed and get is called again, so join keeps waiting. An
     * ExecutionException is printed and ends the loop, and join then returns null.
     */
    public V join() {
        V result = null;
        while (result == null) {
            try {
                result = get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
                break;
            }
        }

        return result;
    }

    /**
     * The fast path returns without touching the waiting thread. Otherwise the caller records
     * itself so that onComplete or onError can unpark it.
     */
    @Override
    public V get() throws InterruptedException, ExecutionException {
        if (_result != null)
            return _result;

        _waitingThread = Thread.currentThread();
        V localResult;
        do {
            localResult = _result;
            if (localResult != null || _error != null)
                break;

            // park may return without an unpark, so the loop rechecks both fields. An interrupt
            // clears the flag through Thread.interrupted and surfaces as InterruptedException.
            LockSupport.park(this);
            if (Thread.interrupted())
                throw new InterruptedException();
        } while (true);

        // A stored error wins over a result, and its cause is the original throwable.
        if (_error != null)
            throw new ExecutionException(_error);

        return localResult;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        return null;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }
}
