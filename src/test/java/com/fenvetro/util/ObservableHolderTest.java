/*
 * Exercises ObservableHolder, a keyed store whose listeners are told of changes: the order of
 * per-key and all-keys listeners, what set returns, null values, removal, notification through an
 * executor reference, and the read-only view. Each test registers recording listeners and compares
 * what they saw.
 */
package com.fenvetro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ObservableHolderTest {

    @Test
    public void setNotifiesPerKeyThenAllKeysListeners() {
        ObservableHolder<String, Integer> holder = new ObservableHolder<>();
        List<String> calls = new ArrayList<>();
        // A null key registers a listener for every key; though added before the listener of a,
        // the expected calls show the per-key listener runs first.
        holder.addListener(null, c -> calls.add("all " + c.getKey() + "=" + c.getSource().get(c.getKey())));
        holder.addListener("a", c -> calls.add("a " + c.getKey() + "=" + c.getSource().get(c.getKey())));

        assertTrue(holder.set("a", 1));
        assertTrue(holder.set("b", 2));
        // Setting a key to the value it already holds returns false and notifies no one, so calls
        // gets no second pair for a.
        assertFalse(holder.set("a", 1));
        assertEquals(Integer.valueOf(1), holder.get("a"));
        assertEquals(Arrays.asList("a a=1", "all a=1", "all b=2"), calls);
        assertThrows(NullPointerException.class, () -> holder.set(null, 1));
    }

    @Test
    public void nullValueClearsTheKey() {
        ObservableHolder<String, Integer> holder = new ObservableHolder<>();
        List<Integer> seen = new ArrayList<>();
        holder.addListener("a", c -> seen.add(c.getSource().get("a")));
        holder.set("a", 1);

        // Null counts as a change from 1 and reads back as null; a second null is no change, so
        // seen ends with exactly one null.
        assertTrue(holder.set("a", null));
        assertNull(holder.get("a"));
        assertFalse(holder.set("a", null));
        assertEquals(Arrays.asList(1, null), seen);
    }

    @Test
    public void removedListenersAreNotCalled() {
        ObservableHolder<String, Integer> holder = new ObservableHolder<>();
        List<String> calls = new ArrayList<>();
        ObservableHolderListener<String, Integer> perKey = c -> calls.add("a");
        ObservableHolderListener<String, Integer> everywhere = c -> calls.add("everywhere");
        holder.addListener("a", perKey);
        holder.addListener("a", everywhere);
        holder.addListener(null, everywhere);
        holder.addListener(null, c -> calls.add("kept"));

        holder.removeListener("a", perKey);
        // everywhere was registered under a and under null; this keyless removal must take it off
        // both, while the keyed one drops only perKey.
        holder.removeListener(everywhere);
        holder.set("a", 1);
        assertEquals(Collections.singletonList("kept"), calls);
    }

    @Test
    public void notifiesOnTheReferencedExecutor() throws InterruptedException {
        // Each command runs on a new thread named notifier, so the recorded thread name shows
        // where notification ran, and the queue lets the test wait for it.
        ExecutorProvider.Reference reference = new ExecutorProvider.Reference(
            () -> command -> new Thread(command, "notifier").start());
        ObservableHolder<String, Integer> holder = new ObservableHolder<>(reference);
        BlockingQueue<String> threads = new LinkedBlockingQueue<>();
        holder.addListener("a", c -> threads.add(Thread.currentThread().getName()));

        holder.set("a", 1);
        assertEquals("notifier", threads.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unmodifiableHolderFollowsAndRefusesSet() {
        ObservableHolder<String, Integer> holder = new ObservableHolder<>();
        ObservableHolder<String, Integer> view = ObservableHolder.unmodifiableHolder(holder);
        List<Object> sources = new ArrayList<>();
        view.addListener("a", c -> sources.add(c.getSource()));

        holder.set("a", 1);
        assertEquals(Integer.valueOf(1), view.get("a"));
        // A listener added through the view receives the view, not the backing holder, as its
        // source.
        assertEquals(Collections.singletonList(view), sources);
        assertThrows(UnsupportedOperationException.class, () -> view.set("a", 2));
    }
}
