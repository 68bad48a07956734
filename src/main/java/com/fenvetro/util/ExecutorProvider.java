package com.fenvetro.util;

import java.util.Objects;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * {@code ExecutorProvider} creates the executor that asynchronous notification runs on.
 */
@FunctionalInterface
public interface ExecutorProvider {

    Executor createExecutor();

    /**
     * Creates the executor of its provider on the first {@link #getOrCreateExecutor()} and returns
     * that same executor afterwards, so holders and states sharing one reference share one executor.
     */
    class Reference {

        private final ExecutorProvider provider;
        @GuardedBy("this")
        private Executor executor;

        public Reference(@Nonnull ExecutorProvider provider) {
            this.provider = Objects.requireNonNull(provider);
        }

        public synchronized Executor getOrCreateExecutor() {
            if (executor == null)
                executor = provider.createExecutor();
            return executor;
        }
    }
}
