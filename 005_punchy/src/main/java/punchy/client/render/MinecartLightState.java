package punchy.client.render;

/**
 * Packed light kept on a minecart render state while the cart is drawn in hand; -1 means none.
 */
public interface MinecartLightState {
    void punchy$setLight(int light);

    int punchy$getLight();
}
