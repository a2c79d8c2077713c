// Plain stand-in for the host's (Forge's) ExplosionEvent: an explosion in a level.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;

    public ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The explosion has chosen what it destroys; listeners may remove blocks and entities from the lists. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;

        /**
         * affectedEntities is dropped here; Forge exposes it through getAffectedEntities.
         */
        public Detonate(Level level, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(level);
            this.affectedBlocks = affectedBlocks;
        }

        /** The (mutable) list of blocks the explosion destroys. */
        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
