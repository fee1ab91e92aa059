// Stand-in for Minecraft's Util: clock and an OS handle that prints what it would open.
package net.minecraft.util;

import java.net.URI;
import java.nio.file.Path;

public final class Util {
	private static final OS PLATFORM = new OS();

	private Util() {
	}

	public static long getMillis() {
		return System.nanoTime() / 1_000_000L;
	}

	public static OS getPlatform() {
		return PLATFORM;
	}

	public static final class OS {
		public void openPath(Path path) {
			System.out.println("[Util] would open folder " + path.toAbsolutePath());
		}

		public void openUri(URI uri) {
			System.out.println("[Util] would open " + uri);
		}
	}
}
