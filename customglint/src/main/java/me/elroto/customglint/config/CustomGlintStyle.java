/*
 * Lists the built-in glint styles, each pairing a literal display label with an optional texture
 * in the customglint namespace. Constant names form the NAME in "builtin:NAME" keys, because
 * CustomGlintSelections checks keys with valueOf and builds its selection list from values().
 */
package me.elroto.customglint.config;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Declaration order sets the order of builtins in the selection list. Renaming a constant changes
 * its key, and saved configs that use the old name then fall back to VANILLA.
 */
public enum CustomGlintStyle {
	/**
	 * No texture of its own; resolveTexture returns the game's item or armor glint for this style
	 * instead.
	 */
	VANILLA(Component.literal("Vanilla"), null),
	/**
	 * The label differs from the constant: the key stays builtin:FANCY, while buildList compares
	 * custom names against "Old Glint".
	 */
	FANCY(Component.literal("Old Glint"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/fancy.png")),
	AQUA(Component.literal("Aqua"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/aqua.png")),
	BOREALIS_XXVI(Component.literal("Borealis XXVI"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/borealis_xxvi.png")),
	COPPER(Component.literal("Copper"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/copper.png")),
	FIRE(Component.literal("Fire"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/fire.png")),
	GALAXY(Component.literal("Galaxy"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/galaxy.png")),
	GAMMA(Component.literal("Gamma"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/gamma.png")),
	GOLDEN(Component.literal("Golden"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/golden.png")),
	ICE(Component.literal("Ice"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/ice.png")),
	JADE(Component.literal("Jade"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/jade.png")),
	MIRROR(Component.literal("Mirror"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/mirror.png")),
	PINK(Component.literal("Pink"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/pink.png")),
	PURPLE(Component.literal("Purple"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/purple_default.png")),
	RAINBOW(Component.literal("Rainbow"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/rainbow.png")),
	SCARLET_CRIMSON(Component.literal("Scarlet Crimson"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/scarlet_crimson.png")),
	SHOCKBLUE(Component.literal("ShockBlue"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/shockblue.png")),
	SUMMER(Component.literal("Summer"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/summer.png")),
	SUNSET(Component.literal("Sunset"), Identifier.fromNamespaceAndPath("customglint", "textures/misc/glints/sunset.png"));

	/**
	 * Used as the list label and, lowercased, to detect custom glint names that clash with a
	 * builtin.
	 */
	private final Component displayName;
	private final Identifier textureId;

	private CustomGlintStyle(Component displayName, Identifier textureId) {
		this.displayName = displayName;
		this.textureId = textureId;
	}

	public Component getDisplayName() {
		return this.displayName;
	}

	/**
	 * Returns null only for VANILLA; resolveTexture also falls back to the vanilla textures
	 * whenever this is null.
	 */
	public Identifier getTextureId() {
		return this.textureId;
	}
}
