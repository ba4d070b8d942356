/*
 * Bridges the animation stage to the item animation manager's per-frame tick.
 */
package punchy.client.modelparts;

import net.minecraft.client.Minecraft;

import punchy.client.animation.ItemAnimationManager;

final class AnimationStateMachine {
    void tick(Minecraft client) {
        ItemAnimationManager.tick(client);
    }
}
