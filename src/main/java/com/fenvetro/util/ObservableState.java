package com.fenvetro.util;

import com.fenvetro.logging.Logging;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * {@code ObservableState} is thread-safe state that provides notification about changing a value
 * to listeners synchronously or asynchronously with a given executor.
 */
public class ObservableState<T> {

    // ========== Factory methods ==========

    /**
     * Returns the unmodifiable view of the state that does not support {@link #set}.
     * Does not create a separate notification scheme, only forwarding/delegation of listeners.
     * <br> The view's {@link #get()} always delegates to {@link #get()} of the underlying state
     */
    public static <T> ObservableState<T> unmodifiableState(ObservableState<T> state) {
        return state.unmodifiableState;
    }

    // ========== Instance Fields ==========

    private static final Logging log = Logging.getLogging(ObservableState.class);

    @GuardedBy("this")
    private T value;
    private final ObservableState<T> unmodifiableState;
    private final Set<ObservableStateListener<? super T>> listeners = new SynchronizedIndexedSet<>();
    private final ExecutorProvider.Reference executorReference;
    /**
     * PAUSE is idle, NOTIFICATION means a pass is running, NEW_VALUE_AND_NOTIFICATION means the
     * value changed during that pass and one more pass follows; accessed only under the monitor.
     */
    private State state = State.PAUSE;

    // ========== Constructors ==========

    public ObservableState(T initValue, ExecutorProvider.Reference executorReference) {
        // A view uses itself as its view; otherwise constructing a view would construct another
        // view without end.
        unmodifiableState = this instanceof UnmodifiableState
            ? this : new UnmodifiableState<>(this);
        this.value = initValue;
        this.executorReference = executorReference;
    }

    // for synchronous notification
    public ObservableState(T initValue) {
        this(initValue, null);
    }

    // ========== Operations ==========

    /** @return current state */
    public synchronized T get() {
        return value;
    }

    /**
     * Sets current state and notifies listeners in valid order
     * @return true if <b>the new state</b> not equal to the previous one
     */
    public boolean set(T value) {
        if (!setSync(value))
            return false;

        // Called outside the monitor so listeners never run while this state is locked; with no
        // executor they run on the thread calling set.
        updateQueue();
        return true;
    }

    private synchronized boolean setSync(T value) {
        if (Objects.equals(value, this.value))
            return false;

        this.value = value;
        return true;
    }

    // ========== Listeners ==========

    public void addListener(@Nonnull ObservableStateListener<? super T> listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
    }

    public void removeListener(@Nonnull ObservableStateListener<? super T> listener) {
        Objects.requireNonNull(listener);
        listeners.remove(listener);
    }

    // ========== Notification mechanism ==========

    private void updateQueue() {
        // With no listeners the change is not queued, so listeners added later are not told about
        // it.
        if (listeners.isEmpty())
            return;// nothing to send

        if (updateQueueSync())
            schedule();
    }

    private synchronized boolean updateQueueSync() {
        switch (state) {
            case PAUSE:
                state = State.NOTIFICATION;
                return true;
            // Any number of sets during a pass collapse into one extra pass; three sets still give
            // only one more pass.
            case NOTIFICATION:
                state = State.NEW_VALUE_AND_NOTIFICATION;
                return false;
            case NEW_VALUE_AND_NOTIFICATION:
                return false;
            default:
                throw new AssertionError();
        }
    }

    private void schedule() {
        if (executorReference != null)
            executorReference.getOrCreateExecutor().execute(this::run);
        else
            run();
    }

    private void run() {
        do {
            notifyListeners();
        } while (repeatNotification());
    }

    private synchronized boolean repeatNotification() {
        switch (state) {
            case NOTIFICATION:
                state = State.PAUSE;
                return false;
            case NEW_VALUE_AND_NOTIFICATION:
                state = State.NOTIFICATION;
                return true;
            default:
                throw new AssertionError();
        }
    }

    void notifyListeners() {
        Set<ObservableStateListener<? super T>> set;
        synchronized (this) {
            // The snapshot is taken under the lock so adding or removing during callbacks does not
            // affect this pass; it keeps the registration order.
            set = new LinkedHashSet<>(listeners);
            if (set.isEmpty())
                return;
        }
        for (ObservableStateListener<? super T> listener: set) {
            try {
                // Listeners get the read-only view, never this, and read the value at call time,
                // which may already be newer.
                listener.stateChanged(unmodifiableState);
            } catch (Throwable t) {
                log.error("Error in ObservableStateListener", t);
            }
        }
    }

    // ========== Auxiliary class for an unmodifiable state ==========

    static class UnmodifiableState<T> extends ObservableState<T> {
        private final ObservableState<T> state;

        UnmodifiableState(ObservableState<T> state) {
            // The view's own value field stays null and it has no executor, so its listeners run
            // on the underlying state's notifying thread.
            super(null, null);
            this.state = Objects.requireNonNull(state);
            state.addListener(st -> notifyListeners());
        }

        @Override
        public T get() {
            return state.get();
        }

        @Override
        public boolean set(T value) {
            throw new UnsupportedOperationException();
        }
    }

    // ================ inner structure

    private enum State {
        NEW_VALUE_AND_NOTIFICATION, NOTIFICATION, PAUSE
    }
}
