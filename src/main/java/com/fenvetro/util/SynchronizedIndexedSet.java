package com.fenvetro.util;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@code SynchronizedIndexedSet} is a thread-safe set of listeners that keeps each element once, in
 * insertion order. Its iterator walks the elements as they were when it was made, so listeners may
 * be added and removed while it is in use.
 */
class SynchronizedIndexedSet<E> extends CopyOnWriteArraySet<E> {
}
