package com.fenvetro.util;

/**
 * This is a listener for an {@link ObservableState}.
 */
@FunctionalInterface
public interface ObservableStateListener<T> {

    /**
     * source is the read-only view; its get() returns the current value, possibly newer than the
     * change that caused this call.
     */
    void stateChanged(ObservableState<? extends T> source);
}
