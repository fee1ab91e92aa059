package testmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with the stubs jar as java agent (failsafe): the loader finds this test mod, applies its mixin, runs its entrypoints. */
class StartIT {
	@Test
	void startsTheTestModAsFabricDoes(@TempDir Path gameDir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Main.run(new String[] {"--gameDir", gameDir.toString()}, new PrintStream(out, true, StandardCharsets.UTF_8));
		String report = out.toString(StandardCharsets.UTF_8);

		assertTrue(FabricLoader.getInstance().isModLoaded("testmod"));
		assertFalse(FabricLoader.getInstance().isModLoaded("customglint"));
		assertEquals(gameDir.resolve("config"), FabricLoader.getInstance().getConfigDir());
		assertEquals(Main.TICKS, TestMod.ticks, "the client entrypoint's tick listener ran each tick");
		assertEquals(1, TestMod.screensOpened, "the mixin's handler ran when Mod Menu opened the screen");
		assertTrue(report.contains("testmod.mixin.GuiMixin -> net.minecraft.client.gui.Gui (testmod$onSetScreen)"), report);
		assertTrue(report.contains("Counted 100 ticks: [x]"), report);
	}
}
