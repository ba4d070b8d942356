/*
 * Holds one animation: keyframe tracks per bone name, effect names that apply to the whole clip,
 * and two sorted maps from a time in seconds to effect or sound names. Time queries use TreeMap
 * range views, so a lookup at time t sees every event at or before t, and window queries cover the
 * half-open interval (start, end]. The static copyOf and merge build independent copies, and merge
 * layers an overlay on a base, taking length and loop from the overlay only where the overlay
 * marks them as defined.
 */
package punchy.client.animation.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 动画片段：保存部件轨道、全局效果以及带时间戳的效果与音效事件。
 */
public class AnimationClip {

    /**
     * 动画名称
     */
    private final String name;

    /**
     * 动画长度（秒）
     */
    private final float length;

    /**
     * 是否循环播放
     */
    private final boolean loop;

    /**
     * 部件轨道（按部件名称）
     */
    private final Map<String, BoneTrack> tracks = new HashMap<>();
    /**
     * 动画效果列表（按事件名）
     */
    private final Set<String> effects = new HashSet<>();
    /**
     * 是否在末帧保持（不回落首帧）
     */
    private boolean holdOnLastFrame;
    /**
     * 带时间戳的效果事件（动画时间）
     */
    private final TreeMap<Float, Set<String>> timelineEffects = new TreeMap<>();
    /**
     * 带时间戳的音效事件（动画时间，秒）
     */
    private final TreeMap<Float, Set<String>> soundEffects = new TreeMap<>();
    /**
     * Records whether the source data set the length explicitly; merge uses it to choose between
     * overlay and base length.
     */
    private boolean lengthDefined;
    /**
     * Same role as lengthDefined for the loop flag; merge also uses it to pick holdOnLastFrame.
     */
    private boolean loopDefined;

