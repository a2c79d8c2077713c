// Plain stand-in for the host's (Minecraft's) PoseStack: a stack of transforms that drawing code pushes and pops.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** pushPose. */
    public void m_85836_() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose. */
    public void m_85849_() {
        // This stub throws on popping the last entry, while Minecraft's popPose simply removes it.
        if (stack.size() <= 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        stack.removeLast();
    }

    /** translate(double). */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate(float). */
    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    /** scale. */
    public void m_85841_(float x, float y, float z) {
        // Only the position matrix is scaled here, while Minecraft also adjusts the normal matrix.
        stack.getLast().pose.scale(x, y, z);
    }

    /** mulPose: applies a rotation. */
    public void m_252781_(Quaternionf rotation) {
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** last: the current transform. */
    public Pose m_85850_() {
        return stack.getLast();
    }

    /** One entry of the stack: position and normal transforms. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose. */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** normal. */
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
