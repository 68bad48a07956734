/*
 * Exercises ObservableState, one value with listeners: setting from inside a listener, call order,
 * listeners running without the state locked against other threads, states sharing one executor
 * through a reference, and the read-only view. Tests without a reference read their results as
 * soon as set returns.
 */
package com.fenvetro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ObservableStateTest {

    @Test
    public void setInsideAListenerGivesOneMorePass() {
        ObservableState<Integer> state = new ObservableState<>(0);
        List<Integer> seen = new ArrayList<>();
        // Added and removed before any set, so a -1 in seen would mean removal failed.
        ObservableStateListener<Integer> removed = s -> seen.add(-1);
        state.addListener(removed);
        state.removeListener(removed);
        state.addListener(s -> {
            seen.add(s.get());
            // The nested set(2) gives exactly one more call, with 2, rather than repeating 1.
            if (s.get() == 1)
                state.set(2);
        });

        assertTrue(state.set(1));
        // The nested set already stored 2, so this set returns false and adds nothing to seen.
        assertFalse(state.set(2));
        assertEquals(Integer.valueOf(2), state.get());
        assertEquals(Arrays.asList(1, 2), seen);
    }

    @Test
    public void listenersAreCalledInRegistrationOrder() {
        ObservableState<Integer> state = new ObservableState<>(0);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each listener records its own index; n is copied because the lambda cannot capture
            // the changing i.
            int n = i;
            state.addListener(s -> order.add(n));
        }

        state.set(1);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), order);
    }

    @Test
    public void listenerRunsOutsideTheStateLock() {
        ObservableState<Integer> state = new ObservableState<>(0);
        List<Integer> read = new ArrayList<>();
        state.addListener(s -> {
            try {
                // get runs on another thread with a two-second bound; if notification held the
                // state locked against that thread, the wait would time out and fail the test.
                read.add(CompletableFuture.supplyAsync(s::get).get(2, TimeUnit.SECONDS));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        state.set(5);
        assertEquals(Collections.singletonList(5), read);
    }

    @Test
    public void statesSharingAReferenceAreNotifiedOnOneExecutor() throws InterruptedException {
        AtomicInteger created = new AtomicInteger();
        // The provider numbers each executor it creates in its thread name, so the name shows how
        // many were made.
        ExecutorProvider.Reference reference = new ExecutorProvider.Reference(() -> {
            String name = "notifier" + created.incrementAndGet();
            return command -> new Thread(command, name).start();
        });
        ObservableState<Integer> first = new ObservableState<>(0, reference);
        ObservableState<Integer> second = new ObservableState<>(0, reference);
        BlockingQueue<String> threads = new LinkedBlockingQueue<>();
        first.addListener(s -> threads.add(Thread.currentThread().getName()));
        second.addListener(s -> threads.add(Thread.currentThread().getName()));

        first.set(1);
        second.set(1);
        assertEquals("notifier1", threads.poll(5, TimeUnit.SECONDS));
        // Both states' listeners ran on notifier1: the shared reference created its executor once
        // and gave it to both.
        assertEquals("notifier1", threads.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unmodifiableStateFollowsAndRefusesSet() {
        ObservableState<Integer> state = new ObservableState<>(0);
        ObservableState<Integer> view = ObservableState.unmodifiableState(state);
        List<Integer> seen = new ArrayList<>();
        view.addListener(s -> seen.add(s.get()));

        state.set(1);
        // Repeated calls for the same state return the same view.
        assertSame(view, ObservableState.unmodifiableState(state));
        assertEquals(Integer.valueOf(1), view.get());
        assertEquals(Collections.singletonList(1), seen);
        assertThrows(UnsupportedOperationException.class, () -> view.set(2));
    }
}
