/*
 * Three dust layer kinds as plain constants with no fields or behaviour.
 */
package com.briletro.atmospherics.particle;

public enum DesertDustLayer {
    CLEAR_TOP,
    CLEAR_GROUND,
    STORM
}
