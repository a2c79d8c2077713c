// Plain stand-in for the host's (Minecraft's) LootTable: pools of weighted item entries, rolled into a container.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    /** EMPTY: rolls nothing. */
    public static final LootTable f_79105_ = new LootTable(List.of());

    private final List<Pool> pools;

    /** Host side: a table made of these pools. */
    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** Host side: one roll of every pool with that seed. */
    public List<ItemStack> rollItems(long seed) {
        Random random = new Random(seed);
        List<ItemStack> items = new ArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.minRolls() + (pool.maxRolls() > pool.minRolls() ? random.nextInt(pool.maxRolls() - pool.minRolls() + 1) : 0);
            int totalWeight = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < rolls && totalWeight > 0; roll++) {
                int pick = random.nextInt(totalWeight);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        int count = entry.minCount() + (entry.maxCount() > entry.minCount() ? random.nextInt(entry.maxCount() - entry.minCount() + 1) : 0);
                        if (entry.item() != null && count > 0) {
                            items.add(new ItemStack(entry.item(), count));
                        }
                        break;
                    }
                }
            }
        }
        return items;
    }

    /** fill: rolls the table with that seed and puts the stacks into random empty slots. */
    public void m_287188_(Container container, LootParams params, long seed) {
        // The params are ignored and stacks are never split over slots, unlike the host's fill.
        List<ItemStack> items = rollItems(seed);
        List<Integer> emptySlots = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                emptySlots.add(slot);
            }
        }
        Collections.shuffle(emptySlots, new Random(seed));
        for (int i = 0; i < items.size() && i < emptySlots.size(); i++) {
            container.m_6836_(emptySlots.get(i), items.get(i));
        }
    }

    /** Host side: a pool rolled between minRolls and maxRolls times. */
    public record Pool(int minRolls, int maxRolls, List<Entry> entries) {
    }

    /** Host side: an item entry (null item for an empty entry) with its weight and count range. */
    public record Entry(Item item, int weight, int minCount, int maxCount) {
    }
}