    /**
     * 构造函数
     *
     * @param name   动画名称
     * @param length 动画长度（秒）
     * @param loop   是否循环
     */
    public AnimationClip(String name, float length, boolean loop) {
        // Only name, length and loop are fixed here; both defined flags start false until set.
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    /**
     * 添加部件轨道
     *
     * @param track 部件轨道
     */
    public void addTrack(BoneTrack track) {
        // A second track for the same bone name replaces the first; merge relies on this so
        // overlay tracks win.
        tracks.put(track.getBoneName(), track);
    }

    /**
     * 获取指定部件的轨道
     *
     * @param boneName 部件名称
     * @return 部件轨道
     */
    public BoneTrack getTrack(String boneName) {
        return tracks.get(boneName);
    }

    /**
     * 获取所有部件轨道
     *
     * @return 部件轨道
     */
    public Map<String, BoneTrack> getTracks() {
        // Returns the live map, so callers can add or remove tracks directly.
        return tracks;
    }

    /**
     * 获取动画长度
     *
     * @return 动画长度（秒）
     */
    public float getLength() {
        return length;
    }

    /**
     * 判断是否循环播放
     *
     * @return 是否循环
     */
    public boolean isLoop() {
        return loop;
    }

    /**
     * 获取动画名称
     *
     * @return 动画名称
     */
    public String getName() {
        return name;
    }

    // ==================== 动画效果系统方法 ====================

    /**
     * 设置是否在末帧保持（不回到首帧）
     */
    public void setHoldOnLastFrame(boolean holdOnLastFrame) {
        this.holdOnLastFrame = holdOnLastFrame;
    }

    /**
     * 是否在末帧保持（不回到首帧）
     */
    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    public void setLengthDefined(boolean lengthDefined) {
        this.lengthDefined = lengthDefined;
    }

    public boolean isLengthDefined() {
        return lengthDefined;
    }

    public void setLoopDefined(boolean loopDefined) {
        this.loopDefined = loopDefined;
    }

    public boolean isLoopDefined() {
        return loopDefined;
    }

    /**
     * 添加动画效果
     *
     * @param effect 效果名称
     */
    public void addEffect(String effect) {
        // Null and empty names are ignored, and duplicates collapse in the set.
        if (effect != null && !effect.isEmpty()) {
            effects.add(effect);
        }
    }

    /**
     * 判断是否存在指定动画效果
     *
     * @param effect 效果名称
     * @return 是否存在
     */
    public boolean hasEffect(String effect) {
        return effect != null && effects.contains(effect);
    }

    /**
     * 获取所有动画效果
     *
     * @return 效果集合（不可变）
     */
    public Set<String> getEffects() {
        return Collections.unmodifiableSet(effects);
    }

    /**
     * 添加带时间戳的效果事件
     *
     * @param time   动画时间（秒）
     * @param effect 效果名称
     */
    public void addTimelineEffect(float time, String effect) {
        if (effect == null || effect.isEmpty()) return;
        // Keys are exact Float values, so 0.5f and 0.50001f form separate entries; names sharing
        // one time keep insertion order.
        timelineEffects.computeIfAbsent(time, k -> new LinkedHashSet<>()).add(effect);
    }

    /**
     * 添加带时间戳的音效事件
     *
     * @param time   动画时间（秒）
     * @param effect 音效名称
     */
    public void addSoundEffect(float time, String effect) {
        if (effect == null || effect.isEmpty()) return;
        // Unlike timeline effects, names sharing a time stamp have no guaranteed order.
        soundEffects.computeIfAbsent(time, k -> new HashSet<>()).add(effect);
    }

    /**
     * 获取 (start, end] 时间窗内的音效事件（时间下限钳制为 0）
     */
    public NavigableMap<Float, Set<String>> getSoundEffectsBetween(float start, float end) {
        if (soundEffects.isEmpty()) return Collections.emptyNavigableMap();
        // Negative bounds become 0, so an event at exactly 0 is never included: start -0.2, end
        // 0.5 gives the window (0, 0.5].
        float safeStart = Math.max(0f, start);
        float safeEnd = Math.max(0f, end);
        // An inverted window returns nothing instead of wrapping, unlike
        // hasEffectTriggeredBetween.
        if (safeEnd < safeStart) return Collections.emptyNavigableMap();
        return Collections.unmodifiableNavigableMap(soundEffects.subMap(safeStart, false, safeEnd, true));
    }

    /**
     * 获取指定时间戳触发的音效事件（精确匹配）
     *
     * @param time 动画时间（秒）
     * @return 音效集合（不可变）
     */
    public Set<String> getSoundEffectsAt(float time) {
        if (soundEffects.isEmpty()) return Collections.emptySet();
        // Exact key equality; a time off by rounding finds nothing.
        Set<String> effects = soundEffects.get(time);
        if (effects == null || effects.isEmpty()) return Collections.emptySet();
        return Collections.unmodifiableSet(effects);
    }

    /**
     * 判断是否存在指定效果（全局或时间线）
     */
    public boolean hasEffectAny(String effect) {
        if (effect == null || effect.isEmpty()) return false;
        if (effects.contains(effect)) return true;
        // Ignores time: a timeline entry anywhere in the clip counts.
        for (Set<String> effectsAtTime : timelineEffects.values()) {
            if (effectsAtTime.contains(effect)) return true;
        }
        return false;
    }

    /**
     * 判断该效果是否为全局效果，或在指定时间点之前（包含当前时间）已在时间线上触发
     */
    public boolean isEffectActive(String effect, float time) {
        if (effect == null || effect.isEmpty()) return false;
        if (effects.contains(effect)) return true;
        // Inclusive head map: an effect stamped at 0.3 is active for time 0.3 and every later
        // time.
        NavigableMap<Float, Set<String>> head = timelineEffects.headMap(time, true);
        for (Set<String> effectsAtTime : head.values()) {
            if (effectsAtTime.contains(effect)) return true;
        }
        return false;
    }

    /**
     * 获取指定时间点之前（包含当前时间）的效果集合
     */
    public Set<String> getActiveEffects(float time) {
        // Starts from a fresh copy of the global set, so the caller may modify the result.
        Set<String> active = new HashSet<>(effects);
        NavigableMap<Float, Set<String>> head = timelineEffects.headMap(time, true);
        for (Set<String> effectsAtTime : head.values()) {
            active.addAll(effectsAtTime);
        }
        return active;
    }

    /**
     * 获取指定时间点之前（包含当前时间）的时间线效果只读视图
     */
    public Iterable<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float time) {
        // The view is backed by the live map, so later addTimelineEffect calls at or before time
        // show up in it.
        NavigableMap<Float, Set<String>> head = timelineEffects.headMap(time, true);
        return Collections.unmodifiableNavigableMap(head).entrySet();
    }

