package me.elroto.customglint.config;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Maps PNG files in the config glint folder to registered textures. Both maps are read or replaced
 * only under LOCK.
 */
public final class CustomGlintAssetScanner {
	private static final String MODID = "customglint";
	private static final String SUBDIR = "glints";

	private static final Object LOCK = new Object();
	private static final Map<String, Identifier> NAME_TO_ID = new HashMap<>();
	private static final Map<Identifier, String> ID_TO_NAME = new HashMap<>();

	private static volatile boolean scannedOnce = false;
	private static volatile long lastFingerprint = Long.MIN_VALUE;

	private CustomGlintAssetScanner() {
	}

	public static Path getGlintFolder() {
		return FabricLoader.getInstance().getConfigDir().resolve(MODID).resolve(SUBDIR);
	}

	public static void ensureGlintFolder() {
		try {
			Files.createDirectories(getGlintFolder());
		} catch (Throwable ignored) {
		}
	}

	public static void openGlintFolder() {
		ensureGlintFolder();
		try {
			Util.getPlatform().openPath(getGlintFolder());
		} catch (Throwable ignored) {
		}
	}

	public static void ensureScanned() {
		if (scannedOnce) {
			return;
		}
		scanNow();
	}

	public static boolean scanIfChanged() {
		long fingerprint = computeFingerprint();
		// The first call always scans, even if the fingerprint happens to equal the initial
		// Long.MIN_VALUE.
		if (!scannedOnce || fingerprint != lastFingerprint) {
			scanNow();
			return true;
		}
		return false;
	}

