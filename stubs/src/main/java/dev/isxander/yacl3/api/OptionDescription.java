// Stand-in for YetAnotherConfigLib's OptionDescription: the text under an option.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

public record OptionDescription(Component text) {
	public static final OptionDescription EMPTY = new OptionDescription(Component.literal(""));

	public static OptionDescription of(Component text) {
		return new OptionDescription(text);
	}
}
