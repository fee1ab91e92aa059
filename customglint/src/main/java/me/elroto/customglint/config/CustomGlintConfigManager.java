/*
 * Keeps the active glint config in a static field, reads it from customglint.json in the Fabric
 * config directory and writes it back there. load parses the file with Gson, passes the result
 * through sanitize, then saves, so the file is rewritten in normalized form; a read or parse error
 * returns the current config and skips the save. Edits go through a separate editing config:
 * beginEditing or getEditing opens it, saveEditing makes it the active config, saves it and calls
 * CustomGlintTextureController.apply, and cancelEditing discards it. sanitize clamps ranges,
 * normalizes keys and colors, and pins several bloom settings to fixed values.
 */
package me.elroto.customglint.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class CustomGlintConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved once when the class initializes, so the file location is fixed for the rest of the
	 * session.
	 */
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("customglint.json");

	/**
	 * Holds defaults until load replaces it, so get never returns null even if load was never
	 * called.
	 */
	private static CustomGlintConfig config = new CustomGlintConfig();
	/**
	 * Null whenever no edit session is open; saveEditing and cancelEditing both set it back to
	 * null.
	 */
	private static CustomGlintConfig editing;

	private CustomGlintConfigManager() {
	}

	/**
	 * A missing file skips parsing and saves the current config, creating the file. If Gson yields
	 * null, for example from an empty file, the current config is kept but still saved.
	 */
	public static CustomGlintConfig load() {
		if (Files.exists(CONFIG_PATH)) {
			try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
				CustomGlintConfig loaded = GSON.fromJson(reader, CustomGlintConfig.class);
				if (loaded != null) {
					config = sanitize(loaded);
				}
			} catch (Throwable ignored) {
				// If the file cannot be read or parsed, keep the current config and leave the user's file as it is.
				return config;
			}
		}

		// Always write back a normalized config so the file matches the current schema.
		save();

		return config;
	}

	/**
	 * sanitize changes its argument in place, so saving also normalizes the live config object.
	 * Any error from creating the directory or writing is swallowed, so the caller gets no signal
	 * that the write failed.
	 */
	public static void save() {
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
				GSON.toJson(sanitize(config), writer);
			}
		} catch (Throwable ignored) {
		}
	}

	public static CustomGlintConfig get() {
		return config;
	}

	public static void beginEditing() {
		// sanitize changes its argument in place, so it is given the copy() result rather than
		// config itself.
		editing = sanitize(config.copy());
	}

	public static CustomGlintConfig getEditing() {
		// Opens a session on demand, so callers need not call beginEditing first.
		if (editing == null) {
			beginEditing();
		}
		return editing;
	}

	public static void saveEditing() {
		if (editing == null) {
			return;
		}
		// config is replaced before save, because save writes whatever config holds; clearing
		// editing afterwards means the next getEditing starts from the saved values.
		config = sanitize(editing.copy());
		editing = null;
		save();
		CustomGlintTextureController.apply();
	}

	public static void cancelEditing() {
		editing = null;
	}

	/**
	 * Returns its argument after changing it in place, or a new default config for null input. The
	 * end gateway check runs on the raw keys before normalizeKey replaces them. For example, "
	 * builtin:end_gateway " sets the key to builtin:VANILLA and turns on the matching end gateway
	 * effect flag.
	 */
	private static CustomGlintConfig sanitize(CustomGlintConfig input) {
		CustomGlintConfig out = input == null ? new CustomGlintConfig() : input;
		boolean legacyItemGateway = isLegacyEndGateway(out.itemGlintTextureKey);
		boolean legacyArmorGateway = isLegacyEndGateway(out.armorGlintTextureKey);
		out.itemGlintTextureKey = legacyItemGateway ? "builtin:VANILLA" : normalizeKey(out.itemGlintTextureKey);
		out.armorGlintTextureKey = legacyArmorGateway ? "builtin:VANILLA" : normalizeKey(out.armorGlintTextureKey);
		// Forces full alpha and keeps the RGB bits: 0x00123456 becomes 0xFF123456.
		out.itemGlintColor = normalizeColor(out.itemGlintColor);
		out.armorGlintColor = normalizeColor(out.armorGlintColor);
		// OR keeps an effect the user already enabled and adds one for an old end gateway key.
		out.itemEndGatewayEffectEnabled = out.itemEndGatewayEffectEnabled || legacyItemGateway;
		out.armorEndGatewayEffectEnabled = out.armorEndGatewayEffectEnabled || legacyArmorGateway;
		out.endGatewayVisibility = clampPercent(out.endGatewayVisibility);
		out.endGatewayItemStrength = clampPercent(out.endGatewayItemStrength);
		out.endGatewayBackgroundVisibility = clampPercent(out.endGatewayBackgroundVisibility);
		out.endGatewayItemBackgroundVisibility = clampPercent(out.endGatewayItemBackgroundVisibility);
		out.endGatewayItemGlintSpeed = clampSpeed(out.endGatewayItemGlintSpeed);
		out.endGatewayItemZoom = clampZoom(out.endGatewayItemZoom);
		out.netherPortalItemZoom = clampNetherPortalItemZoom(out.netherPortalItemZoom);
		out.netherPortalVisibility = clampPercent(out.netherPortalVisibility);
		out.netherPortalItemStrength = clampPercent(out.netherPortalItemStrength);
		out.netherPortalBackgroundVisibility = clampPercent(out.netherPortalBackgroundVisibility);
		out.netherPortalItemBackgroundVisibility = clampPercent(out.netherPortalItemBackgroundVisibility);
		out.netherPortalItemGlintSpeed = clampSpeed(out.netherPortalItemGlintSpeed);
		out.glintBloomIntensity = clampBloomIntensity(out.glintBloomIntensity);
		out.glintBloomSpread = clampBloomSpread(out.glintBloomSpread);
		// Quality values are pinned to 1 whatever the file or editor held, so changes to them
		// never persist.
		out.glintBloomQuality = 1;
		out.glintDroppedItemBloomIntensity = clampBloomIntensity(out.glintDroppedItemBloomIntensity);
		out.glintDroppedItemBloomSpread = clampBloomSpread(out.glintDroppedItemBloomSpread);
		out.endGatewayBloomIntensity = clampBloomIntensity(out.endGatewayBloomIntensity);
		out.endGatewayBloomSpread = clampBloomSpread(out.endGatewayBloomSpread);
		out.endGatewayBloomQuality = 1;
		out.endGatewayDroppedItemBloomIntensity = clampBloomIntensity(out.endGatewayDroppedItemBloomIntensity);
		out.endGatewayDroppedItemBloomSpread = clampBloomSpread(out.endGatewayDroppedItemBloomSpread);
		out.netherPortalBloomIntensity = clampBloomIntensity(out.netherPortalBloomIntensity);
		out.netherPortalBloomSpread = clampBloomSpread(out.netherPortalBloomSpread);
		out.netherPortalBloomQuality = 1;
		out.netherPortalDroppedItemBloomIntensity = clampBloomIntensity(out.netherPortalDroppedItemBloomIntensity);
		out.netherPortalDroppedItemBloomSpread = clampBloomSpread(out.netherPortalDroppedItemBloomSpread);
		// These bloom performance settings are overwritten with fixed values on every sanitize, so
		// they cannot be changed through the config.
		out.optimizedBloomBatchingEnabled = true;
		out.bloomResolutionDivisor = 8;
		out.bloomBlurMode = "fast";
		out.bloomRegionScissorEnabled = true;
		out.bloomRegionPadding = clampLimit(out.bloomRegionPadding, 0, 512);
		out.bloomRegionMergeGap = clampLimit(out.bloomRegionMergeGap, 0, 512);
		out.maxArmorBloomPlayers = clampLimit(out.maxArmorBloomPlayers, 1, 128);
		out.armorBloomQualityOverrideEnabled = false;
		out.armorBloomQualityOverride = 1;
		out.maxDroppedItemBloomItems = clampLimit(out.maxDroppedItemBloomItems, 1, 512);
		out.droppedItemBloomQualityOverrideEnabled = false;
		out.droppedItemBloomQualityOverride = 1;
		// Runs last, so the armor key copies the already-normalized item key.
		if (out.linkedGlintTextures) {
			out.armorGlintTextureKey = out.itemGlintTextureKey;
		}
		return out;
	}

	private static String normalizeBloomBlurMode(String value) {
		return "dual_kawase".equals(value) ? "dual_kawase" : "current";
	}

	private static int normalizeColor(int value) {
		return 0xFF000000 | (value & 0x00FFFFFF);
	}

	/**
	 * Bounds are inclusive, e.g. clampLimit(600, 0, 512) gives 512 and clampLimit(0, 1, 128) gives
	 * 1.
	 */
	private static int clampLimit(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private static int clampPerformanceQuality(int value) {
		if (value < 0) {
			return 0;
		}
		if (value > 4) {
			return 4;
		}
		return value;
	}

	private static String normalizeKey(String key) {
		return CustomGlintSelections.normalizeKey(key);
	}

	/**
	 * Comparison trims and ignores case; null is never a match.
	 */
	private static boolean isLegacyEndGateway(String key) {
		return key != null && key.trim().equalsIgnoreCase("builtin:END_GATEWAY");
	}

	private static int clampPercent(int value) {
		if (value < 0) {
			return 0;
		}
		if (value > 100) {
			return 100;
		}
		return value;
	}

	/**
	 * Zero or negative input resets to the default 500 instead of the lower bound; for example, -5
	 * gives 500 and 4000 gives 3000.
	 */
	private static int clampZoom(int value) {
		if (value <= 0) {
			return 500;
		}
		if (value < 1) {
			return 1;
		}
		if (value > 3000) {
			return 3000;
		}
		return value;
	}

	/**
	 * Same shape as clampZoom with default 3 and cap 36: 0 gives 3 and 50 gives 36.
	 */
	private static int clampNetherPortalItemZoom(int value) {
		if (value <= 0) {
			return 3;
		}
		if (value < 1) {
			return 1;
		}
		if (value > 36) {
			return 36;
		}
		return value;
	}

	private static int clampSpeed(int value) {
		if (value < 0) {
			return 0;
		}
		if (value > 200) {
			return 200;
		}
		return value;
	}

	/**
	 * Allows up to 300, three times the 0 to 100 range that clampPercent allows.
	 */
	private static int clampBloomIntensity(int value) {
		if (value < 0) {
			return 0;
		}
		if (value > 300) {
			return 300;
		}
		return value;
	}

	/**
	 * The minimum is 1, not 0, so spread can never be zero.
	 */
	private static int clampBloomSpread(int value) {
		if (value < 1) {
			return 1;
		}
		if (value > 100) {
			return 100;
		}
		return value;
	}

	private static int clampBloomQuality(int value) {
		if (value < 1) {
			return 1;
		}
		if (value > 4) {
			return 4;
		}
		return value;
	}
}
