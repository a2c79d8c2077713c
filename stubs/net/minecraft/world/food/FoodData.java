// Plain stand-in for the host's (Minecraft's) FoodData: a player's hunger and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** getFoodLevel. */
    public int m_38702_() {
        return foodLevel;
    }

    /** setFoodLevel. */
    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    /** getSaturationLevel. */
    public float m_38722_() {
        return saturationLevel;
    }

    /** setSaturation. */
    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }
}
