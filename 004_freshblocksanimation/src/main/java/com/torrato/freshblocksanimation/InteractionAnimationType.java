/*
 * Names the five kinds of block interaction animation.
 */
package com.torrato.freshblocksanimation;

public enum InteractionAnimationType {
    BREAK_SHAKE,
    SLIME_BOUNCE,
    JUKEBOX_PULSE,
    NOTE_BLOCK_PULSE,
    ANVIL_PRESS
}
