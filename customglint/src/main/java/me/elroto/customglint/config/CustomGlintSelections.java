/*
 * Reduces stored glint keys to canonical "builtin:NAME" or "file:name" form, maps them to texture
 * identifiers, and builds the list of selectable glints. normalizeKey is the single gate: every
 * public method runs keys through it, so an unrecognized key falls back to builtin:VANILLA.
 * buildList runs an asset scan, then merges the enum styles with the scanned custom glint names.
 */
package me.elroto.customglint.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class CustomGlintSelections {
	private static final String DEFAULT_KEY = "builtin:VANILLA";

	private CustomGlintSelections() {
	}

	/**
	 * Prefixes match without regard to case. Builtin names are uppercased and checked against the
	 * enum, while file names keep their case and are only trimmed. For example, " Builtin: aqua "
	 * gives "builtin:AQUA", "file:" alone gives the default, and "foo" gives the default.
	 */
	public static String normalizeKey(String key) {
		if (key == null) {
			return DEFAULT_KEY;
		}
		String trimmed = key.trim();
		if (trimmed.isEmpty()) {
			return DEFAULT_KEY;
		}

		if (trimmed.regionMatches(true, 0, "builtin:", 0, 8)) {
			String value = trimmed.substring(8).trim().toUpperCase(Locale.ROOT);
			try {
				CustomGlintStyle.valueOf(value);
				return "builtin:" + value;
			} catch (Throwable ignored) {
				return DEFAULT_KEY;
			}
		}

		if (trimmed.regionMatches(true, 0, "file:", 0, 5)) {
			String value = trimmed.substring(5).trim();
			return value.isEmpty() ? DEFAULT_KEY : ("file:" + value);
		}

		return DEFAULT_KEY;
	}

	/**
	 * armor chooses between the entity and item vanilla textures whenever a fallback is needed.
	 */
	public static Identifier resolveTexture(boolean armor, String key) {
		String normalized = normalizeKey(key);
		if (normalized.regionMatches(true, 0, "file:", 0, 5)) {
			String name = normalized.substring(5).trim();
			Identifier custom = CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent(name);
			if (custom != null) {
				return custom;
			}
			// Missing custom texture: fall back to the vanilla glint.
			return armor ? CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT : CustomGlintTextures.ITEM_ENCHANTMENT_GLINT;
		}

		// Safe to cut eight characters, because normalizeKey only returns keys that start with
		// "builtin:" once file keys are handled above.
		String builtin = normalized.substring(8).trim();
		if (builtin.equals("VANILLA")) {
			return armor ? CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT : CustomGlintTextures.ITEM_ENCHANTMENT_GLINT;
		}

		try {
			CustomGlintStyle style = CustomGlintStyle.valueOf(builtin);
			Identifier id = style.getTextureId();
			return (id != null) ? id : (armor ? CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT : CustomGlintTextures.ITEM_ENCHANTMENT_GLINT);
		} catch (Throwable ignored) {
			return armor ? CustomGlintTextures.ENTITY_ENCHANTMENT_GLINT : CustomGlintTextures.ITEM_ENCHANTMENT_GLINT;
		}
	}

	/**
	 * Builtin keys come first, in enum order, followed by custom names in scanner order. A custom
	 * name that matches a builtin display name, ignoring case, gets a suffix, so "aqua" shows as
	 * "aqua (Folder)" and stays separate from "Aqua".
	 */
	public static GlintList buildList() {
		CustomGlintAssetScanner.scanNow();

		ArrayList<String> keys = new ArrayList<>();
		Map<String, String> keyToDisplay = new HashMap<>();
		Set<String> builtinNamesLower = new HashSet<>();

		for (CustomGlintStyle style : CustomGlintStyle.values()) {
			String key = "builtin:" + style.name();
			String display = style.getDisplayName().getString();
			keys.add(key);
			keyToDisplay.put(key, display);
			builtinNamesLower.add(display.toLowerCase(Locale.ROOT));
		}

		List<String> custom = CustomGlintAssetScanner.getCustomGlintNames();
		for (String name : custom) {
			if (name == null) {
				continue;
			}
			String trimmed = name.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			String key = "file:" + trimmed;
			String display = builtinNamesLower.contains(trimmed.toLowerCase(Locale.ROOT)) ? (trimmed + " (Folder)") : trimmed;
			keys.add(key);
			keyToDisplay.put(key, display);
		}

		return new GlintList(keys, keyToDisplay);
	}

	/**
	 * Keys not in the list, such as a file glint whose folder is gone, become builtin:VANILLA.
	 */
	public static String normalizeBoundKey(GlintList list, String key) {
		String normalized = normalizeKey(key);
		return list.keys.contains(normalized) ? normalized : DEFAULT_KEY;
	}

	public record GlintList(java.util.List<String> keys, Map<String, String> keyToDisplay) {
		/**
		 * Falls back to the raw key when it has no display entry.
		 */
		public String displayName(String key) {
			String value = keyToDisplay.get(key);
			return value != null ? value : key;
		}
	}
}
