/*
 * Holds placement settings in public fields with defaults: anchor and mode names, a distance band
 * of 80 to 180, ground and headroom needs, avoidance radii, liquid and lava flags, and an
 * 80-attempt cap.
 */
package com.mivinor.lootrun;

public class PlacementRule {
    public String anchor = "raid_anchor";
    public String mode = "medium_random";
    public String point_id = "";
    public int min_distance = 80;
    public int max_distance = 180;
    public boolean prefer_surface = true;
    public boolean require_solid_ground = true;
    public int require_air_above = 2;

    public int avoid_spawn_radius = 50;
    public int avoid_extraction_radius = 60;
    public int avoid_other_task_radius = 50;

    public boolean avoid_liquid = true;
    public boolean avoid_lava = true;

    public int max_attempts = 80;
}
