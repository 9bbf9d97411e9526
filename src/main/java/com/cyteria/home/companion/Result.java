/*
 * Carries either an operation's value or its error. Success means only that the stored error is
 * null, and getValue and getData read the same field.
 */
package com.cyteria.home.companion;

public class Result<T> {
    private T value;
    private Throwable error;

    public Result(T value) {
        this.value = value;
    }

    public Result(Throwable error) {
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public T getData() {
        return value;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Setting a value does not clear a stored error, so a failed result still reports isSuccess as
     * false afterwards.
     */
    public void setValue(T value) {
        this.value = value;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
