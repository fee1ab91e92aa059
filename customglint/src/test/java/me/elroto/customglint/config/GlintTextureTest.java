/*
 * Calls CustomGlintTextureController.apply directly and reads back what the texture manager holds
 * under the item and armor glint ids. One test tints a folder PNG on the item glint while armor
 * takes a built-in style. The other runs a missing file, a tinted vanilla glint and an untinted
 * vanilla glint in turn.
 */
package me.elroto.customglint.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import me.elroto.customglint.TestClient;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;

class GlintTextureTest {
	private static final int GAME_ITEM_GLINT = 0xFF8040CC;

	@Test
	void folderPngIsTintedUnderTheItemGlintIdAndArmorGetsItsOwn() throws Exception {
		TextureManager textures = TestClient.fresh().getTextureManager();
		TestClient.glintPng("Ember", 0xFFC86432);
		CustomGlintAssetScanner.scanNow();
		CustomGlintConfig config = CustomGlintConfigManager.get();
		// Unlinked so the armor key can differ from the item key.
		config.linkedGlintTextures = false;
		config.itemGlintTextureKey = "file:ember";
		config.itemGlintColorEnabled = true;
		config.itemGlintColor = 0xFF8080FF;
		config.armorGlintTextureKey = "builtin:GOLDEN";

		CustomGlintTextureController.apply();

		AbstractTexture item = textures.getTexture(CustomGlintTextures.ITEM_ENCHANTMENT_GLINT);
		// Red 200, green 100, blue 50 tinted by 128, 128, 255 gives 100, 50, 50, which is
		// 0xFF643232.
		assertEquals(0xFF643232, item.getImage().getPixel(1, 1));
		AbstractTexture armor = textures.getTexture(CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT);
		assertEquals("customglint:armor_glint builtin:GOLDEN", armor.getLabel());
		assertEquals(0xFFFFFFFF, armor.getImage().getPixel(0, 0));
	}

	@Test
	void missingFileAndVanillaGiveTheGameTexture() throws Exception {
		TextureManager textures = TestClient.fresh().getTextureManager();
		CustomGlintConfig config = CustomGlintConfigManager.get();
		config.itemGlintTextureKey = "file:gone";
		CustomGlintTextureController.apply();
		// A missing file with no tint releases the id, so the game's own glint is loaded again.
		assertEquals("minecraft:textures/misc/enchanted_glint_item.png", textures.getTexture(CustomGlintTextures.ITEM_ENCHANTMENT_GLINT).getLabel());

		config.itemGlintTextureKey = "builtin:VANILLA";
		config.itemGlintColorEnabled = true;
		config.itemGlintColor = 0xFF00FF00;
		CustomGlintTextureController.apply();
		// The game glint tinted pure green keeps only its green value of 0x40.
		assertEquals(0xFF004000, textures.getTexture(CustomGlintTextures.ITEM_ENCHANTMENT_GLINT).getImage().getPixel(0, 0));

		config.itemGlintColorEnabled = false;
		CustomGlintTextureController.apply();
		assertEquals(GAME_ITEM_GLINT, textures.getTexture(CustomGlintTextures.ITEM_ENCHANTMENT_GLINT).getImage().getPixel(0, 0));
	}
}
