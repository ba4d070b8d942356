/*
 * Keeps one bone's keyframes both in insertion order and in a map sorted by timestamp for lookups
 * by time. Both collections are filled only through addKeyframe; a repeated timestamp appears
 * twice in the list, but the map keeps only the keyframe added last.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class BoneTrack {
    private final String boneName;
    private final List<Keyframe> keyframes = new ArrayList<>();
    private final TreeMap<Float, Keyframe> timeIndex = new TreeMap<>();

    public BoneTrack(String boneName) {
        this.boneName = boneName;
    }

    public void addKeyframe(Keyframe kf) {
        keyframes.add(kf);
        timeIndex.put(kf.timeStamp(), kf);
    }

    public String getBoneName() {
        return boneName;
    }

    public List<Keyframe> getKeyframes() {
        return keyframes;
    }

    public TreeMap<Float, Keyframe> getTimeIndex() {
        return timeIndex;
    }
}
