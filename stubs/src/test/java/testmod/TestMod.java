package testmod;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

/** A mod only the loader's test loads: counts ticks, and its screen shows whether it saw them all. */
public final class TestMod implements ClientModInitializer, ModMenuApi {
	public static int ticks;
	public static int screensOpened;

	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> ticks++);
	}

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		Option<Boolean> counted = Option.<Boolean>createBuilder().name(Component.literal("Counted 100 ticks"))
				.binding(false, () -> ticks == 100, value -> {
				}).controller(TickBoxControllerBuilder::create).build();
		return parent -> YetAnotherConfigLib.createBuilder().title(Component.literal("Test Mod"))
				.category(ConfigCategory.createBuilder().name(Component.literal("General"))
						.group(OptionGroup.createBuilder().name(Component.literal("Ticks")).option(counted).build()).build())
				.build().generateScreen(parent);
	}
}
