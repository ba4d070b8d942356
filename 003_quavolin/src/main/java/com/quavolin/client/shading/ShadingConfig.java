/*
 * Holds the three shading switches for blocks, clouds and entities, each on by default, which is
 * vanilla shading everywhere.
 */
package com.quavolin.client.shading;

public final class ShadingConfig {
    public boolean blockShadingEnabled = true;
    public boolean cloudShadingEnabled = true;
    public boolean entityShadingEnabled = true;

    // Vanilla shading everywhere.
    public static ShadingConfig defaults() {
        return new ShadingConfig();
    }

    /**
     * Each field is copied by hand, so a newly added switch must also be copied here or it falls
     * back to its default.
     */
    public ShadingConfig copy() {
        ShadingConfig copy = new ShadingConfig();
        copy.blockShadingEnabled = this.blockShadingEnabled;
        copy.cloudShadingEnabled = this.cloudShadingEnabled;
        copy.entityShadingEnabled = this.entityShadingEnabled;
        return copy;
    }
}
