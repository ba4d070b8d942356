/*
 * Produces one candidate spawn point from the shared context on each call.
 */
package com.briletro.atmospherics.particle;

public interface SpawnSampler {
    SpawnSample sample(EmitterContext context);
}
