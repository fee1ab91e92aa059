/*
 * Checks how the config loader treats a missing file, hand-written out-of-range values and a file
 * that is not valid JSON.
 */
package me.elroto.customglint.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import me.elroto.customglint.TestClient;

class ConfigFileTest {
	@Test
	void loadWritesTheFileWhenAbsent() throws Exception {
		TestClient.fresh();
		// With the file gone, load must write a fresh one holding the defaults.
		Files.delete(TestClient.CONFIG_FILE);

		CustomGlintConfigManager.load();

		assertTrue(Files.readString(TestClient.CONFIG_FILE).contains("\"itemGlintTextureKey\": \"builtin:VANILLA\""));
	}

	@Test
	void handWrittenFileComesBackNormalized() throws Exception {
		TestClient.fresh();
		// Every value here lies outside what load keeps. The gateway style key turns into the
		// vanilla key with the gateway effect on, and armor follows the item key because the
		// textures are linked. 250 clamps to 100, -5 to 0, 99 to 36 and 0 to 1, and 1193046
		// (0x123456) gains a full alpha byte.
		Files.writeString(TestClient.CONFIG_FILE, """
				{"linkedGlintTextures": true, "itemGlintTextureKey": "builtin:END_GATEWAY", "armorGlintTextureKey": "builtin:ice",
				 "endGatewayVisibility": 250, "glintBloomIntensity": -5, "netherPortalItemZoom": 99, "maxArmorBloomPlayers": 0,
				 "itemGlintColor": 1193046}
				""");

		CustomGlintConfig config = CustomGlintConfigManager.load();

		assertEquals("builtin:VANILLA", config.itemGlintTextureKey);
		assertTrue(config.itemEndGatewayEffectEnabled);
		assertEquals(config.itemGlintTextureKey, config.armorGlintTextureKey);
		assertEquals(100, config.endGatewayVisibility);
		assertEquals(0, config.glintBloomIntensity);
		assertEquals(36, config.netherPortalItemZoom);
		assertEquals(1, config.maxArmorBloomPlayers);
		assertEquals(0xFF123456, config.itemGlintColor);
		assertTrue(Files.readString(TestClient.CONFIG_FILE).contains("\"endGatewayVisibility\": 100"));
	}

	@Test
	void unreadableFileKeepsTheCurrentConfig() throws Exception {
		TestClient.fresh();
		// The in-memory change must survive a load that cannot parse the file.
		CustomGlintConfigManager.get().itemGlintTextureKey = "builtin:ICE";
		Files.writeString(TestClient.CONFIG_FILE, "{ not json");

		CustomGlintConfig config = CustomGlintConfigManager.load();

		assertEquals("builtin:ICE", config.itemGlintTextureKey);
	}
}
