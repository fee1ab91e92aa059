// Stand-in for YetAnotherConfigLib's integer slider controller: range, step and value text.
package dev.isxander.yacl3.api.controller;

import java.util.function.Function;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import net.minecraft.network.chat.Component;

public final class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
	private final Option<Integer> option;
	private int min;
	private int max;
	private int step = 1;
	/**
	 * The default text is the bare number in this stub, while YetAnotherConfigLib's default
	 * formatter adds digit grouping, so 1234 reads as 1234 here instead of 1,234.
	 */
	private Function<Integer, Component> formatter = v -> Component.literal(String.valueOf(v));

	private IntegerSliderControllerBuilder(Option<Integer> option) {
		this.option = option;
	}

	public static IntegerSliderControllerBuilder create(Option<Integer> option) {
		return new IntegerSliderControllerBuilder(option);
	}

	public IntegerSliderControllerBuilder range(int min, int max) {
		this.min = min;
		this.max = max;
		return this;
	}

	public IntegerSliderControllerBuilder step(int step) {
		this.step = step;
		return this;
	}

	public IntegerSliderControllerBuilder formatValue(Function<Integer, Component> formatter) {
		this.formatter = formatter;
		return this;
	}

	@Override
	public Controller<Integer> build() {
		return new Slider(option, min, max, step, formatter);
	}

	public record Slider(Option<Integer> option, int min, int max, int step, Function<Integer, Component> formatter) implements Controller<Integer> {
		@Override
		public Component formatValue() {
			return formatter.apply(option.pendingValue());
		}
	}
}
