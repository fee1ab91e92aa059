// Stand-in for Fabric Loader's implementation: knows the game dir and the mods loaded.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.SharedConstants;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

	private final Map<String, ModContainer> mods = new LinkedHashMap<>();
	private Path gameDir = Path.of("").toAbsolutePath();

	private FabricLoaderImpl() {
		addMod("java", Runtime.version().toString());
		addMod("minecraft", SharedConstants.VERSION_STRING);
		// The mods whose stand-ins are in stubs/
		for (String id : new String[] {"fabricloader", "fabric-api", "yet_another_config_lib_v3", "modmenu", "iris"}) {
			addMod(id, "stand-in");
		}
	}

	public void setGameDir(Path gameDir) {
		this.gameDir = gameDir.toAbsolutePath().normalize();
	}

	public void addMod(String id, String version) {
		Version v = () -> version;
		ModMetadata metadata = new ModMetadata() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public Version getVersion() {
				return v;
			}
		};
		mods.put(id, () -> metadata);
	}

	public Map<String, ModContainer> getMods() {
		return mods;
	}

	@Override
	public Path getGameDir() {
		return gameDir;
	}

	@Override
	public Path getConfigDir() {
		// This stub only resolves the path and never creates the folder, while Fabric Loader
		// creates the config dir when it is missing.
		return gameDir.resolve("config");
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}
}
