package punchy.client.renderer.layer;

/** The first-person arm model layer; only its tool kinds are used. */
public final class PlayerArmModelLayer {
    /** Tool kinds that pick an arm pose; names match {@link VanillaFirstPersonItemLayer.ToolKind} where both exist. */
    public enum ToolKind {
        EMPTY_HAND,
        AXE,
        SWORD,
        PICKAXE,
        SHOVEL,
        HOE,
        SPEAR,
        FOOD,
        BOW,
        CROSSBOW,
        SHIELD,
        TRIDENT,
        MACE,
        BLOCK
    }

    private PlayerArmModelLayer() {}
}
