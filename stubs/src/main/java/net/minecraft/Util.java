// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    public static Executor backgroundExecutor() { return ForkJoinPool.commonPool(); }
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
