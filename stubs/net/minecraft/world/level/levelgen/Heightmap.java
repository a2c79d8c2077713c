// Plain stand-in for the host's (Minecraft's) Heightmap: the kinds of "highest block" a level can be asked for.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(state -> !state.m_60795_()),
        /**
         * Leaves are not excluded here, unlike the host.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> blocksMotion(state) || !state.m_60819_().m_76178_());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** isOpaque: whether the state counts as the top of the column for this kind. */
        public Predicate<BlockState> m_64299_() {
            return opaque;
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.m_60734_().collisionShape(state).m_83281_();
        }
    }
}
