// Stand-in for Fabric Loader's Knot class loader transforming classes: hands each class the JVM loads to the Mixin transformer.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

final class MixinClassTransformer implements ClassFileTransformer {
	/** Mixin's own code, what it runs on, and the loader are never mixin targets. */
	private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
			"com/google/gson/", "net/fabricmc/loader/impl/", "org/junit/", "org/opentest4j/", "org/apache/maven/"};

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (loader == null || className == null || redefined != null || skipped(className)) {
			return null;
		}
		String name = className.replace('/', '.');
		MixinServiceStandIn.LOADED.add(name);
		try {
			byte[] out = MixinServiceStandIn.transformer.transformClassBytes(name, name, bytes);
			if (out == null || out == bytes) {
				return null;
			}
			MixinRecords.recordApplied(name, out);
			return out;
		} catch (Throwable t) {
			// Thrown out of here it would vanish: the JVM ignores it and loads the class unchanged
			MixinRecords.fail("Mixin transformation of " + name + " failed", t);
			return null;
		}
	}

	private static boolean skipped(String className) {
		for (String prefix : SKIPPED) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
