// Stand-in for YetAnotherConfigLib's tick box controller.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import net.minecraft.network.chat.Component;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {
	private final Option<Boolean> option;

	private TickBoxControllerBuilder(Option<Boolean> option) {
		this.option = option;
	}

	public static TickBoxControllerBuilder create(Option<Boolean> option) {
		return new TickBoxControllerBuilder(option);
	}

	@Override
	public Controller<Boolean> build() {
		return new Controller<>() {
			@Override
			public Option<Boolean> option() {
				return option;
			}

			@Override
			public Component formatValue() {
				return Component.literal(Boolean.TRUE.equals(option.pendingValue()) ? "[x]" : "[ ]");
			}
		};
	}
}
