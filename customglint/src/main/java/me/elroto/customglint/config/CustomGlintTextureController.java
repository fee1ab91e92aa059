/*
 * Replaces the game's item and armor enchantment glint textures with the glints chosen in the
 * config. apply reads the shared config and calls applyGlint for the item glint id, then for the
 * entity glint id. Each call finds the image, loads it, tints it in place when its colour is on,
 * and registers it under the target id as a DynamicTexture. Untinted vanilla, or any failure,
 * releases the target id instead.
 */
package me.elroto.customglint.config;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class CustomGlintTextureController {
	private CustomGlintTextureController() {
	}

	public static DynamicTexture createDynamicTexture(String name, NativeImage image) {
		// The supplier's name becomes the texture's label, such as customglint:armor_glint
		// builtin:GOLDEN.
		return new DynamicTexture(() -> name, image);
	}

	// Puts the selected glints under the vanilla glint ids, which the render layers sample
	public static void apply() {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.getTextureManager() == null) {
			return;
		}

		CustomGlintConfig config = CustomGlintConfigManager.get();
		applyGlint(mc, false, CustomGlintTextures.ITEM_ENCHANTMENT_GLINT,
				config.itemGlintTextureKey, config.itemGlintColorEnabled, config.itemGlintColor);
		applyGlint(mc, true, CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT,
				config.armorGlintTextureKey, config.armorGlintColorEnabled, config.armorGlintColor);
	}

	private static void applyGlint(Minecraft mc, boolean armor, Identifier target, String key, boolean colorEnabled, int color) {
		TextureManager tm = mc.getTextureManager();
		String normalized = CustomGlintSelections.normalizeKey(key);
		byte[] data = null;
		if (normalized.startsWith("file:")) {
			// The 5 skips the file: prefix. Null means the folder holds no readable PNG under that
			// name.
			data = CustomGlintAssetScanner.readCustomGlintBytesIfPresent(normalized.substring(5));
			if (data == null) {
				// Missing custom texture: fall back to the vanilla glint.
				normalized = "builtin:VANILLA";
			}
		}

		// A missing file also arrives here as VANILLA. With its tint on, it instead tints the
		// game's glint below.
		if (data == null && normalized.equals("builtin:VANILLA") && !colorEnabled) {
			// Dropping ours lets the texture manager load the game's own glint again
			tm.release(target);
			return;
		}

		try {
			NativeImage image;
			if (data != null) {
				image = NativeImage.read(new ByteArrayInputStream(data));
			} else {
				try (InputStream input = mc.getResourceManager().open(CustomGlintSelections.resolveTexture(armor, normalized))) {
					image = NativeImage.read(input);
				}
			}
			if (colorEnabled) {
				tint(image, color);
			}
			tm.register(target, createDynamicTexture("customglint:" + (armor ? "armor" : "item") + "_glint " + normalized, image));
		} catch (Throwable ignored) {
			tm.release(target);
		}
	}

	// Multiplies each pixel's RGB by the tint so multi-color glints keep their shading
	private static void tint(NativeImage image, int color) {
		int tintR = (color >> 16) & 0xFF;
		int tintG = (color >> 8) & 0xFF;
		int tintB = color & 0xFF;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int abgr = image.getPixelABGR(x, y);
				// NativeImage pixels are ABGR, so red is the low byte. For example, red 200, green
				// 100, blue 50 with tint 0xFF8080FF gives 100, 50, 50, since 200*128/255 floors to
				// 100, and alpha is kept.
				int r = (abgr & 0xFF) * tintR / 255;
				int g = ((abgr >> 8) & 0xFF) * tintG / 255;
				int b = ((abgr >> 16) & 0xFF) * tintB / 255;
				image.setPixelABGR(x, y, (abgr & 0xFF000000) | (b << 16) | (g << 8) | r);
			}
		}
	}
}
