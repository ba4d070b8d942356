/*
 * Keeps a counter that reload() increments, so other code can detect a reload by comparing
 * generation() values.
 */
package com.briletro.atmospherics.particle;

public final class AirHazeRuntime {
    private static int generation;

    private AirHazeRuntime() {
    }

    public static int generation() {
        return generation;
    }

    public static void reload() {
        generation++;
    }
}
