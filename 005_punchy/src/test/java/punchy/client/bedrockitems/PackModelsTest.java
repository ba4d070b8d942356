/*
 * Checks pack item models read by the reload listener, with the test pack selected once before all
 * tests and deselected after them. The stick's bedrock definition carries geo cubes, a named clip
 * and particle scripts. The model parts geo map then picks a trident model per stack, choosing an
 * enchanted variant ahead of the plain one.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.MixinAccessors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.TestPack;
import punchy.client.modelparts.ModelPartsSystem;

/** Pack item models, read by the reload listener from a resource pack. */
class PackModelsTest {
	@BeforeAll
	static void start() {
		FabricLoader.getInstance().launch();
		TestPack.select(true);
	}

	@AfterAll
	static void deselect() {
		TestPack.select(false);
	}

	@Test
	void aBedrockItemDefinitionGetsItsGeoClipsAndParticleScripts() {
		BedrockItemDefinition stick = BedrockItemSystem.get().resolveDefinition(new ItemStack(Items.STICK));
		assertNotNull(stick);
		assertEquals(1, stick.getGeoModel().getCubesByBone().get("root").size());
		assertNotNull(stick.getAnimations().get("stick_wave"));
		assertEquals(List.of("particle(type=minecraft:flame, trigger_walking=true)"), stick.getDefinitionParticleEffects());
		// The stick also reports a use animation for model parts.
		assertTrue(BedrockItemSystem.get().hasUseModelPartsAnimation(new ItemStack(Items.STICK)));
	}

	@Test
	void theGeoMapGivesTheItemModelAndTheEnchantedVariantComesFirst() {
		LocalPlayer player = new LocalPlayer(MixinAccessors.create(ClientLevel.class));
		ItemStack trident = new ItemStack(Items.TRIDENT);
		Identifier plain = ModelPartsSystem.get().resolveItemModelId(trident, player);
		// The resolved id is the pack's full model path, in namespace testpack with the .json
		// suffix.
		assertEquals("testpack:models/item/trident.json", plain.toString());
		assertEquals("shaft", ModelPartsSystem.get().getItemModel(plain).getElements().getFirst().getBoneName());

		// Adding Loyalty 1 to the same stack switches the id to trident_loyal.json, so the
		// enchanted entry is matched before the plain one.
		trident.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of(Enchantments.REGISTRY.getOrThrow(Enchantments.LOYALTY), 1)));
		assertEquals("testpack:models/item/trident_loyal.json", ModelPartsSystem.get().resolveItemModelId(trident, player).toString());
	}
}
