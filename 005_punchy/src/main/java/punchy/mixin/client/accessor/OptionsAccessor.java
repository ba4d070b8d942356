/*
 * Reads and replaces the array of key mappings held by Options.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface OptionsAccessor {
    @Accessor("keyMappings")
    KeyMapping[] punchy$getKeyMappings();

    /**
     * A Java array can't grow in place, so adding or removing entries means swapping in a new
     * array here.
     */
    @Accessor("keyMappings")
    void punchy$setKeyMappings(KeyMapping[] keyMappings);
}
