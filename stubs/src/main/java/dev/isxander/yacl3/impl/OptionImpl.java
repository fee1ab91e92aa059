// Stand-in for YetAnotherConfigLib's OptionImpl: a bound value with a pending edit, listeners and a controller.
package dev.isxander.yacl3.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.controller.ControllerBuilder;
import net.minecraft.network.chat.Component;

public class OptionImpl<T> implements Option<T> {
	private final Component name;
	private final OptionDescription description;
	private final T defaultValue;
	private final Supplier<T> getter;
	private final Consumer<T> setter;
	private final List<BiConsumer<Option<T>, T>> listeners;
	private final Controller<T> controller;
	private final boolean available;
	private T pendingValue;

	public OptionImpl(Component name, OptionDescription description, T defaultValue, Supplier<T> getter, Consumer<T> setter,
			List<BiConsumer<Option<T>, T>> listeners, Function<Option<T>, ControllerBuilder<T>> controller, boolean available) {
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue;
		this.getter = getter;
		this.setter = setter;
		this.listeners = List.copyOf(listeners);
		this.available = available;
		this.pendingValue = getter.get();
		this.controller = controller == null ? null : controller.apply(this).build();
	}

	@Override
	public Component name() {
		return name;
	}

	@Override
	public OptionDescription description() {
		return description;
	}

	@Override
	public Controller<T> controller() {
		return controller;
	}

	@Override
	public T defaultValue() {
		return defaultValue;
	}

	@Override
	public boolean available() {
		return available;
	}

	@Override
	public T pendingValue() {
		return pendingValue;
	}

	@Override
	public void requestSet(T value) {
		pendingValue = value;
		for (BiConsumer<Option<T>, T> listener : listeners) {
			listener.accept(this, value);
		}
	}

	@Override
	public boolean changed() {
		return !Objects.equals(pendingValue, getter.get());
	}

	/** Writes the pending value through the binding's setter when it differs from the bound value. */
	@Override
	public boolean applyValue() {
		if (!changed()) {
			return false;
		}
		setter.accept(pendingValue);
		return true;
	}

	@Override
	public void forgetPendingValue() {
		pendingValue = getter.get();
	}

	public static final class BuilderImpl<T> implements Option.Builder<T> {
		private Component name = Component.literal("");
		private OptionDescription description = OptionDescription.EMPTY;
		private T defaultValue;
		private Supplier<T> getter;
		private Consumer<T> setter;
		private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();
		private Function<Option<T>, ControllerBuilder<T>> controller;
		private boolean available = true;

		@Override
		public Builder<T> name(Component name) {
			this.name = name;
			return this;
		}

		@Override
		public Builder<T> description(OptionDescription description) {
			this.description = description;
			return this;
		}

		@Override
		public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
			this.defaultValue = defaultValue;
			this.getter = getter;
			this.setter = setter;
			return this;
		}

		@Override
		public Builder<T> listener(BiConsumer<Option<T>, T> listener) {
			listeners.add(listener);
			return this;
		}

		@Override
		public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
			this.controller = controller;
			return this;
		}

		@Override
		public Builder<T> available(boolean available) {
			this.available = available;
			return this;
		}

		@Override
		public Option<T> build() {
			// This stub builds with no controller or binding set, where YetAnotherConfigLib's
			// option builder throws for either; here a missing controller makes controller()
			// return null, and a missing binding fails only as a NullPointerException when the
			// constructor reads the getter.
			return new OptionImpl<>(name, description, defaultValue, getter, setter, listeners, controller, available);
		}
	}
}
