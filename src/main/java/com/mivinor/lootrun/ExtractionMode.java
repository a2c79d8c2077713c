/*
 * Lists the extraction modes, each flagging whether it needs configured extraction points or uses
 * the dragon portal; byId maps config strings to a mode.
 */
package com.mivinor.lootrun;

/** Extraction modes and their configuration requirements. */
public enum ExtractionMode {
    POINTS("points", true, false),
    DRAGON_PORTAL("dragon_portal", false, true);

    private final String id;
    private final boolean requiresConfiguredPoints;
    private final boolean dragonPortal;

    ExtractionMode(String id, boolean requiresConfiguredPoints, boolean dragonPortal) {
        this.id = id;
        this.requiresConfiguredPoints = requiresConfiguredPoints;
        this.dragonPortal = dragonPortal;
    }

    public String id() { return id; }
    public boolean requiresConfiguredPoints() { return requiresConfiguredPoints; }
    public boolean usesDragonPortal() { return dragonPortal; }

    /**
     * Matching ignores case, so "DRAGON_PORTAL" finds the portal mode, while null or an unknown
     * value such as "portal" falls back to POINTS.
     */
    public static ExtractionMode byId(String value) {
        if (value != null) {
            for (ExtractionMode mode : values()) {
                if (mode.id.equalsIgnoreCase(value)) return mode;
            }
        }
        return POINTS;
    }
}