    /**
     * 获取时间线效果只读视图
     */
    public NavigableMap<Float, Set<String>> getTimelineEffects() {
        return Collections.unmodifiableNavigableMap(timelineEffects);
    }

    /**
     * 判断某个效果是否在 (a, b] 时间窗内触发过
     */
    public boolean hasEffectTriggeredBetween(String effect, float startExclusive, float endInclusive) {
        if (effect == null || effect.isEmpty() || timelineEffects.isEmpty()) return false;
        // Inverted bounds are treated as a loop wrap: start 0.9, end 0.1 checks (0.9, MAX_VALUE]
        // and then (-infinity, 0.1].
        if (endInclusive < startExclusive) {
            return hasEffectTriggeredBetween(effect, startExclusive, Float.MAX_VALUE)
                    || hasEffectTriggeredBetween(effect, Float.NEGATIVE_INFINITY, endInclusive);
        }
        NavigableMap<Float, Set<String>> window = timelineEffects.subMap(startExclusive, false, endInclusive, true);
        for (Set<String> effectsAtTime : window.values()) {
            if (effectsAtTime.contains(effect)) return true;
        }
        return false;
    }

    /**
     * 获取某效果在 <= time 的最后触发时间（NaN 表示不存在）
     */
    public float getLastEffectTime(String effect, float time) {
        if (effect == null || effect.isEmpty() || timelineEffects.isEmpty()) return Float.NaN;
        float last = Float.NaN;
        NavigableMap<Float, Set<String>> head = timelineEffects.headMap(time, true);
        // Ascending iteration leaves the latest matching time in last: with stamps 0.1 and 0.4,
        // time 0.5 gives 0.4 and time 0.05 gives NaN.
        for (Map.Entry<Float, Set<String>> entry : head.entrySet()) {
            if (entry.getValue().contains(effect)) {
                last = entry.getKey();
            }
        }
        return last;
    }

    /**
     * 获取带时间戳的音效事件
     */
    public NavigableMap<Float, Set<String>> getSoundEffects() {
        return Collections.unmodifiableNavigableMap(soundEffects);
    }

