// Plain stand-in for the host's (Minecraft's) MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public class MapColor {
    /** A map colour (id 15, #999999, light gray). */
    public static final MapColor f_283757_ = new MapColor(15, 0x999999);
    /** A map colour (id 29, #191919, black). */
    public static final MapColor f_283784_ = new MapColor(29, 0x191919);
    /** A map colour (id 12, #7FCC19, green). */
    public static final MapColor f_283832_ = new MapColor(12, 0x7FCC19);
    /** A map colour (id 6, #A7A7A7, metal). */
    public static final MapColor f_283869_ = new MapColor(6, 0xA7A7A7);
    /** A map colour (id 18, #E5E533, yellow). */
    public static final MapColor f_283889_ = new MapColor(18, 0xE5E533);
    /** A map colour (id 28, #993333, red). */
    public static final MapColor f_283913_ = new MapColor(28, 0x993333);
    /** A map colour (id 11, #707070, stone). */
    public static final MapColor f_283927_ = new MapColor(11, 0x707070);

    private final int id;
    private final int color;

    private MapColor(int id, int color) {
        this.id = id;
        this.color = color;
    }
}
