// Stand-in for Fabric Loader's mixin bookkeeping: the mixins each config declares, which were applied where, and every failure.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public final class MixinRecords {
	/** A mixin class named in a mod's mixin config (its "mixins" and "client" lists). */
	public record Declared(String modId, String config, String mixin) {
	}

	/** A mixin merged into a target class, with the mixin's methods that are now in the target. */
	public record Applied(String target, String mixin, List<String> handlers) {
	}

	private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
	private static final List<Declared> DECLARED = new CopyOnWriteArrayList<>();
	private static final List<Applied> APPLIED = new CopyOnWriteArrayList<>();
	private static final List<String> FAILURES = new CopyOnWriteArrayList<>();

	private MixinRecords() {
	}

	public static List<Declared> declared() {
		return List.copyOf(DECLARED);
	}

	public static List<Applied> applied() {
		return List.copyOf(APPLIED);
	}

	public static List<String> failures() {
		return List.copyOf(FAILURES);
	}

	/** Throws when any mixin failed: the JVM drops a class-file transformer's exceptions, so this is where they surface. */
	public static void checkNoFailures() {
		if (!FAILURES.isEmpty()) {
			throw new IllegalStateException("Mixins failed to apply:\n  " + String.join("\n  ", FAILURES));
		}
	}

	static void fail(String message, Throwable t) {
		FAILURES.add(t == null ? message : message + ": " + t);
		System.err.println("[Fabric Loader stand-in/ERROR] " + message);
		if (t != null) {
			t.printStackTrace();
		}
	}

	static void declare(String modId, String config) {
		try (InputStream in = ClassLoader.getSystemResourceAsStream(config)) {
			if (in == null) {
				throw new IllegalStateException("Mod " + modId + ": mixin config " + config + " is not on the classpath");
			}
			JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			String pkg = json.get("package").getAsString();
			for (String list : new String[] {"mixins", "client"}) {
				if (json.has(list)) {
					for (JsonElement name : json.getAsJsonArray(list)) {
						DECLARED.add(new Declared(modId, config, pkg + "." + name.getAsString()));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads the transformed class: each method Mixin merged carries @MixinMerged naming its mixin. */
	static void recordApplied(String target, byte[] transformed) {
		ClassNode out = new ClassNode();
		new ClassReader(transformed).accept(out, ClassReader.SKIP_CODE);
		Map<String, List<String>> handlers = new LinkedHashMap<>();
		Map<String, List<String>> mixinMethods = new HashMap<>();
		for (MethodNode method : out.methods) {
			for (AnnotationNode annotation : nonNull(method.visibleAnnotations)) {
				if (annotation.desc.equals(MERGED)) {
					String mixin = (String) annotation.values.get(annotation.values.indexOf("mixin") + 1);
					List<String> own = mixinMethods.computeIfAbsent(mixin, MixinRecords::methodNames);
					handlers.computeIfAbsent(mixin, k -> new ArrayList<>()).add(ownName(own, method.name));
				}
			}
		}
		handlers.forEach((mixin, names) -> APPLIED.add(new Applied(target, mixin, List.copyOf(names))));
	}

	/** The mixin class's own method names, read once per transformed class; none when it can't be read. */
	private static List<String> methodNames(String mixin) {
		try {
			return MixinServiceStandIn.readClassNode(mixin, ClassReader.SKIP_CODE).methods.stream().map(method -> method.name).toList();
		} catch (ClassNotFoundException | IOException e) {
			return List.of();
		}
	}

	/** The mixin's own name for a merged method: injector handlers are merged as e.g. handler$zza000$modid$name. */
	private static String ownName(List<String> mixinMethods, String merged) {
		String own = null;
		for (String name : mixinMethods) {
			boolean matches = merged.equals(name) || merged.endsWith("$" + name);
			if (matches && (own == null || name.length() > own.length())) {
				own = name;
			}
		}
		return own == null ? merged : own;
	}

	private static List<AnnotationNode> nonNull(List<AnnotationNode> list) {
		return list == null ? List.of() : list;
	}
}
