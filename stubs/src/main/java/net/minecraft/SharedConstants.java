// Stand-in for Minecraft's SharedConstants: the game version this stand-in plays.
package net.minecraft;

public final class SharedConstants {
	public static final String VERSION_STRING = "26.1";

	private SharedConstants() {
	}
}
