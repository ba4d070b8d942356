/*
 * Gate on the whole tick context, which emitters check before they sample any spawn position.
 */
package com.briletro.atmospherics.particle;

public interface SpawnContextCondition {
    boolean test(EmitterContext context);
}
