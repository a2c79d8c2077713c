// Plain stand-in for the host's (Minecraft's) VertexConsumer: takes vertices for drawing (nothing is drawn here).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(pose, x, y, z). */
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    /** color(r, g, b, a). */
    VertexConsumer m_85950_(float red, float green, float blue, float alpha);

    /** normal(normalMatrix, x, y, z). */
    VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z);

    /** endVertex. */
    void m_5752_();
}