    /**
     * Vectors and quaternions in keyframes are duplicated, so edits to the copy leave the source
     * untouched; a null source gives null.
     */
    public static AnimationClip copyOf(AnimationClip source) {
        if (source == null) return null;
        AnimationClip copy = new AnimationClip(source.getName(), source.getLength(), source.isLoop());
        copy.setHoldOnLastFrame(source.isHoldOnLastFrame());
        copy.setLengthDefined(source.isLengthDefined());
        copy.setLoopDefined(source.isLoopDefined());
        for (BoneTrack track : source.getTracks().values()) {
            if (track == null) continue;
            copy.addTrack(copyTrack(track));
        }
        for (String effect : source.getEffects()) {
            copy.addEffect(effect);
        }
        for (Map.Entry<Float, Set<String>> entry : source.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                copy.addTimelineEffect(entry.getKey(), effect);
            }
        }
        for (Map.Entry<Float, Set<String>> entry : source.getSoundEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                copy.addSoundEffect(entry.getKey(), effect);
            }
        }
        return copy;
    }

    /**
     * Null on either side yields a copy of the other, and two nulls give null. A blank overlay
     * name falls back to the base name, and the defined flags are OR-ed, so the result counts as
     * defined if either input was.
     */
    public static AnimationClip merge(AnimationClip base, AnimationClip overlay) {
        if (overlay == null) return copyOf(base);
        if (base == null) return copyOf(overlay);

        String name = overlay.getName() != null && !overlay.getName().isBlank() ? overlay.getName() : base.getName();
        float length = overlay.isLengthDefined() ? overlay.getLength() : base.getLength();
        boolean loop = overlay.isLoopDefined() ? overlay.isLoop() : base.isLoop();
        AnimationClip merged = new AnimationClip(name, length, loop);
        merged.setLengthDefined(base.isLengthDefined() || overlay.isLengthDefined());
        merged.setLoopDefined(base.isLoopDefined() || overlay.isLoopDefined());
        // The hold flag follows loopDefined rather than a flag of its own: an overlay that sets
        // loop also decides holdOnLastFrame.
        merged.setHoldOnLastFrame(overlay.isLoopDefined() ? overlay.isHoldOnLastFrame() : base.isHoldOnLastFrame());

        for (BoneTrack track : base.getTracks().values()) {
            if (track == null) continue;
            merged.addTrack(copyTrack(track));
        }
        // Added after the base, so a bone present in both takes the overlay track whole, with no
        // keyframe blending. For example, a base with arm and leg plus an overlay with arm gives
        // the base leg and the overlay arm.
        for (BoneTrack track : overlay.getTracks().values()) {
            if (track == null) continue;
            merged.addTrack(copyTrack(track));
        }
        for (String effect : base.getEffects()) {
            merged.addEffect(effect);
        }
        for (String effect : overlay.getEffects()) {
            merged.addEffect(effect);
        }

        // Timed events form a union; the same name at the same time from both clips collapses into
        // one entry.
        mergeTimedEffectsInto(merged, base.getTimelineEffects(), false);
        mergeTimedEffectsInto(merged, overlay.getTimelineEffects(), false);
        mergeTimedEffectsInto(merged, base.getSoundEffects(), true);
        mergeTimedEffectsInto(merged, overlay.getSoundEffects(), true);
        return merged;
    }

    /**
     * The sound flag picks which add method, and so which map, receives the entries.
     */
    private static void mergeTimedEffectsInto(AnimationClip target, NavigableMap<Float, Set<String>> timedEffects, boolean sound) {
        if (target == null || timedEffects == null || timedEffects.isEmpty()) return;
        for (Map.Entry<Float, Set<String>> entry : timedEffects.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                if (sound) {
                    target.addSoundEffect(entry.getKey(), effect);
                } else {
                    target.addTimelineEffect(entry.getKey(), effect);
                }
            }
        }
    }

    /**
     * Keyframes are re-added in the order getKeyframes returns them.
     */
    private static BoneTrack copyTrack(BoneTrack source) {
        BoneTrack copy = new BoneTrack(source.getBoneName());
        for (Keyframe keyframe : source.getKeyframes()) {
            copy.addKeyframe(copyKeyframe(keyframe));
        }
        return copy;
    }

    /**
     * Each vector or quaternion is cloned and nulls stay null, while the expression fields and the
     * interpolation value are passed through as the same references.
     */
    private static Keyframe copyKeyframe(Keyframe source) {
        Vector3f position = source.position() == null ? null : new Vector3f(source.position());
        Vector3f rotationEuler = source.rotationEuler() == null ? null : new Vector3f(source.rotationEuler());
        Quaternionf rotation = source.rotation() == null ? null : new Quaternionf(source.rotation());
        Vector3f scale = source.scale() == null ? null : new Vector3f(source.scale());
        return new Keyframe(
                source.timeStamp(),
                position,
                rotationEuler,
                rotation,
                scale,
                source.interpolation(),
                source.positionV2() == null ? null : new Vector3f(source.positionV2()),
                source.rotationPreEulerV2() == null ? null : new Vector3f(source.rotationPreEulerV2()),
                source.rotationPostEulerV2() == null ? null : new Vector3f(source.rotationPostEulerV2()),
                source.positionExpression(),
                source.rotationExpression(),
                source.scaleExpression()
        );
    }
}
