/*
 * Declares the animation hooks a model part exposes. One hook is a whole explicit transform
 * matrix. The other is a separate nine-value direct pose base (position, rotation and scale per
 * axis), written in one call, checked for presence, read back one component at a time and cleared.
 */
package punchy.client.access;

import org.joml.Matrix4f;

/**
 * 动画变换接口 - 通过 Mixin 为模型部件提供 Punchy 动画变换的读写入口
 */
public interface TransformablePart {

    /**
     * 设置部件的显式变换矩阵
     *
     * @param transform 目标变换矩阵
     */
    void punchy$setExplicitTransform(Matrix4f transform);

    /**
     * 获取部件当前的显式变换矩阵
     *
     * @return 当前的显式变换矩阵
     */
    Matrix4f punchy$getExplicitTransform();

    /**
     * 写入可供动画叠加读取的本地直接变换底板（位置、旋转、缩放）。
     */
    void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale);

    boolean punchy$hasDirectPoseBase();

    float punchy$getDirectPoseBaseX();

    float punchy$getDirectPoseBaseY();

    float punchy$getDirectPoseBaseZ();

    float punchy$getDirectPoseBaseXRot();

    float punchy$getDirectPoseBaseYRot();

    float punchy$getDirectPoseBaseZRot();

    float punchy$getDirectPoseBaseXScale();

    float punchy$getDirectPoseBaseYScale();

    float punchy$getDirectPoseBaseZScale();

    void punchy$clearDirectPoseBase();
}
