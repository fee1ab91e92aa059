// Stand-in for YetAnotherConfigLib's ConfigCategory: one tab of the screen.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record ConfigCategory(Component name, List<OptionGroup> groups) {
	public static Builder createBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Component name = Component.literal("");
		private final List<OptionGroup> groups = new ArrayList<>();

		public Builder name(Component name) {
			this.name = name;
			return this;
		}

		public Builder group(OptionGroup group) {
			groups.add(group);
			return this;
		}

		public ConfigCategory build() {
			// An unset name builds as empty here; YACL's builder refuses it.
			return new ConfigCategory(name, List.copyOf(groups));
		}
	}
}
