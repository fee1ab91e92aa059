/*
 * Holds the game's own item and armor enchantment glint texture identifiers, which serve as
 * fallbacks when a selected glint has no texture of its own.
 */
package me.elroto.customglint.config;

import net.minecraft.resources.Identifier;

public final class CustomGlintTextures {
	public static final Identifier ITEM_ENCHANTMENT_GLINT =
			Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
	public static final Identifier ENTITY_ENCHANTMENT_GLINT =
			Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png");

	private CustomGlintTextures() {
	}
}
