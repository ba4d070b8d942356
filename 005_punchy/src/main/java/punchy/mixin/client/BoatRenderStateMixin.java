/*
 * Adds per-instance fields to BoatRenderState and exposes them through the BoatLidState interface,
 * so code that fills a boat's render state can pass values to code that later draws it. The values
 * cover a motion value, chest-boat, in-hand and riding flags, a chest pose with a validity flag,
 * lid opening, lid velocity with a nanosecond timestamp, and a light value. Each method only
 * stores or returns a field; nothing is computed or checked here. Every field lives on the
 * render-state object itself, so values persist as long as that instance is reused and nothing in
 * this class resets them.
 */
package punchy.mixin.client;

import net.minecraft.client.renderer.entity.state.BoatRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import punchy.client.render.BoatLidState;

@Mixin(BoatRenderState.class)
public class BoatRenderStateMixin implements BoatLidState {
    /**
     * Held as a double, unlike the float chest and lid fields.
     */
    @Unique private double punchy$vy;
    @Unique private boolean punchy$chestBoat;
    @Unique private boolean punchy$inHand;
    @Unique private boolean punchy$playerRiding;
    @Unique private boolean punchy$lidApplied;
    /**
     * Tells readers whether the six chest fields below hold a pose that was set; it starts false.
     */
    @Unique private boolean punchy$chestPoseValid;
    @Unique private float punchy$chestX;
    @Unique private float punchy$chestY;
    @Unique private float punchy$chestZ;
    @Unique private float punchy$chestRotX;
    @Unique private float punchy$chestRotY;
    @Unique private float punchy$chestRotZ;
    /**
     * Lid opening, lid velocity and the time of the last lid update carry over between frames only
     * through this instance.
     */
    @Unique private float punchy$lidOpen;
    @Unique private float punchy$lidVel;
    /**
     * Nanosecond timestamp, so a caller can work out the time elapsed between lid updates.
     */
    @Unique private long punchy$lidLastUpdateNanos;
    /**
     * Starts at -1 so a reader that treats negatives as "no cached light" sees none until setLight
     * is called.
     */
    @Unique private int punchy$light = -1;

    @Override
    public void punchy$setVy(double vy) {
        this.punchy$vy = vy;
    }

    @Override
    public double punchy$getVy() {
        return this.punchy$vy;
    }

    @Override
    public void punchy$setChestBoat(boolean chestBoat) {
        this.punchy$chestBoat = chestBoat;
    }

    @Override
    public boolean punchy$isChestBoat() {
        return this.punchy$chestBoat;
    }

    @Override
    public void punchy$setInHand(boolean inHand) {
        this.punchy$inHand = inHand;
    }

    @Override
    public boolean punchy$isInHand() {
        return this.punchy$inHand;
    }

    @Override
    public void punchy$setPlayerRiding(boolean riding) {
        this.punchy$playerRiding = riding;
    }

    @Override
    public boolean punchy$isPlayerRiding() {
        return this.punchy$playerRiding;
    }

    @Override
    public void punchy$setLidApplied(boolean applied) {
        this.punchy$lidApplied = applied;
    }

    @Override
    public boolean punchy$isLidApplied() {
        return this.punchy$lidApplied;
    }

    @Override
    public void punchy$setChestPose(float x, float y, float z, float rotX, float rotY, float rotZ) {
        // Setting a pose also marks it valid, so after this call isChestPoseValid is true until
        // setChestPoseValid(false) is called.
        this.punchy$chestPoseValid = true;
        this.punchy$chestX = x;
        this.punchy$chestY = y;
        this.punchy$chestZ = z;
        this.punchy$chestRotX = rotX;
        this.punchy$chestRotY = rotY;
        this.punchy$chestRotZ = rotZ;
    }

    @Override
    public float punchy$getChestX() {
        return this.punchy$chestX;
    }

    @Override
    public float punchy$getChestY() {
        return this.punchy$chestY;
    }

    @Override
    public float punchy$getChestZ() {
        return this.punchy$chestZ;
    }

    @Override
    public float punchy$getChestRotX() {
        return this.punchy$chestRotX;
    }

    @Override
    public float punchy$getChestRotY() {
        return this.punchy$chestRotY;
    }

    @Override
    public float punchy$getChestRotZ() {
        return this.punchy$chestRotZ;
    }

    @Override
    public boolean punchy$isChestPoseValid() {
        return this.punchy$chestPoseValid;
    }

    @Override
    public void punchy$setChestPoseValid(boolean valid) {
        // Clearing validity leaves the old coordinates and rotations in place, and the getters
        // still return them.
        this.punchy$chestPoseValid = valid;
    }

    @Override
    public void punchy$setLidOpen(float open) {
        this.punchy$lidOpen = open;
    }

    @Override
    public float punchy$getLidOpen() {
        return this.punchy$lidOpen;
    }

    @Override
    public void punchy$setLidVel(float vel) {
        this.punchy$lidVel = vel;
    }

    @Override
    public float punchy$getLidVel() {
        return this.punchy$lidVel;
    }

    @Override
    public void punchy$setLidLastUpdateNanos(long nanos) {
        this.punchy$lidLastUpdateNanos = nanos;
    }

    @Override
    public long punchy$getLidLastUpdateNanos() {
        return this.punchy$lidLastUpdateNanos;
    }

    @Override
    public void punchy$setLight(int light) {
        // No range check: any int, negative ones included, is stored as given.
        this.punchy$light = light;
    }

    @Override
    public int punchy$getLight() {
        return this.punchy$light;
    }
}
