// Stand-in for YetAnotherConfigLib's OptionGroup: a named section of options.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record OptionGroup(Component name, OptionDescription description, List<Option<?>> options) {
	public static Builder createBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Component name = Component.literal("");
		private OptionDescription description = OptionDescription.EMPTY;
		private final List<Option<?>> options = new ArrayList<>();

		public Builder name(Component name) {
			this.name = name;
			return this;
		}

		public Builder description(OptionDescription description) {
			this.description = description;
			return this;
		}

		public Builder option(Option<?> option) {
			options.add(option);
			return this;
		}

		public OptionGroup build() {
			return new OptionGroup(name, description, List.copyOf(options));
		}
	}
}
