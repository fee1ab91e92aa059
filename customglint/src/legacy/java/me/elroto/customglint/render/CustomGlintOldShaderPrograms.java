/*
 * Builds render-phase objects for the glint shader programs through reflection and feeds them
 * per-draw float uniforms. It copes with two shapes of the shader-phase class. In one, the
 * single-argument constructor takes a Supplier; programs are then registered through the Fabric
 * core-shader registration event, and LEGACY_PROGRAMS fills in as each one loads. In the other,
 * the constructor takes a key built from an identifier, a vertex format and a defines object. In
 * the Supplier shape, bootstrap must run before supportsCustomPrograms can return true.
 * applyUniforms reads the config and writes six uniforms onto whichever shader RenderSystem
 * currently reports. Reflection failures are swallowed and turn into null results or no-ops.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.minecraft.class_156;
import net.minecraft.class_2960;

public final class CustomGlintOldShaderPrograms {
    private static final String[] ITEM_PROGRAMS = {
        "customglint_old_item_nether",
        "customglint_old_item_gateway",
        "customglint_old_item_background"
    };
    private static final String[] ARMOR_PROGRAMS = {
        "customglint_old_armor_nether",
        "customglint_old_armor_gateway",
        "customglint_old_armor_background"
    };

    /**
     * Built keys are cached by program name plus the identity hash of the vertex format, so each
     * pair is constructed only once.
     */
    private static final Map<String, Object> KEYS = new HashMap<>();
    /**
     * Built phases are cached under the same name@identity-hash key as KEYS, for example
     * "customglint_old_item_nether@12345".
     */
    private static final Map<String, Object> PHASES = new HashMap<>();
    /**
     * Maps a logical program name, without the registration suffix, to the shader the registration
     * callback delivered; the Supplier-based phases read from it.
     */
    private static final Map<String, Object> LEGACY_PROGRAMS = new HashMap<>();
    /**
     * Static initialisers run in textual order, and each of the next three fields depends on the
     * one above it. Moving any of them up would leave the later lookups seeing null.
     */
    private static final Class<?> SHADER_PHASE_CLASS = classFor(
        "net.minecraft.client.render.RenderPhase$ShaderProgram",
        "net.minecraft.class_4668$class_5942"
    );
    private static final Constructor<?> SHADER_PHASE_CONSTRUCTOR = shaderPhaseConstructor();
    private static final Class<?> SHADER_KEY_CLASS = shaderKeyClass();
    private static final Class<?> DEFINES_CLASS = definesClass();
    /**
     * Set before registration is tried, so a failed attempt is not repeated.
     */
    private static boolean legacyRegistrationAttempted = false;
    private static boolean legacyRegistrationInstalled = false;

    private CustomGlintOldShaderPrograms() {
    }

    /**
     * Does nothing in the key-based shape, where programs are loaded through keys instead of
     * registered up front.
     */
    public static void bootstrap() {
        if (usesSupplierPrograms()) {
            installLegacyRegistration();
        }
    }

    /**
     * In the Supplier shape this is false until the event callback has been registered. In the key
     * shape it needs the constructor, the key class and the defines class all resolved.
     */
    public static boolean supportsCustomPrograms() {
        if (usesSupplierPrograms()) {
            return legacyRegistrationInstalled;
        }

        return SHADER_PHASE_CONSTRUCTOR != null && SHADER_KEY_CLASS != null && DEFINES_CLASS != null;
    }

    public static Object programPhase(String programName, Object vertexFormat) {
        if (!supportsCustomPrograms() || programName == null || vertexFormat == null) {
            return null;
        }

        // Identity hash is used so that distinct format instances with equal contents get separate
        // entries.
        String cacheKey = programName + "@" + System.identityHashCode(vertexFormat);
        Object cached = PHASES.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        try {
            Object phase;
            if (usesSupplierPrograms()) {
                // The lookup is deferred, so the phase can exist before the shader has loaded; the
                // supplier yields null until the registration callback has stored it.
                Supplier<Object> supplier = () -> LEGACY_PROGRAMS.get(programName);
                phase = SHADER_PHASE_CONSTRUCTOR.newInstance(supplier);
            } else {
                Object key = shaderKey(programName, vertexFormat);
                if (key == null) {
                    return null;
                }

                phase = SHADER_PHASE_CONSTRUCTOR.newInstance(key);
            }

            PHASES.put(cacheKey, phase);
            return phase;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Nether portal item strength 150 clamps to 100 and becomes 1.0; speed 200 becomes 2.0; nether
     * item zoom 50 clamps to 36. Gateway item zoom 500 becomes 500/250 = 2.0.
     */
    public static void applyUniforms(ProgramKind kind, boolean item, boolean bloom) {
        if (!supportsCustomPrograms()) {
            return;
        }

        Object shader = activeShader();
        if (shader == null) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        // These defaults remain for BACKGROUND, which sets only the background visibility.
        float strength = 1.0f;
        float background = 0.0f;
        float speed = 1.0f;
        float zoom = 1.0f;

        if (kind == ProgramKind.NETHER_PORTAL) {
            strength = clampPercent(item ? config.netherPortalItemStrength : config.netherPortalVisibility) / 100.0f;
            background = clampPercent(item ? config.netherPortalItemBackgroundVisibility : config.netherPortalBackgroundVisibility) / 100.0f;
            // Armor and item share the item speed setting, and armor nether zoom is fixed at 4.0.
            speed = clampSpeed(config.netherPortalItemGlintSpeed) / 100.0f;
            zoom = item ? clampNetherZoom(config.netherPortalItemZoom) : 4.0f;
        } else if (kind == ProgramKind.END_GATEWAY) {
            strength = clampPercent(item ? config.endGatewayItemStrength : config.endGatewayVisibility) / 100.0f;
            background = clampPercent(item ? config.endGatewayItemBackgroundVisibility : config.endGatewayBackgroundVisibility) / 100.0f;
            speed = clampSpeed(config.endGatewayItemGlintSpeed) / 100.0f;
            zoom = item ? clampGatewayZoom(config.endGatewayItemZoom) / 250.0f : 1.0f;
        } else if (kind == ProgramKind.BACKGROUND) {
            // Uses the larger of the two effects' background settings, so one shared background
            // program shows whichever is stronger.
            background = clampPercent(item
                ? Math.max(config.netherPortalItemBackgroundVisibility, config.endGatewayItemBackgroundVisibility)
                : Math.max(config.netherPortalBackgroundVisibility, config.endGatewayBackgroundVisibility)) / 100.0f;
        }

        // The time value is the result of class_156.method_658 divided by 1000.
        setUniform(shader, "CustomTime", class_156.method_658() / 1000.0f);
        setUniform(shader, "CustomStrength", strength);
        setUniform(shader, "CustomBackgroundVisibility", background);
        setUniform(shader, "CustomSpeed", speed);
        setUniform(shader, "CustomZoom", zoom);
        // Uniforms the active shader lacks are skipped silently by setUniform.
        setUniform(shader, "CustomBloomMask", bloom ? 1.0f : 0.0f);
    }

    /**
     * Same six uniforms as applyUniforms, but with only the background visibility driven by the
     * caller, clamped to 0..100.
     */
    public static void applyBackgroundUniform(boolean item, int visibilityPercent) {
        if (!supportsCustomPrograms()) {
            return;
        }

        Object shader = activeShader();
        if (shader == null) {
            return;
        }

        setUniform(shader, "CustomTime", class_156.method_658() / 1000.0f);
        setUniform(shader, "CustomStrength", 1.0f);
        setUniform(shader, "CustomBackgroundVisibility", clampPercent(visibilityPercent) / 100.0f);
        setUniform(shader, "CustomSpeed", 1.0f);
        setUniform(shader, "CustomZoom", 1.0f);
        setUniform(shader, "CustomBloomMask", 0.0f);
    }

    private static void installLegacyRegistration() {
        if (legacyRegistrationAttempted) {
            return;
        }

        legacyRegistrationAttempted = true;

        try {
            Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback");
            Field eventField = callbackClass.getField("EVENT");
            Object event = eventField.get(null);

            // A dynamic proxy implements the callback interface, so the event type is only
            // referenced by name.
            Object callback = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[] {callbackClass},
                (proxy, method, args) -> {
                    // equals, hashCode and toString on the proxy are answered locally; otherwise
                    // they would be taken as a registration call.
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, args);
                    }

                    // Any single non-null argument is treated as the registration context.
                    if (args != null && args.length == 1 && args[0] != null) {
                        registerLegacyPrograms(args[0]);
                    }

                    return null;
                }
            );

            Method register = findEventRegisterMethod(event.getClass(), callbackClass);
            if (register == null) {
                return;
            }

            register.setAccessible(true);
            register.invoke(event, callback);
            // Reached only when the register call returned normally; any exception leaves the flag
            // false.
            legacyRegistrationInstalled = true;
        } catch (Throwable ignored) {
            legacyRegistrationInstalled = false;
        }
    }

    /**
     * Item and armor programs both request the POSITION_TEXTURE format.
     */
    private static void registerLegacyPrograms(Object context) throws Exception {
        Object itemFormat = vertexFormat("POSITION_TEXTURE");
        Object armorFormat = vertexFormat("POSITION_TEXTURE");
        if (itemFormat == null || armorFormat == null) {
            return;
        }

        Method register = findShaderRegisterMethod(context.getClass(), itemFormat.getClass());
        if (register == null) {
            return;
        }

        register.setAccessible(true);
        for (String program : ITEM_PROGRAMS) {
            registerLegacyProgram(context, register, program, itemFormat);
        }

        for (String program : ARMOR_PROGRAMS) {
            registerLegacyProgram(context, register, program, armorFormat);
        }
    }

    private static void registerLegacyProgram(Object context, Method register, String logicalName, Object format) throws Exception {
        // The identifier is namespace "customglint" with path logicalName + "_1211", e.g.
        // "customglint_old_item_nether_1211". The consumer stores the shader under the unsuffixed
        // logical name that programPhase's supplier looks up.
        class_2960 id = class_2960.method_60655("customglint", logicalName + "_1211");
        Consumer<Object> callback = shader -> LEGACY_PROGRAMS.put(logicalName, shader);
        register.invoke(context, id, format, callback);
    }

    /**
     * Walks the event class and its superclasses and returns the first one-argument method, in
     * reflection order, that either accepts the callback type or takes a plain Object.
     */
    private static Method findEventRegisterMethod(Class<?> eventClass, Class<?> callbackClass) {
        for (Class<?> current = eventClass; current != null; current = current.getSuperclass()) {
            for (Method method : current.getMethods()) {
                if (method.getDeclaringClass() == Object.class) {
                    continue;
                }

                if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(callbackClass)) {
                    return method;
                }

                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object.class) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Matches a three-parameter method whose first parameter takes a class_2960, whose second is
     * compatible with the format class in either direction, and whose third is a Consumer.
     */
    private static Method findShaderRegisterMethod(Class<?> contextClass, Class<?> formatClass) {
        for (Method method : contextClass.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 3
                && (parameters[0].isAssignableFrom(class_2960.class) || parameters[0].isInstance(class_2960.method_60656("test")))
                && (parameters[1].isAssignableFrom(formatClass) || formatClass.isAssignableFrom(parameters[1]))
                && Consumer.class.isAssignableFrom(parameters[2])) {
                return method;
            }
        }

        return null;
    }

    /**
     * equals compares by identity and hashCode uses the identity hash, so the proxy behaves
     * consistently inside listener collections.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "toString" -> "CustomGlintCoreShaderRegistration";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> args != null && args.length == 1 && proxy == args[0];
            default -> null;
        };
    }

    /**
     * Decides between the two shapes; everything else branches on this.
     */
    private static boolean usesSupplierPrograms() {
        return SHADER_PHASE_CONSTRUCTOR != null
            && Supplier.class.isAssignableFrom(SHADER_PHASE_CONSTRUCTOR.getParameterTypes()[0]);
    }

    /**
     * Takes the first declared one-argument constructor whose parameter is a Supplier or a type
     * that looksLikeShaderKey accepts.
     */
    private static Constructor<?> shaderPhaseConstructor() {
        if (SHADER_PHASE_CLASS == null) {
            return null;
        }

        for (Constructor<?> constructor : SHADER_PHASE_CLASS.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 1) {
                Class<?> parameter = constructor.getParameterTypes()[0];
                if (Supplier.class.isAssignableFrom(parameter) || looksLikeShaderKey(parameter)) {
                    constructor.setAccessible(true);
                    return constructor;
                }
            }
        }

        return null;
    }

    /**
     * Stays null in the Supplier shape, and DEFINES_CLASS is then null as well.
     */
    private static Class<?> shaderKeyClass() {
        if (SHADER_PHASE_CONSTRUCTOR != null && !usesSupplierPrograms()) {
            return SHADER_PHASE_CONSTRUCTOR.getParameterTypes()[0];
        }

        return null;
    }

    /**
     * The defines type is the third parameter of the key's first three-argument constructor whose
     * first parameter is a class_2960.
     */
    private static Class<?> definesClass() {
        if (SHADER_KEY_CLASS == null) {
            return null;
        }

        for (Constructor<?> constructor : SHADER_KEY_CLASS.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 3 && class_2960.class.isAssignableFrom(parameters[0])) {
                return parameters[2];
            }
        }

        return null;
    }

    private static boolean looksLikeShaderKey(Class<?> type) {
        if (type == null || type.isPrimitive()) {
            return false;
        }

        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 3 && class_2960.class.isAssignableFrom(parameters[0])) {
                return true;
            }
        }

        return false;
    }

    /**
     * The identifier is namespace "customglint" with path "core/" + programName. The constructor
     * is chosen by checking each parameter against the actual arguments, and a constructor that
     * throws falls through to the next one.
     */
    private static Object shaderKey(String programName, Object vertexFormat) {
        String cacheKey = programName + "@" + System.identityHashCode(vertexFormat);
        Object cached = KEYS.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Object emptyDefines = emptyDefines();
        if (emptyDefines == null) {
            return null;
        }

        class_2960 identifier = class_2960.method_60655("customglint", "core/" + programName);
        for (Constructor<?> constructor : SHADER_KEY_CLASS.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != 3 || !types[0].isInstance(identifier) || !types[1].isInstance(vertexFormat) || !types[2].isInstance(emptyDefines)) {
                continue;
            }

            try {
                constructor.setAccessible(true);
                Object key = constructor.newInstance(identifier, vertexFormat, emptyDefines);
                KEYS.put(cacheKey, key);
                return key;
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Returns the first non-null static field whose declared type is the defines class itself;
     * fields that cannot be read are skipped.
     */
    private static Object emptyDefines() {
        if (DEFINES_CLASS == null) {
            return null;
        }

        for (Field field : DEFINES_CLASS.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !DEFINES_CLASS.isAssignableFrom(field.getType())) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Lookup order is the field under the given name, then the mapped alternative name, then a
     * scan of all static fields.
     */
    private static Object vertexFormat(String wantedName) {
        Class<?> formats = classFor("net.minecraft.client.render.VertexFormats", "net.minecraft.class_290");
        if (formats == null) {
            return null;
        }

        Object named = staticField(formats, wantedName);
        if (named != null) {
            return named;
        }

        String intermediaryName = switch (wantedName) {
            case "POSITION_TEXTURE" -> "field_1585";
            case "POSITION_COLOR_TEXTURE_LIGHT_NORMAL" -> "field_1590";
            case "POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL" -> "field_1580";
            // Names with no mapping are retried unchanged, which repeats the first lookup.
            default -> wantedName;
        };
        Object intermediary = staticField(formats, intermediaryName);
        if (intermediary != null) {
            return intermediary;
        }

        // Last resort: pick the first static format with the expected number of attributes
        int wantedElementCount = "POSITION_TEXTURE".equals(wantedName) ? 2 : (wantedName.contains("OVERLAY") ? 6 : 5);
        for (Field field : formats.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(null);
                // Only values whose runtime class name contains "VertexFormat" or "class_293" are
                // treated as formats.
                if (value == null || !((value.getClass().getName().contains("VertexFormat") || value.getClass().getName().contains("class_293")))) {
                    continue;
                }

                // The attribute list comes from whichever of the two no-argument method names
                // exists.
                Method attributes = noArgMethod(value.getClass(), "getAttributeNames", "method_60831");
                if (attributes == null) {
                    continue;
                }

                Object result = attributes.invoke(value);
                if (result instanceof Collection<?> collection && collection.size() == wantedElementCount) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * The first pass matches by method name, and its first successful invoke returns immediately,
     * even when that result is null. The second pass matches by return-type name and runs only if
     * no named method could be invoked.
     */
    private static Object activeShader() {
        for (Method method : RenderSystem.class.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) {
                continue;
            }

            if (method.getName().equals("getShader") || method.getName().equals("method_34582")) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null);
                } catch (Throwable ignored) {
                }
            }
        }

        for (Method method : RenderSystem.class.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }

            String returnName = method.getReturnType().getName();
            if (returnName.equals("net.minecraft.client.gl.ShaderProgram") || returnName.equals("net.minecraft.class_5944")) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null);
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Calls the first public method on the uniform that takes one float and returns void, then
     * stops after the first call that succeeds.
     */
    private static void setUniform(Object shader, String name, float value) {
        Object uniform = getUniform(shader, name);
        if (uniform == null) {
            return;
        }

        for (Method method : uniform.getClass().getMethods()) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != float.class || method.getReturnType() != void.class) {
                continue;
            }

            try {
                method.setAccessible(true);
                method.invoke(uniform, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tries each public method that takes one String and returns a value, and keeps the first
     * result whose class name contains "uniform", ignoring case.
     */
    private static Object getUniform(Object shader, String name) {
        for (Method method : shader.getClass().getMethods()) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class || method.getReturnType() == void.class) {
                continue;
            }

            try {
                method.setAccessible(true);
                Object value = method.invoke(shader, name);
                if (value != null && value.getClass().getName().toLowerCase().contains("uniform")) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Names are tried in order, and only public no-argument methods are found.
     */
    private static Method noArgMethod(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Method method = type.getMethod(name);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * getDeclaredField sees only fields declared on the class itself, not inherited ones.
     * Non-static fields yield null.
     */
    private static Object staticField(Class<?> type, String name) {
        if (type == null) {
            return null;
        }

        try {
            Field field = type.getDeclaredField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                return null;
            }

            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The named mapping is tried first and the intermediary name second; null means neither class
     * loads.
     */
    private static Class<?> classFor(String namedName, String intermediaryName) {
        try {
            return Class.forName(namedName);
        } catch (Throwable ignored) {
        }

        try {
            return Class.forName(intermediaryName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Speed percent ranges 0..200, so the uniform ranges 0.0..2.0.
     */
    private static int clampSpeed(int value) {
        return Math.max(0, Math.min(200, value));
    }

    private static int clampNetherZoom(int value) {
        return Math.max(1, Math.min(36, value));
    }

    /**
     * Divided by 250 by the caller, so the gateway zoom uniform ranges 0.004..12.0.
     */
    private static int clampGatewayZoom(int value) {
        return Math.max(1, Math.min(3000, value));
    }

    public enum ProgramKind {
        NETHER_PORTAL,
        END_GATEWAY,
        BACKGROUND
    }
}
