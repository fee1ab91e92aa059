// Stand-in for YetAnotherConfigLib's Option: a bound value with a pending edit, listeners and a controller.
package dev.isxander.yacl3.api;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.impl.OptionImpl;
import net.minecraft.network.chat.Component;

public interface Option<T> {
	static <T> Builder<T> createBuilder() {
		return new OptionImpl.BuilderImpl<>();
	}

	Component name();

	OptionDescription description();

	Controller<T> controller();

	T defaultValue();

	boolean available();

	T pendingValue();

	void requestSet(T value);

	boolean changed();

	boolean applyValue();

	void forgetPendingValue();

	interface Builder<T> {
		Builder<T> name(Component name);

		Builder<T> description(OptionDescription description);

		Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter);

		Builder<T> listener(BiConsumer<Option<T>, T> listener);

		Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller);

		Builder<T> available(boolean available);

		Option<T> build();
	}
}
