/*
 * Sets a task's coin and reputation rewards from its preset's base values, its objective size and
 * its difficulty.
 */
package com.mivinor.lootrun;

public final class TaskRewardCalculator {
    private TaskRewardCalculator() {}
    public static void apply(TaskPreset preset, TaskConfig task) {
        int count = Math.max(1, task.objective.target_count) + ("squad_kill".equals(task.type) ? Math.max(0, task.objective.leader_count) : 0);
        int difficulty = switch (task.difficulty) { case "easy" -> 80; case "hard" -> 140; default -> 100; };
        // For example, the clear preset with 8 kills on hard gives (180 + 8*15) * 140 / 100 = 420
        // coins and (12 + 4) * 140 / 100 = 22 reputation.
        task.reward.currency_flat = (preset.baseCoins() + count * 15) * difficulty / 100;
        task.reward.reputation = Math.max(1, (preset.baseReputation() + count / 2) * difficulty / 100);
    }
}
