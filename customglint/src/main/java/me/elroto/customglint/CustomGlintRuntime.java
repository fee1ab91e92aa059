/*
 * Reads the loaded Minecraft version from Fabric Loader once, at class initialization, and derives
 * one flag that is true only for versions 1.21.9 through 1.21.10. Every feature query except
 * modernRenderer returns that flag. Versions are compared numerically by their first three digit
 * groups.
 */
package me.elroto.customglint;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class CustomGlintRuntime {
	/**
	 * Must stay declared first: the initializers below read it through parseVersion, and if it
	 * were still null they would all see 0.0.0.
	 */
	private static final String MINECRAFT_VERSION = resolveMinecraftVersion();
	private static final boolean MINECRAFT_1_21_9_PLUS = minecraftVersionAtLeast(1, 21, 9);
	private static final boolean MINECRAFT_1_21_10_OR_OLDER = minecraftVersionAtMost(1, 21, 10);
	/**
	 * Example: 1.21.10 parses to 1, 21, 10 and passes both bounds; 1.21.11 fails the upper bound
	 * and 1.21.8 the lower.
	 */
	private static final boolean LEGACY_VISUAL_RENDERER = MINECRAFT_1_21_9_PLUS && MINECRAFT_1_21_10_OR_OLDER;

	private CustomGlintRuntime() {
	}

	public static boolean modernRenderer() {
		return false;
	}

	public static boolean legacyVisualRenderer() {
		return LEGACY_VISUAL_RENDERER;
	}

	public static boolean supportsVisualEffects() {
		return LEGACY_VISUAL_RENDERER;
	}

	public static boolean supportsGlintColor() {
		return LEGACY_VISUAL_RENDERER;
	}

	public static boolean supportsBloom() {
		return LEGACY_VISUAL_RENDERER;
	}

	public static boolean supportsVersionedSettings() {
		return LEGACY_VISUAL_RENDERER;
	}

	public static String minecraftVersion() {
		return MINECRAFT_VERSION;
	}

	/**
	 * Fixed string naming the same range as the two bounds above; it is not computed from them.
	 */
	public static String visualEffectsSupportText() {
		return "Minecraft 1.21.9-1.21.10";
	}

	/**
	 * A failure of any kind, or no container with id minecraft, yields unknown, which parses to
	 * 0.0.0 and so turns the legacy renderer off.
	 */
	private static String resolveMinecraftVersion() {
		try {
			return FabricLoader.getInstance()
					.getModContainer("minecraft")
					.map(ModContainer::getMetadata)
					.map(metadata -> metadata.getVersion().getFriendlyString())
					.orElse("unknown");
		} catch (Throwable ignored) {
			return "unknown";
		}
	}

	/**
	 * Compares major, then minor, then patch, deciding at the first part that differs.
	 */
	private static boolean minecraftVersionAtLeast(int targetMajor, int targetMinor, int targetPatch) {
		int[] parsed = parseVersion(MINECRAFT_VERSION);
		if (parsed[0] != targetMajor) {
			return parsed[0] > targetMajor;
		}
		if (parsed[1] != targetMinor) {
			return parsed[1] > targetMinor;
		}
		return parsed[2] >= targetPatch;
	}

	private static boolean minecraftVersionAtMost(int targetMajor, int targetMinor, int targetPatch) {
		int[] parsed = parseVersion(MINECRAFT_VERSION);
		if (parsed[0] != targetMajor) {
			return parsed[0] < targetMajor;
		}
		if (parsed[1] != targetMinor) {
			return parsed[1] < targetMinor;
		}
		return parsed[2] <= targetPatch;
	}

	private static int[] parseVersion(String version) {
		int[] result = new int[]{0, 0, 0};
		if (version == null) {
			return result;
		}
		// Splits on runs of non-digits and keeps the first three numbers. Example: 1.21.9-pre1
		// gives 1, 21, 9, 1; the fourth is dropped, so a prerelease compares as its release. Empty
		// pieces from a leading separator are skipped, and a group too large for int is skipped
		// without taking a slot.
		String[] parts = version.split("[^0-9]+");
		int index = 0;
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			if (index >= result.length) {
				break;
			}
			try {
				result[index] = Integer.parseInt(part);
				index++;
			} catch (NumberFormatException ignored) {
			}
		}
		return result;
	}
}
