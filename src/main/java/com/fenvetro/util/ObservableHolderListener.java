package com.fenvetro.util;

/**
 * This is a listener for an {@link ObservableHolder}.
 * Listener is notified about a changed key and identity of this holder.
 */
@FunctionalInterface
public interface ObservableHolderListener<K, V> {

    void holderChanged(Change<? extends K, ? extends V> change);

    /**
     * One instance per key is reused for every notification and carries no value, so read the
     * current one from the source.
     */
    class Change<K, V> {

        private final ObservableHolder<K, V> source;
        private final K key;

        public Change(K key, ObservableHolder<K, V> source) {
            this.key = key;
            this.source = source;
        }

        public ObservableHolder<K, V> getSource() {
            return source;
        }

        public K getKey() {
            return key;
        }
    }
}
