/*
 * Drives the mod's YACL config screen as a user would: it picks options by their shown group and
 * option names, sets pending values, then saves or cancels. It checks that a linked item choice
 * moves the armor choice, and that save updates the config, the file and the registered glint
 * textures. It also checks that cancel changes nothing and that a blank key is saved as vanilla.
 */
package me.elroto.customglint.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.gui.YACLScreen;
import me.elroto.customglint.CustomGlintModMenuIntegration;
import me.elroto.customglint.TestClient;
import net.minecraft.client.renderer.texture.TextureManager;

class ConfigScreenTest {
	private static YACLScreen open() {
		// The factory is given null as the parent screen.
		return (YACLScreen) new CustomGlintModMenuIntegration().getModConfigScreenFactory().create(null);
	}

	@SuppressWarnings("unchecked")
	private static <T> Option<T> option(YACLScreen screen, String group, String name) {
		// Searches the groups of every category. The first match wins, and orElseThrow fails the
		// test if the name is absent.
		return (Option<T>) screen.config.categories().stream()
				.flatMap(category -> category.groups().stream())
				.filter(g -> g.name().getString().equals(group))
				.flatMap(g -> g.options().stream())
				.filter(o -> o.name().getString().equals(name))
				.findFirst().orElseThrow();
	}

	@Test
	void linkedChoiceMovesArmorAndSaveWritesAndApplies() throws Exception {
		TextureManager textures = TestClient.fresh().getTextureManager();
		TestClient.glintPng("Mint", 0xFF40FF80);
		YACLScreen screen = open();
		Option<String> item = option(screen, "Enchant Glint", "Item Glint Texture");
		Option<String> armor = option(screen, "Enchant Glint", "Armor Glint Texture");

		item.requestSet("file:Mint");
		// With fresh defaults the textures are linked, so setting the item option changes the
		// armor option's pending value before any save.
		assertEquals("file:Mint", armor.pendingValue());
		screen.save();

		assertEquals("file:Mint", CustomGlintConfigManager.get().armorGlintTextureKey);
		assertTrue(Files.readString(TestClient.CONFIG_FILE).contains("\"itemGlintTextureKey\": \"file:Mint\""));
		// The PNG is untinted, so its own colour reaches the armor glint id once save applies the
		// textures.
		assertEquals(0xFF40FF80, textures.getTexture(CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT).getImage().getPixel(0, 0));
	}

	@Test
	void cancelLeavesConfigAndFileUnchanged() throws Exception {
		TestClient.fresh();
		String before = Files.readString(TestClient.CONFIG_FILE);
		YACLScreen screen = open();
		Option<Boolean> bloom = option(screen, "Glint Bloom", "Bloom on Items");

		bloom.requestSet(true);
		screen.cancel();

		assertEquals(false, CustomGlintConfigManager.get().itemGlintBloomEnabled);
		// The file must match, byte for byte, what fresh wrote.
		assertEquals(before, Files.readString(TestClient.CONFIG_FILE));
	}

	@Test
	void blankKeyIsSavedAsVanilla() {
		TestClient.fresh();
		CustomGlintConfigManager.get().itemGlintTextureKey = "builtin:FIRE";
		YACLScreen screen = open();

		option(screen, "Enchant Glint", "Item Glint Texture").requestSet("  ");
		screen.save();

		assertEquals("builtin:VANILLA", CustomGlintConfigManager.get().itemGlintTextureKey);
	}
}
