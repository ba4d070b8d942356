/*
 * Loads, in a fixed order, the two bundled player geometry files, then the resource-pack geometry
 * and item-model registries, while tracking the outcome as a state. A null manager goes straight
 * to FAILED without loading anything.
 */
package punchy.client.modelparts;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;

final class ResourceStateMachine {
    enum State {
        UNLOADED,
        LOADING,
        READY,
        FAILED
    }

    private State state = State.UNLOADED;

    void load(ResourceManager manager) {
        if (manager == null) {
            state = State.FAILED;
            return;
        }
        state = State.LOADING;
        // Any throwable from a step stops the remaining steps and marks FAILED; steps that
        // finished before it are not undone.
        try {
            Identifier playerGeoId = Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);

            Identifier thirdGeoId = Identifier.fromNamespaceAndPath("punchy", "geo/player_3_per.geo.json");
            SimpleBedrockGeoThirdPerson.load(thirdGeoId);

            ResourcePackGeoRegistry.load(manager);
            ResourcePackItemModelRegistry.load(manager);
            state = State.READY;
        } catch (Throwable t) {
            state = State.FAILED;
        }
    }

    /**
     * LOADING is only observable while load is running; afterwards the state is READY or FAILED.
     */
    State getState() {
        return state;
    }
}
