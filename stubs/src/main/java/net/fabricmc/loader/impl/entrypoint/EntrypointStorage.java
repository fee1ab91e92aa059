// Stand-in for Fabric Loader's EntrypointStorage: each mod's entrypoint classes by key, created once each.
package net.fabricmc.loader.impl.entrypoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.impl.discovery.ModDescriptor;

public final class EntrypointStorage {
	private static final List<ModDescriptor> MODS = new ArrayList<>();
	private static final Map<String, Object> INSTANCES = new HashMap<>();

	private EntrypointStorage() {
	}

	public static synchronized void add(ModDescriptor mod) {
		MODS.add(mod);
	}

	/** Every mod's entrypoints under this key, in mod order. */
	public static synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (ModDescriptor mod : MODS) {
			for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
				out.add(instance(mod, key, className, type));
			}
		}
		return out;
	}

	/** The ids of the mods that declare an entrypoint under this key. */
	public static synchronized List<String> modsWith(String key) {
		return MODS.stream().filter(mod -> !mod.entrypoints().getOrDefault(key, List.of()).isEmpty()).map(ModDescriptor::id).toList();
	}

	/** One mod's first entrypoint under this key, if it declares one. */
	public static synchronized <T> Optional<T> getEntrypoint(String modId, String key, Class<T> type) {
		for (ModDescriptor mod : MODS) {
			List<String> classes = mod.entrypoints().getOrDefault(key, List.of());
			if (mod.id().equals(modId) && !classes.isEmpty()) {
				return Optional.of(instance(mod, key, classes.get(0), type));
			}
		}
		return Optional.empty();
	}

	private static <T> T instance(ModDescriptor mod, String key, String className, Class<T> type) {
		Object instance = INSTANCES.computeIfAbsent(mod.id() + "/" + className, k -> {
			try {
				return Class.forName(className, true, EntrypointStorage.class.getClassLoader()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Mod " + mod.id() + ": could not create entrypoint '" + key + "' " + className, e);
			}
		});
		if (!type.isInstance(instance)) {
			throw new IllegalStateException("Mod " + mod.id() + ": entrypoint '" + key + "' " + className + " is not a " + type.getName());
		}
		return type.cast(instance);
	}
}
