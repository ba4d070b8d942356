/*
 * Reads the JSON of each model id that ResourcePackGeoRegistry reports as mapped, and keeps the
 * parsed ItemModelDefinition in a static map keyed by that id. load rebuilds the map from scratch,
 * so it must run after the geo registry is loaded, and getModel sees only what the last load
 * stored.
 */
package punchy.client.model;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The item models that rp_geo_map.json maps items to (ids like `ns:models/item/x.json`), read after ResourcePackGeoRegistry. */
public final class ResourcePackItemModelRegistry {
    /**
     * An id whose resource is absent or fails to parse gets no entry.
     */
    private static final Map<Identifier, ItemModelDefinition> MODELS = new HashMap<>();

    private ResourcePackItemModelRegistry() {
    }

    public static void load(ResourceManager manager) {
        MODELS.clear();
        for (Identifier id : ResourcePackGeoRegistry.getMappedModelIds()) {
            Optional<Resource> resource = manager.getResource(id);
            if (resource.isEmpty()) {
                continue;
            }
            // Any read or parse failure, including a root that is not a JSON object, drops only
            // that id and the loop carries on.
            try (Reader reader = new InputStreamReader(resource.get().open())) {
                MODELS.put(id, ItemModelDefinition.parse(id.getNamespace(), JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null for ids the last load did not store.
     */
    public static ItemModelDefinition getModel(Identifier id) {
        return MODELS.get(id);
    }
}
