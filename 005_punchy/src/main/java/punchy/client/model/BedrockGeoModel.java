package punchy.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The bones of a pack model, by name. */
public final class BedrockGeoModel {
    private final Map<String, BedrockBone> bones = new LinkedHashMap<>();

    public void addBone(BedrockBone bone) {
        bones.put(bone.name(), bone);
    }
}
