/*
 * Contract for an emitter that may add particles each time the runtime ticks it with the shared
 * context.
 */
package com.briletro.atmospherics.particle;

public interface ParticleEmitter {
    void tick(EmitterContext context);
}
