// Stand-in for YetAnotherConfigLib's ButtonOption: an entry whose action runs when pressed.
package dev.isxander.yacl3.api;

import java.util.List;
import java.util.function.BiConsumer;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.impl.OptionImpl;
import net.minecraft.network.chat.Component;

public interface ButtonOption extends Option<BiConsumer<YACLScreen, ButtonOption>> {
	static Builder createBuilder() {
		return new Builder();
	}

	default BiConsumer<YACLScreen, ButtonOption> action() {
		return pendingValue();
	}

	default void press(YACLScreen screen) {
		action().accept(screen, this);
	}

	final class Builder {
		private Component name = Component.literal("");
		private OptionDescription description = OptionDescription.EMPTY;
		/**
		 * An unset name or action becomes an empty name or a no-op in this stub, where YACL's
		 * builder fails the build without them.
		 */
		private BiConsumer<YACLScreen, ButtonOption> action = (screen, button) -> {
		};

		public Builder name(Component name) {
			this.name = name;
			return this;
		}

		public Builder description(OptionDescription description) {
			this.description = description;
			return this;
		}

		public Builder action(BiConsumer<YACLScreen, ButtonOption> action) {
			this.action = action;
			return this;
		}

		public ButtonOption build() {
			BiConsumer<YACLScreen, ButtonOption> bound = action;
			return new Impl(name, description, bound);
		}
	}

	final class Impl extends OptionImpl<BiConsumer<YACLScreen, ButtonOption>> implements ButtonOption {
		private Impl(Component name, OptionDescription description, BiConsumer<YACLScreen, ButtonOption> action) {
			super(name, description, action, () -> action, ignored -> {
			}, List.of(), null, true);
		}
	}
}
