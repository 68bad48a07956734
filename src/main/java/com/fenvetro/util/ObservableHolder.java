package com.fenvetro.util;

import com.fenvetro.logging.Logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * {@code ObservableHolder} is thread-safe map that provides notification about changing values to listeners
 * synchronously or asynchronously with a given executor.
 *
 * <p>
 * Determinism. Listeners will be correctly notified about changing the previous value (in any order respecting causality).
 * But <b>the current</b> value cannot be guaranteed without external synchronization. In other words,
 * there is a possibility of false positive in some complex multiple sequences of {@code ObservableHolder::set}
 * and setting the current value.
 */
public class ObservableHolder<K, V> {

    // ========== Factory methods ==========

    /**
     * Returns the holder's view that does not support {@link #set}, made on the first call and the same afterwards.
     * Does not create a separate notification scheme, only forwarding/delegation of listeners.
     * <br> {@link UnmodifiableObservableHolder#get(Object)} is always consistent with {@link #get(Object)} of the underlying holder
     */
    public static <K, V> ObservableHolder<K, V> unmodifiableHolder(ObservableHolder<K, V> holder) {
        synchronized (holder) {
            // One view per holder, so repeated calls add no more all-keys listeners to holder.
            if (holder.unmodifiableHolder == null)
                holder.unmodifiableHolder = new UnmodifiableObservableHolder<>(holder);
            return holder.unmodifiableHolder;
        }
    }

    // ========== Instance Fields ==========

    private static final Logging log = Logging.getLogging(ObservableHolder.class);

    private final Map<K, V> map = new ConcurrentHashMap<>();

    // one reusable change object per key
    private final Map<K, ObservableHolderListener.Change<K, V>> changesMap = new ConcurrentHashMap<>();

    @GuardedBy("this")
    private final Map<K, Set<ObservableHolderListener<? super K, ? super V>>> listenersMap = new HashMap<>();
    @GuardedBy("this")
    private final Set<K> notifiedKeysQueue = new LinkedHashSet<>();

    private final ExecutorProvider.Reference executorReference;
    @GuardedBy("this")
    private boolean notificationInProgress = false;
    @GuardedBy("this")
    private ObservableHolder<K, V> unmodifiableHolder;

    // ========== Constructors ==========

    public ObservableHolder(ExecutorProvider.Reference executorReference) {
        this.executorReference = executorReference;
    }

    // for synchronous notification
    public ObservableHolder() {
        this(null);
    }


    // ========== Map Operations ==========

    /**
     * Retrieves an element from the map using a get operation.
     * @throws NullPointerException <tt>null</tt> key is not permitted
     */
    public V get(@Nonnull Object key) {
        Objects.requireNonNull(key);
        return map.get(key);
    }

    /**
     * Sets an element to the map using put-like operation with a consistent notification.
     * @return true if <b>the new value</b> not equal to the previous one
     * @throws NullPointerException <tt>null</tt> key is not permitted
     */
    public boolean set(@Nonnull K key, @Nullable V value) {
        Objects.requireNonNull(key);
        // Equal values, including repeated sets of the same value, produce no notification; the
        // map takes no null value, so a null value clears the key.
        V oldValue = value == null ? map.remove(key) : map.put(key, value);
        if (Objects.equals(value, oldValue))
            return false;
        updateQueue(key);
        return true;
    }

    // ========== Listeners ==========

    /**
     * Listens to changes of the given key, or of all keys if key is {@code null}.
     */
    public synchronized void addListener(@Nullable K key, @Nonnull ObservableHolderListener<? super K, ? super V> listener) {
        Objects.requireNonNull(listener);
        listenersMap
            .computeIfAbsent(key, k -> new SynchronizedIndexedSet<>())
            .add(listener);
    }

    public synchronized void removeListener(@Nullable K key, @Nonnull ObservableHolderListener<? super K, ? super V> listener) {
        Objects.requireNonNull(listener);
        Set<ObservableHolderListener<? super K, ? super V>> set = listenersMap.get(key);
        // Empty sets are dropped so updateQueue skips keys that no one listens to.
        if (set != null && set.remove(listener) && set.isEmpty()) {
            listenersMap.remove(key);
        }
    }

    public synchronized void removeListener(@Nonnull ObservableHolderListener<? super K, ? super V> listener) {
        Objects.requireNonNull(listener);
        listenersMap.values().removeIf(set -> set.remove(listener) && set.isEmpty());
    }

    // ========== Notification mechanism ==========

    private void updateQueue(K key) {
        synchronized (this) {
            // With no listener for this key or for all keys, the change is not queued, so a
            // listener added later is not told about it.
            if (listenersMap.get(key) == null && listenersMap.get(null) == null)
                return;// nothing to send
            // A set keeps each key once, in first-queued order, so several changes to one key
            // before it is drained give one notification.
            notifiedKeysQueue.add(key);
            if (notificationInProgress)
                return;// the running notification will pick it up

            notificationInProgress = true;
        }
        // Called outside the monitor so listeners never run while this holder is locked; with no
        // executor they run on the thread calling set.
        schedule();
    }

    private void schedule() {
        if (executorReference != null)
            executorReference.getOrCreateExecutor().execute(this::run);
        else
            run();
    }

    private void run() {
        while (true) {
            K key;
            synchronized (this) {
                Iterator<K> it = notifiedKeysQueue.iterator();
                // The flag is cleared under the same lock as this empty check, so a concurrent
                // updateQueue either queues its key before the check or sees the flag false
                // and schedules a new run.
                if (!it.hasNext()) {
                    notificationInProgress = false;
                    return;
                }

                key = it.next();
                it.remove();
            }
            notifyListeners(key);
        }
    }

    void notifyListeners(K key) {
        // A Change holds only the key and source, so one instance per key is reused; listeners
        // read the value through getSource().get(key) and may see a newer one.
        ObservableHolderListener.Change<K, V> change = changesMap.computeIfAbsent(key,
            k -> new ObservableHolderListener.Change<>(k, this));

        // Per-key listeners are called before all-keys listeners.
        notify(key, change);
        notify(null, change);
    }

    private void notify(K key, ObservableHolderListener.Change<K, V> change) {
        Set<ObservableHolderListener<? super K, ? super V>> set;
        synchronized (this) {
            set = listenersMap.get(key);
            if (set == null)
                return;
        }
        for (ObservableHolderListener<? super K, ? super V> listener: set) {
            try {
                listener.holderChanged(change);
            } catch (Throwable t) {
                log.error("Error in ObservableHolderListener", t);
            }
        }
    }

    // ========== Auxiliary class for an unmodifiable holder ==========

    static class UnmodifiableObservableHolder<K, V> extends ObservableHolder<K, V> {

        private final ObservableHolder<K, V> holder;

        UnmodifiableObservableHolder(ObservableHolder<K, V> holder) {
            this.holder = Objects.requireNonNull(holder);
            // forward every change of the underlying holder to own listeners
            holder.addListener(null, change -> notifyListeners(change.getKey()));
        }

        @Override
        public V get(@Nonnull Object key) {
            // The view's own map stays empty; values are always read from the underlying holder.
            return holder.get(key);
        }

        @Override
        public boolean set(@Nonnull K key, V value) {
            throw new UnsupportedOperationException();
        }
    }
}