	public static void scanNow() {
		ensureGlintFolder();

		// Set before the client checks, so with no Minecraft instance or texture manager the scan
		// still counts as done and the maps stay unchanged.
		scannedOnce = true;
		lastFingerprint = computeFingerprint();

		Minecraft mc = Minecraft.getInstance();
		if (mc == null) {
			return;
		}

		TextureManager tm = mc.getTextureManager();
		if (tm == null) {
			return;
		}

		Map<String, Identifier> nextNameToId = new HashMap<>();
		Map<Identifier, String> nextIdToName = new HashMap<>();
		Set<Identifier> touched = new HashSet<>();

		Path dir = getGlintFolder();

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(
			dir,
			p -> {
				// The extension check ignores case, so "A.PNG" is included.
				String name = p.getFileName().toString().toLowerCase();
				return name.endsWith(".png") && Files.isRegularFile(p);
			}
		)) {
			for (Path png : stream) {
				String fileName = png.getFileName().toString();
				String baseName = stripPng(fileName);
				if (baseName.isEmpty()) {
					continue;
				}

				// Example: "My Glint.v2.png" gives base "My Glint.v2" and path "my_glint_v2".
				// Spaces and dots become underscores, and any other character outside a-z, 0-9, _,
				// - and / is dropped. A name with nothing left is skipped.
				String safePath = sanitizeId(baseName);
				if (safePath.isEmpty()) {
					continue;
				}

				byte[] data;
				try {
					data = Files.readAllBytes(png);
				} catch (Throwable ignored) {
					continue;
				}

				// Content hash in the id so a changed file gets a fresh texture
				int hash = fnv1a32(data);
				String hex = toHex8(hash);

				// Example id: customglint:custom_glints/my_glint_v2_0000abcd.
				Identifier target = Identifier.fromNamespaceAndPath(MODID, "custom_glints/" + safePath + "_" + hex);

				try {
					// Drops any texture still registered under this id, such as an unchanged file
					// from the previous scan, before registering the new one.
					tm.release(target);
				} catch (Throwable ignored) {
				}

				try {
					NativeImage img = NativeImage.read(new ByteArrayInputStream(data));
					DynamicTexture texture = CustomGlintTextureController.createDynamicTexture(target.toString(), img);
					tm.register(target, texture);
					nextNameToId.put(baseName, target);
					nextIdToName.put(target, baseName);
					// Only ids registered here count as touched. A file that fails to read or
					// decode is left out of the new maps.
					touched.add(target);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}

		synchronized (LOCK) {
			// Ids from the previous scan that were not re-registered are released, then both maps
			// are replaced wholesale.
			for (Identifier oldId : new ArrayList<>(ID_TO_NAME.keySet())) {
				if (!touched.contains(oldId)) {
					try {
						tm.release(oldId);
					} catch (Throwable ignored) {
					}
				}
			}

			NAME_TO_ID.clear();
			ID_TO_NAME.clear();
			NAME_TO_ID.putAll(nextNameToId);
			ID_TO_NAME.putAll(nextIdToName);
		}
	}

	public static Identifier getCustomGlintTextureIdIfPresent(String diskName) {
		if (diskName == null) {
			return null;
		}
		String name = diskName.trim();
		if (name.isEmpty()) {
			return null;
		}

		ensureScanned();

		synchronized (LOCK) {
			// Exact match first, then the first case-insensitive match in HashMap order. That
			// order is unspecified when several names differ only in case.
			Identifier exact = NAME_TO_ID.get(name);
			if (exact != null) {
				return exact;
			}

			for (Map.Entry<String, Identifier> e : NAME_TO_ID.entrySet()) {
				String k = e.getKey();
				if (k != null && k.equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
		}

		return null;
	}

	public static List<String> getCustomGlintNames() {
		ensureScanned();

		ArrayList<String> out = new ArrayList<>();
		synchronized (LOCK) {
			out.addAll(NAME_TO_ID.keySet());
		}
		// Sorted ignoring case, so the list order does not depend on HashMap order.
		Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
		return out;
	}

	public static byte[] readCustomGlintBytesIfPresent(String diskName) {
		String name = findCustomGlintName(diskName);
		if (name == null) {
			return null;
		}

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(
			getGlintFolder(),
			p -> p.getFileName().toString().toLowerCase().endsWith(".png") && stripPng(p.getFileName().toString()).equals(name)
		)) {
			// The first file whose stripped base name equals the stored key is returned.
			for (Path png : stream) {
				return Files.readAllBytes(png);
			}
			return null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static String findCustomGlintName(String diskName) {
		if (diskName == null) {
			return null;
		}
		String name = diskName.trim();
		if (name.isEmpty()) {
			return null;
		}

		ensureScanned();

		synchronized (LOCK) {
			if (NAME_TO_ID.containsKey(name)) {
				return name;
			}
			for (String key : NAME_TO_ID.keySet()) {
				if (key != null && key.equalsIgnoreCase(name)) {
					return key;
				}
			}
		}
		return null;
	}

	// Cheap change detection from file names, sizes and modification times
	private static long computeFingerprint() {
		ensureGlintFolder();

		long h = 1469598103934665603L;
		Path dir = getGlintFolder();

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(
			dir,
			p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".png")
		)) {
			// Listing order feeds the hash, so the same files listed in another order give a
			// different value and trigger a rescan. An I/O error mid-loop returns the hash
			// computed so far.
			for (Path png : stream) {
				String name = png.getFileName().toString();
				long size = Files.size(png);
				long mtime = Files.getLastModifiedTime(png).toMillis();
				h = mix(h, name.hashCode());
				h = mix(h, size);
				h = mix(h, mtime);
			}
		} catch (Throwable ignored) {
		}

		return h;
	}

	private static long mix(long h, long v) {
		long x = h ^ v;
		x *= 1099511628211L;
		return x;
	}

	private static String stripPng(String fileName) {
		String fn = fileName == null ? "" : fileName.trim();
		String lower = fn.toLowerCase();
		if (lower.endsWith(".png")) {
			fn = fn.substring(0, fn.length() - 4);
		}
		return fn.trim();
	}

	private static String sanitizeId(String name) {
		String in = name.trim().toLowerCase();
		StringBuilder out = new StringBuilder(in.length());

		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			boolean ok =
				(c >= 'a' && c <= 'z') ||
				(c >= '0' && c <= '9') ||
				c == '_' ||
				c == '-' ||
				c == '/';

			if (ok) {
				out.append(c);
			} else if (c == ' ' || c == '.') {
				out.append('_');
			}
		}

		return out.toString();
	}

	private static int fnv1a32(byte[] data) {
		int h = 0x811C9DC5;
		for (byte b : data) {
			h ^= (b & 0xFF);
			h *= 0x01000193;
		}
		return h;
	}

	private static String toHex8(int v) {
		String h = Integer.toHexString(v);
		// Integer.toHexString of a negative int already has eight digits. Shorter values are
		// zero-padded on the left, so 0xabc becomes "00000abc".
		if (h.length() >= 8) {
			return h.substring(h.length() - 8);
		}
		return "00000000".substring(h.length()) + h;
	}
}
