package punchy.client.render;

/**
 * Per-frame state that punchy keeps on a boat render state (added by BoatRenderStateMixin):
 * whether the boat is drawn in hand, its chest pose and the chest lid motion.
 */
public interface BoatLidState {
    void punchy$setVy(double vy);

    double punchy$getVy();

    void punchy$setChestBoat(boolean chestBoat);

    boolean punchy$isChestBoat();

    void punchy$setInHand(boolean inHand);

    boolean punchy$isInHand();

    void punchy$setPlayerRiding(boolean riding);

    boolean punchy$isPlayerRiding();

    void punchy$setLidApplied(boolean applied);

    boolean punchy$isLidApplied();

    void punchy$setChestPose(float x, float y, float z, float rotX, float rotY, float rotZ);

    float punchy$getChestX();

    float punchy$getChestY();

    float punchy$getChestZ();

    float punchy$getChestRotX();

    float punchy$getChestRotY();

    float punchy$getChestRotZ();

    boolean punchy$isChestPoseValid();

    void punchy$setChestPoseValid(boolean valid);

    void punchy$setLidOpen(float open);

    float punchy$getLidOpen();

    void punchy$setLidVel(float vel);

    float punchy$getLidVel();

    void punchy$setLidLastUpdateNanos(long nanos);

    long punchy$getLidLastUpdateNanos();

    /** Packed light to draw the boat with; -1 means none (use the renderer's own). */
    void punchy$setLight(int light);

    int punchy$getLight();
}
