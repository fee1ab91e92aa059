// Stand-in for Fabric Loader's mod discovery: every fabric.mod.json on the classpath, read with Gson.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** One mod as its fabric.mod.json declares it: id, version, entrypoint classes by key, mixin config files. */
public record ModDescriptor(String id, String version, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
	public static List<ModDescriptor> discover(ClassLoader loader) {
		List<ModDescriptor> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
				mods.add(read(url));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Reading fabric.mod.json files failed", e);
		}
		return mods;
	}

	static ModDescriptor read(URL url) throws IOException {
		JsonObject json;
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(reader).getAsJsonObject();
		}
		if (!json.has("id") || !json.has("version")) {
			throw new IllegalStateException(url + ": fabric.mod.json needs an id and a version");
		}
		Map<String, List<String>> entrypoints = new LinkedHashMap<>();
		if (json.has("entrypoints")) {
			for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
				List<String> classes = new ArrayList<>();
				// An object entry's "adapter" is not read here, so every class is taken as plain
				// Java; Fabric Loader uses that key to pick the language adapter.
				for (JsonElement entry : key.getValue().getAsJsonArray()) {
					// An entry is a class name, or an object whose "value" is one
					classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
				}
				entrypoints.put(key.getKey(), List.copyOf(classes));
			}
		}
		List<String> mixins = new ArrayList<>();
		JsonArray mixinArray = json.has("mixins") ? json.getAsJsonArray("mixins") : new JsonArray();
		for (JsonElement entry : mixinArray) {
			// A config is a file name, or an object with "config" and the "environment" it is for
			if (entry.isJsonObject()) {
				JsonObject config = entry.getAsJsonObject();
				String environment = config.has("environment") ? config.get("environment").getAsString() : "*";
				if (!environment.equals("server")) {
					mixins.add(config.get("config").getAsString());
				}
			} else {
				mixins.add(entry.getAsString());
			}
		}
		return new ModDescriptor(json.get("id").getAsString(), json.get("version").getAsString(), Map.copyOf(entrypoints),
				List.copyOf(mixins));
	}
}
