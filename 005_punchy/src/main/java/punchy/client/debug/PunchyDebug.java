/*
 * Holds mutable global debug state as public static fields: flags for position debugging, offhand
 * flow and grip pivot display, plus float offsets for the position, rotation, scale and pivot of
 * each arm and item. Offsets and pivots default to 0 and scales to 1. setDebugPositionEnabled is
 * the one place that ties two flags together, and toggleDebugPosition flips the main flag through
 * it.
 */
package punchy.client.debug;

public class PunchyDebug {
    /**
     * Direct writes bypass setDebugPositionEnabled and so leave SHOW_GRIP_PIVOT as it was.
     */
    public static boolean DEBUG_POSITION_ENABLED = false;
    public static boolean DEBUG_OFFHAND_FLOW = false;
    public static float POS_X=0, POS_Y=0, POS_Z=0;
    public static float ROT_X=0, ROT_Y=0, ROT_Z=0;
    public static float SCALE=1.0f;
    public static float ARM_R_POS_X=0, ARM_R_POS_Y=0, ARM_R_POS_Z=0;
    public static float ARM_R_ROT_X=0, ARM_R_ROT_Y=0, ARM_R_ROT_Z=0;
    public static float ARM_L_POS_X=0, ARM_L_POS_Y=0, ARM_L_POS_Z=0;
    public static float ARM_L_ROT_X=0, ARM_L_ROT_Y=0, ARM_L_ROT_Z=0;
    public static float ARM_L_SCALE_X=1, ARM_L_SCALE_Y=1, ARM_L_SCALE_Z=1;
    public static float ARM_R_SCALE_X=1, ARM_R_SCALE_Y=1, ARM_R_SCALE_Z=1;
    public static float ITEM_R_POS_X=0, ITEM_R_POS_Y=0, ITEM_R_POS_Z=0;
    public static float ITEM_R_ROT_X=0, ITEM_R_ROT_Y=0, ITEM_R_ROT_Z=0;
    public static float ITEM_R_SCALE_X=1, ITEM_R_SCALE_Y=1, ITEM_R_SCALE_Z=1;
    public static float ITEM_L_POS_X=0, ITEM_L_POS_Y=0, ITEM_L_POS_Z=0;
    public static float ITEM_L_ROT_X=0, ITEM_L_ROT_Y=0, ITEM_L_ROT_Z=0;
    public static float ITEM_L_SCALE_X=1, ITEM_L_SCALE_Y=1, ITEM_L_SCALE_Z=1;
    public static float ITEM_R_PIVOT_X=0, ITEM_R_PIVOT_Y=0, ITEM_R_PIVOT_Z=0;
    public static float ITEM_L_PIVOT_X=0, ITEM_L_PIVOT_Y=0, ITEM_L_PIVOT_Z=0;
    public static boolean SHOW_GRIP_PIVOT = false;

    public static void setDebugPositionEnabled(boolean enabled) {
        DEBUG_POSITION_ENABLED = enabled;
        // The grip pivot display is turned off whenever debug positioning is disabled.
        if (!enabled) {
            SHOW_GRIP_PIVOT = false;
        }
    }

    /**
     * Returns the state after flipping, so a call while the flag is false returns true.
     */
    public static boolean toggleDebugPosition() {
        setDebugPositionEnabled(!DEBUG_POSITION_ENABLED);
        return DEBUG_POSITION_ENABLED;
    }
}
