/*
 * Loads both configs once when the client starts, then passes the client to
 * BlockAnimationTracker.tick at the end of every client tick.
 */
package com.torrato.freshblocksanimation;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class FreshBlocksAnimationClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FreshBlocksConfig.load();
        FreshBlocksFunConfig.load();

        ClientTickEvents.END_CLIENT_TICK.register(client -> BlockAnimationTracker.tick(client));
    }
}
