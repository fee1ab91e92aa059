// Stand-in for YetAnotherConfigLib's generated screen: holds the categories, saves or cancels the pending edits.
package dev.isxander.yacl3.gui;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class YACLScreen extends Screen {
	public final YetAnotherConfigLib config;
	private final Screen parent;

	public YACLScreen(YetAnotherConfigLib config, Screen parent) {
		super(config.title());
		this.config = config;
		this.parent = parent;
	}

	public List<Option<?>> options() {
		List<Option<?>> out = new ArrayList<>();
		for (ConfigCategory category : config.categories()) {
			for (OptionGroup group : category.groups()) {
				out.addAll(group.options());
			}
		}
		return out;
	}

	/** "Save Changes": every changed option writes through its binding, then the save callback runs. */
	public void save() {
		for (Option<?> option : options()) {
			option.applyValue();
		}
		config.saveFunction().run();
		for (Option<?> option : options()) {
			option.forgetPendingValue();
		}
	}

	/** "Cancel": drops the pending edits and goes back to the parent screen. */
	public void cancel() {
		for (Option<?> option : options()) {
			option.forgetPendingValue();
		}
		onClose();
	}

	@Override
	public void onClose() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null) {
			minecraft.gui.setScreen(parent);
		}
	}
}
