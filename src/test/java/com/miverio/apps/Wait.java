/*
 * Polls a condition for up to 15 seconds of wall time, then fails with AssertionError. Each round
 * advances the main looper by 16 ms of simulated time and sleeps 20 ms of real time, so that
 * background threads can progress.
 */
package com.miverio.apps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds; AsyncTasks post their results there. */
public final class Wait {

    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("condition not reached in time");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(20);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
