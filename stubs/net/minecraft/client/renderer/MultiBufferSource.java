// Plain stand-in for the host's (Minecraft's) MultiBufferSource: hands out vertex buffers by render type.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /** A buffer source that counts the vertices it is given per render type until the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Integer> pending = new HashMap<>();
        private final Map<RenderType, Integer> drawn = new HashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
                    return this;
                }

                @Override
                public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
                    return this;
                }

                @Override
                public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
                    return this;
                }

                @Override
                public void m_5752_() {
                    pending.merge(type, 1, Integer::sum);
                }
            };
        }

        /** endBatch(type): the type's pending vertices count as drawn. */
        public void m_109912_(RenderType type) {
            Integer count = pending.remove(type);
            if (count != null) {
                drawn.merge(type, count, Integer::sum);
            }
        }

        /** Host side: vertices drawn so far for the type (ended batches only). */
        public int drawnVertices(RenderType type) {
            return drawn.getOrDefault(type, 0);
        }
    }
}
