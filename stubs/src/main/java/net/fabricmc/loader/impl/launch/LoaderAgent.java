// Stand-in for Fabric Loader's launcher (Knot): a java agent that finds the mods, sets Mixin up and runs the client entrypoints.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.discovery.ModDescriptor;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class LoaderAgent {
	private static volatile boolean started;
	private static boolean clientInitialized;

	private LoaderAgent() {
	}

	/** Runs before the game's main: every mod's mixin configs are in place before any target class loads. */
	public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
		var mods = ModDescriptor.discover(ClassLoader.getSystemClassLoader());
		for (ModDescriptor mod : mods) {
			FabricLoaderImpl.INSTANCE.addMod(mod.id(), mod.version());
			EntrypointStorage.add(mod);
		}
		// sponge-mixin's jar lists other hosts' services; this one is ours
		System.setProperty("mixin.service", MixinServiceStandIn.class.getName());
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (ModDescriptor mod : mods) {
			for (String config : mod.mixinConfigs()) {
				MixinRecords.declare(mod.id(), config);
				Mixins.addConfiguration(config);
			}
		}
		// As Fabric does: each config knows its mod (for Mixin's messages) and gets the current Mixin behaviour
		for (Config config : Mixins.getConfigs()) {
			for (ModDescriptor mod : mods) {
				if (mod.mixinConfigs().contains(config.getName())) {
					config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id());
					config.getConfig().decorate(FabricUtil.KEY_COMPATIBILITY, FabricUtil.COMPATIBILITY_LATEST);
				}
			}
		}
		// Configs are selected only once the environment has gone PREINIT -> INIT -> DEFAULT
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		if (MixinServiceStandIn.transformer == null) {
			throw new IllegalStateException("Mixin offered no transformer to the Fabric Loader stand-in's service");
		}
		instrumentation.addTransformer(new MixinClassTransformer());
		started = true;
	}

	/** Calls every mod's "client" entrypoint, once a JVM as in the game, then fails if any mixin failed to apply so far. */
	public static synchronized void initializeClient() {
		if (!started) {
			throw new IllegalStateException("The Fabric Loader stand-in is not running: start java with -javaagent:<the stubs jar>");
		}
		if (clientInitialized) {
			throw new IllegalStateException("The client was already started in this JVM: each session needs its own JVM");
		}
		clientInitialized = true;
		for (ClientModInitializer initializer : EntrypointStorage.getEntrypoints("client", ClientModInitializer.class)) {
			initializer.onInitializeClient();
		}
		MixinRecords.checkNoFailures();
	}
}
