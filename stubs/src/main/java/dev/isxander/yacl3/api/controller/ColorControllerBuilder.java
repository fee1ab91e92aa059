// Stand-in for YetAnotherConfigLib's colour controller.
package dev.isxander.yacl3.api.controller;

import java.awt.Color;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import net.minecraft.network.chat.Component;

public final class ColorControllerBuilder implements ControllerBuilder<Color> {
	private final Option<Color> option;
	private boolean allowAlpha;

	private ColorControllerBuilder(Option<Color> option) {
		this.option = option;
	}

	public static ColorControllerBuilder create(Option<Color> option) {
		return new ColorControllerBuilder(option);
	}

	public ColorControllerBuilder allowAlpha(boolean allowAlpha) {
		this.allowAlpha = allowAlpha;
		return this;
	}

	@Override
	public Controller<Color> build() {
		boolean alpha = allowAlpha;
		return new Controller<>() {
			@Override
			public Option<Color> option() {
				return option;
			}

			@Override
			public Component formatValue() {
				int rgb = option.pendingValue().getRGB();
				// This text is plain, while YACL's colour controller colours the red, green and
				// blue digits.
				return Component.literal(alpha ? String.format("#%08X", rgb) : String.format("#%06X", rgb & 0xFFFFFF));
			}
		};
	}
}
