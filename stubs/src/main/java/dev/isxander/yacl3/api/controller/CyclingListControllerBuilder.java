// Stand-in for YetAnotherConfigLib's cycling list controller: a list of values and their text.
package dev.isxander.yacl3.api.controller;

import java.util.List;
import java.util.function.Function;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import net.minecraft.network.chat.Component;

public final class CyclingListControllerBuilder<T> implements ControllerBuilder<T> {
	private final Option<T> option;
	private List<T> values = List.of();
	private Function<T, Component> formatter = v -> Component.literal(String.valueOf(v));

	private CyclingListControllerBuilder(Option<T> option) {
		this.option = option;
	}

	public static <T> CyclingListControllerBuilder<T> create(Option<T> option) {
		return new CyclingListControllerBuilder<>(option);
	}

	public CyclingListControllerBuilder<T> values(List<? extends T> values) {
		this.values = List.copyOf(values);
		return this;
	}

	public CyclingListControllerBuilder<T> formatValue(Function<T, Component> formatter) {
		this.formatter = formatter;
		return this;
	}

	@Override
	public Controller<T> build() {
		return new Cycling<>(option, values, formatter);
	}

	/**
	 * This only formats the pending value: nothing here steps through the values list, which
	 * YACL's cycling controller does when clicked.
	 */
	public record Cycling<T>(Option<T> option, List<T> values, Function<T, Component> formatter) implements Controller<T> {
		@Override
		public Component formatValue() {
			return formatter.apply(option.pendingValue());
		}
	}
}
