/* Stand-in for the game's PoseStack: a stack of position and normal matrices, done with joml. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = last();
        poses.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void mulPose(Matrix4f matrix) {
        last().pose().mul(matrix);
        last().normal().mul(matrix.normal(new Matrix3f()));
    }

    /**
     * Being a record, this Pose compares by its matrices, unlike the game's Pose class, which uses
     * identity equality.
     */
    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
