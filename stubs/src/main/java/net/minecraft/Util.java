// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

public final class Util {
    /**
     * The common fork-join pool here, not Minecraft's own worker pool.
     */
    public static Executor backgroundExecutor() { return ForkJoinPool.commonPool(); }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    /** The function with each argument's answer kept after the first call. */
    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }
}
