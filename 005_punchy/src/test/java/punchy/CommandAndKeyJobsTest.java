/*
 * Runs the /punchy client commands through the active Fabric command dispatcher with a source that
 * keeps every feedback and error message as text, and presses the config-menu key mapping before
 * ticking the host. The host is started and joined once for the class, so every test shares one
 * joined player and whatever state earlier tests leave. Feedback is compared as translation keys
 * with their arguments in brackets, as the expected strings show.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.config.PunchyConfigScreen;
import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

/** The /punchy commands through the registered command tree, and the F8 key through its mapping and tick handler. */
class CommandAndKeyJobsTest {
	/**
	 * JUnit makes a new instance per test method, so each test starts with an empty list.
	 */
	private final List<String> feedback = new ArrayList<>();
	private final FabricClientCommandSource source = new FabricClientCommandSource() {
		@Override
		public void sendFeedback(Component message) {
			feedback.add(message.getString());
		}

		@Override
		public void sendError(Component message) {
			// Errors are prefixed so they can be told apart from plain feedback in the list.
			feedback.add("error " + message.getString());
		}
	};

	@BeforeAll
	static void start() {
		Host.start();
		Host.join();
	}

	private void run(String command) throws CommandSyntaxException {
		ClientCommands.getActiveDispatcher().execute(command, source);
	}

	@Test
	void debugPositionTurnsTuningOnAndOffAndSavesIt() throws CommandSyntaxException {
		// Starts with the mod disabled and saved, and debug position off, so the first command
		// must turn both on.
		PunchyConfig.Data off = PunchyConfig.snapshot();
		off.enableMod = false;
		PunchyConfig.applyAndSave(off);
		PunchyDebug.setDebugPositionEnabled(false);

		run("punchy debugposition");
		assertTrue(PunchyDebug.DEBUG_POSITION_ENABLED);
		// Reloading from disk checks that the command saved its change, not only set it at
		// runtime.
		PunchyConfig.load();
		assertTrue(PunchyConfig.isTuningEnabled());
		assertTrue(PunchyConfig.isModEnabled());

		run("punchy debugposition");
		assertFalse(PunchyDebug.DEBUG_POSITION_ENABLED);
		PunchyConfig.load();
		assertFalse(PunchyConfig.isTuningEnabled());
		// Two toggles give exactly two feedback lines, first on then off.
		assertEquals(List.of("punchy.commands.debug_position[punchy.toggle.on]", "punchy.commands.debug_position[punchy.toggle.off]"), feedback);
	}

	@Test
	void posRotAndScaleSetTheDebugOffsets() throws CommandSyntaxException {
		run("punchy pos 1 -2 0.5");
		run("punchy rot 90 0 -45");
		run("punchy scale 1.5");
		assertEquals(List.of(1.0F, -2.0F, 0.5F), List.of(PunchyDebug.POS_X, PunchyDebug.POS_Y, PunchyDebug.POS_Z));
		assertEquals(List.of(90.0F, 0.0F, -45.0F), List.of(PunchyDebug.ROT_X, PunchyDebug.ROT_Y, PunchyDebug.ROT_Z));
		assertEquals(1.5F, PunchyDebug.SCALE);
	}

	@Test
	void f8OpensTheConfigScreenAndASecondPressClosesIt() {
		// Closing any open screen first means the first press must open the config screen.
		Host.MC.setScreen(null);
		// The click only marks the mapping; the config screen opens during the following tick.
		KeyMappingHelper.getKeyMappings().stream().filter(m -> m.getName().equals("key.punchy.open_main_menu")).findFirst().orElseThrow().click();
		Host.tick(1);
		assertTrue(Host.MC.screen instanceof PunchyConfigScreen);
		KeyMappingHelper.getKeyMappings().stream().filter(m -> m.getName().equals("key.punchy.open_main_menu")).findFirst().orElseThrow().click();
		Host.tick(1);
		assertNull(Host.MC.screen);
	}
}
