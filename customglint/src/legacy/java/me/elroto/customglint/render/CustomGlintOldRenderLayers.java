/*
 * Builds, caches and draws into class_1921 layers for glint, nether-portal and end-gateway effects
 * on items and armor, all put together through reflection. Each public getter folds the relevant
 * clamped config values into a string key and calls layer(). layer() answers from CACHE, returns
 * null for keys in FAILED, or else runs createLayer. createLayer gathers a vertex format and draw
 * mode, assembles render phases through a reflectively found parameters builder, then invokes a
 * matching static factory on class_1921. Each phase helper first looks for a named static phase
 * and otherwise builds one from a constructor of the right shape, so a missing piece yields null
 * instead of an exception.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.config.CustomGlintSelections;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * Builds render layers reflectively, without compile-time dependencies on private
 * RenderLayer constructors.
 */
public final class CustomGlintOldRenderLayers {

    /**
     * These fixed texture locations serve every portal and background layer, while glint layers
     * take their texture from config instead.
     */
    private static final class_2960 NETHER_PORTAL_TEXTURE = class_2960.method_60656("textures/block/nether_portal.png");
    private static final class_2960 END_PORTAL_TEXTURE = class_2960.method_60656("textures/entity/end_portal.png");

    /**
     * Both flags are read once at class load. When either is set, bloom layers use the always-pass
     * depth phase instead of the equal-depth one (see createParameters).
     */
    private static final boolean SODIUM_LOADED = FabricLoader.getInstance().isModLoaded("sodium");
    private static final boolean LUNAR_LOADED = FabricLoader.getInstance().isModLoaded("lunar")
            || FabricLoader.getInstance().isModLoaded("lunar-client");

    /**
     * Holds built layers by cache key. Keys embed the clamped settings, so changing a setting
     * produces a new key and a new layer while the older entry stays in the map; nothing here
     * removes entries.
     */
    private static final Map<String, class_1921> CACHE = new HashMap<>();
    /**
     * Holds keys whose build returned null or threw. layer() checks this after CACHE and returns
     * null for them without another attempt, so one failed build disables that exact key for the
     * rest of the run.
     */
    private static final Map<String, Boolean> FAILED = new HashMap<>();

    private CustomGlintOldRenderLayers() {
    }

    /**
     * The key joins the dropped flag, the resolved texture's string form and the two glint bloom
     * intensities. Picking a different texture therefore gets its own cached layer rather than
     * reusing the old one.
     */
    public static class_1921 itemGlintBloom(boolean droppedItem) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        class_2960 texture = CustomGlintSelections.resolveTexture(false, config.itemGlintTextureKey);
        return layer("item_glint_bloom_" + droppedItem + "_" + texture + "_" + settingsKey(Effect.GLINT), texture, Effect.GLINT,
                true, droppedItem, false, 100);
    }

    /**
     * Returns null when the clamped visibility is 0 or custom programs are unsupported, and
     * callers must treat null as nothing to draw. A config value of 140 clamps to 100 and gives
     * the key item_end_gateway_background_false_100 for a non-dropped item.
     */
    public static class_1921 itemEndGatewayBackground(boolean droppedItem) {
        int visibility = clampPercent(CustomGlintConfigManager.get().endGatewayItemBackgroundVisibility);
        if (visibility <= 0 || !CustomGlintOldShaderPrograms.supportsCustomPrograms()) {
            return null;
        }
        return layer("item_end_gateway_background_" + droppedItem + "_" + visibility, END_PORTAL_TEXTURE,
                Effect.END_GATEWAY_BACKGROUND, false, droppedItem, false, visibility);
    }

    /**
     * With bloom=false, createParameters adds no output target, so droppedItem here only changes
     * the cache key.
     */
    public static class_1921 itemEndGateway(boolean droppedItem) {
        return layer("item_end_gateway_" + droppedItem + "_" + settingsKey(Effect.END_GATEWAY),
                END_PORTAL_TEXTURE, Effect.END_GATEWAY, false, droppedItem, false, 100);
    }

    /**
     * Uses the same parameters as itemEndGateway except bloom=true, which adds the gateway bloom
     * target chosen by droppedItem and may switch the depth phase.
     */
    public static class_1921 itemEndGatewayBloom(boolean droppedItem) {
        return layer("item_end_gateway_bloom_" + droppedItem + "_" + settingsKey(Effect.END_GATEWAY),
                END_PORTAL_TEXTURE, Effect.END_GATEWAY, true, droppedItem, false, 100);
    }

    /**
     * Mirrors itemEndGatewayBackground, but uses the nether-portal visibility setting and texture.
     */
    public static class_1921 itemNetherPortalBackground(boolean droppedItem) {
        int visibility = clampPercent(CustomGlintConfigManager.get().netherPortalItemBackgroundVisibility);
        if (visibility <= 0 || !CustomGlintOldShaderPrograms.supportsCustomPrograms()) {
            return null;
        }
        return layer("item_nether_portal_background_" + droppedItem + "_" + visibility, NETHER_PORTAL_TEXTURE,
                Effect.NETHER_PORTAL_BACKGROUND, false, droppedItem, false, visibility);
    }

    /**
     * This is the non-bloom nether layer, so droppedItem only affects the key.
     */
    public static class_1921 itemNetherPortal(boolean droppedItem) {
        return layer("item_nether_portal_" + droppedItem + "_" + settingsKey(Effect.NETHER_PORTAL),
                NETHER_PORTAL_TEXTURE, Effect.NETHER_PORTAL, false, droppedItem, false, 100);
    }

    /**
     * Bloom=true adds the nether bloom target for droppedItem.
     */
    public static class_1921 itemNetherPortalBloom(boolean droppedItem) {
        return layer("item_nether_portal_bloom_" + droppedItem + "_" + settingsKey(Effect.NETHER_PORTAL),
                NETHER_PORTAL_TEXTURE, Effect.NETHER_PORTAL, true, droppedItem, false, 100);
    }

    /**
     * The texture is resolved with the armor flag set. droppedItem is passed as false, so bloom
     * uses the non-dropped glint target, and armor=true adds lightmap, overlay and layering
     * phases.
     */
    public static class_1921 armorGlintBloom() {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        class_2960 texture = CustomGlintSelections.resolveTexture(true, config.armorGlintTextureKey);
        return layer("armor_glint_bloom_" + texture + "_" + settingsKey(Effect.GLINT), texture, Effect.GLINT,
                true, false, true, 100);
    }

    /**
     * The armor background follows the item rule: a clamped visibility of 0 or no custom program
     * support returns null.
     */
    public static class_1921 armorEndGatewayBackground() {
        int visibility = clampPercent(CustomGlintConfigManager.get().endGatewayBackgroundVisibility);
        if (visibility <= 0 || !CustomGlintOldShaderPrograms.supportsCustomPrograms()) {
            return null;
        }
        return layer("armor_end_gateway_background_" + visibility, END_PORTAL_TEXTURE,
                Effect.END_GATEWAY_BACKGROUND, false, false, true, visibility);
    }

    /**
     * Armor portal layers get an identity texture matrix in their texturing phase rather than the
     * animated item matrix.
     */
    public static class_1921 armorEndGateway() {
        return layer("armor_end_gateway_" + settingsKey(Effect.END_GATEWAY), END_PORTAL_TEXTURE,
                Effect.END_GATEWAY, false, false, true, 100);
    }

    /**
     * This is armor bloom, always with the non-dropped gateway target.
     */
    public static class_1921 armorEndGatewayBloom() {
        return layer("armor_end_gateway_bloom_" + settingsKey(Effect.END_GATEWAY), END_PORTAL_TEXTURE,
                Effect.END_GATEWAY, true, false, true, 100);
    }

    /**
     * Uses the armor nether visibility and returns null under the same two conditions as the other
     * background getters.
     */
    public static class_1921 armorNetherPortalBackground() {
        int visibility = clampPercent(CustomGlintConfigManager.get().netherPortalBackgroundVisibility);
        if (visibility <= 0 || !CustomGlintOldShaderPrograms.supportsCustomPrograms()) {
            return null;
        }
        return layer("armor_nether_portal_background_" + visibility, NETHER_PORTAL_TEXTURE,
                Effect.NETHER_PORTAL_BACKGROUND, false, false, true, visibility);
    }

    /**
     * This is the non-bloom armor nether layer, keyed by the nether settings.
     */
    public static class_1921 armorNetherPortal() {
        return layer("armor_nether_portal_" + settingsKey(Effect.NETHER_PORTAL), NETHER_PORTAL_TEXTURE,
                Effect.NETHER_PORTAL, false, false, true, 100);
    }

    /**
     * This is armor nether bloom, always with the non-dropped nether target.
     */
    public static class_1921 armorNetherPortalBloom() {
        return layer("armor_nether_portal_bloom_" + settingsKey(Effect.NETHER_PORTAL), NETHER_PORTAL_TEXTURE,
                Effect.NETHER_PORTAL, true, false, true, 100);
    }

    /**
     * Draws the model directly into the buffer that CustomGlintVertexConsumerBridge returns for
     * renderLayer, passing class_4608.field_21444 as the fourth argument. A null model or layer,
     * which the getters return when an effect is off or failed, makes this a no-op, as does a null
     * buffer.
     */
    public static void submitModelLayer(class_3879 model, class_4587 matrices, class_4597 provider,
                                        int light, int color, class_1921 renderLayer) {
        if (model == null || renderLayer == null) {
            return;
        }

        class_4588 consumer = CustomGlintVertexConsumerBridge.getBuffer(provider, renderLayer);
        if (consumer != null) {
            model.method_62100(matrices, consumer, light, class_4608.field_21444, color);
        }
    }

    /**
     * Keeps the same contract as submitModelLayer for models not typed as class_3879; their render
     * method is found by parameter shape through modelRenderMethod.
     */
    public static void submitObjectModelLayer(Object model, class_4587 matrices, class_4597 provider,
                                              int light, int color, class_1921 renderLayer) {
        if (model == null || renderLayer == null) {
            return;
        }

        class_4588 consumer = CustomGlintVertexConsumerBridge.getBuffer(provider, renderLayer);
        if (consumer == null) {
            return;
        }

        // Prefer the render method that takes a color, then fall back to the one without it.
        try {
            // If no colored method exists, control falls past this block, and an exception from
            // its call is swallowed, so either way the colorless attempt runs next.
            Method method = modelRenderMethod(model.getClass(), true);
            if (method != null) {
                method.invoke(model, matrices, consumer, light, class_4608.field_21444, color);
                return;
            }
        } catch (Throwable ignored) {
            // Try the render method without color.
        }
        // This is reached when the five-parameter path was missing or threw. Failure here is
        // swallowed, so the model is then not drawn at all.
        try {
            Method method = modelRenderMethod(model.getClass(), false);
            if (method != null) {
                method.invoke(model, matrices, consumer, light, class_4608.field_21444);
            }
        } catch (Throwable ignored) {
            // Nothing else to try.
        }
    }

    /**
     * The cache is checked first so a built layer costs no reflection, then FAILED so a known-bad
     * key costs one lookup. An exception is logged to stderr once for the key and becomes null.
     */
    private static class_1921 layer(String key, class_2960 texture, Effect effect, boolean bloom,
                                    boolean droppedItem, boolean armor, int backgroundVisibility) {
        class_1921 cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        if (FAILED.containsKey(key)) {
            return null;
        }

        try {
            class_1921 layer = createLayer(key, texture, effect, bloom, droppedItem, armor, backgroundVisibility);
            if (layer == null) {
                FAILED.put(key, Boolean.TRUE);
                return null;
            }
            CACHE.put(key, layer);
            return layer;
        } catch (Throwable throwable) {
            FAILED.put(key, Boolean.TRUE);
            System.err.println("[Custom Glint] Failed to create old render layer " + key + ": " + throwable);
            return null;
        }
    }

    /**
     * Requires both the POSITION_TEXTURE format and the QUADS draw mode, and returns null without
     * them. It then scans class_1921's public static methods that return class_1921 and calls the
     * first one whose parameters fit one of two shapes.
     */
    private static class_1921 createLayer(String key, class_2960 texture, Effect effect, boolean bloom,
                                          boolean droppedItem, boolean armor, int backgroundVisibility) {
        Object format = vertexFormat("POSITION_TEXTURE");
        Object drawMode = drawMode("QUADS");
        if (format == null || drawMode == null) {
            return null;
        }

        Object parameters = createParameters(texture, effect, bloom, droppedItem, armor, backgroundVisibility, format);
        if (parameters == null) {
            return null;
        }

        // getMethods lists only public methods, in no fixed order. A signature that matches but
        // whose call throws is skipped, and the scan continues.
        for (Method method : class_1921.class.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || !class_1921.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            try {
                method.setAccessible(true);
                // The five-argument shape takes name, format, draw mode, the int 1536 and
                // parameters. Types are checked with isInstance against the reflected objects, so
                // the match does not depend on class names. The registered name is
                // customglint_old_ plus the key.
                if (parameterTypes.length == 5
                        && parameterTypes[0] == String.class
                        && parameterTypes[1].isInstance(format)
                        && parameterTypes[2].isInstance(drawMode)
                        && parameterTypes[3] == int.class
                        && parameterTypes[4].isInstance(parameters)) {
                    return (class_1921) method.invoke(null, "customglint_old_" + key, format, drawMode,
                            1536, parameters);
                }
                // The seven-argument shape inserts two booleans, passed as false then true,
                // between the int and the parameters.
                if (parameterTypes.length == 7
                        && parameterTypes[0] == String.class
                        && parameterTypes[1].isInstance(format)
                        && parameterTypes[2].isInstance(drawMode)
                        && parameterTypes[3] == int.class
                        && parameterTypes[4] == boolean.class
                        && parameterTypes[5] == boolean.class
                        && parameterTypes[6].isInstance(parameters)) {
                    return (class_1921) method.invoke(null, "customglint_old_" + key, format, drawMode,
                            1536, false, true, parameters);
                }
            } catch (Throwable ignored) {
                // Try the next mapped method signature.
            }
        }
        return null;
    }

    /**
     * Phases go in this order: texture, program, transparency, depth, cull, then armor-only
     * lightmap/overlay/layering, bloom-only target, texturing and write mask, then build. Only a
     * missing builder or program phase aborts. Any other phase that resolves to null is skipped by
     * invokeBuilder and simply not set.
     */
    private static Object createParameters(class_2960 texture, Effect effect, boolean bloom, boolean droppedItem,
                                           boolean armor, int backgroundVisibility, Object format) {
        Object builder = newParametersBuilder();
        if (builder == null) {
            return null;
        }

        builder = invokeBuilder(builder, texturePhase(texture));
        Object programPhase = programPhase(effect, armor, format);
        if (programPhase == null) {
            return null;
        }

        builder = invokeBuilder(builder, programPhase);
        builder = invokeBuilder(builder, transparencyPhase(effect));
        // Bloom layers use the always-pass depth test when SODIUM_LOADED or LUNAR_LOADED is true,
        // otherwise the equal test. Every non-bloom layer uses the equal test.
        builder = invokeBuilder(builder, bloom && (SODIUM_LOADED || LUNAR_LOADED) ? alwaysDepthPhase() : equalDepthPhase());
        builder = invokeBuilder(builder, cullPhase(false));

        if (armor) {
            builder = invokeBuilder(builder, lightmapPhase(true));
            builder = invokeBuilder(builder, overlayPhase(true));
            builder = invokeBuilder(builder, layeringPhase());
        }

        if (bloom) {
            builder = invokeBuilder(builder, targetFor(effect, droppedItem));
        }

        builder = invokeBuilder(builder, texturingPhase(effect, bloom, armor, backgroundVisibility));
        // The arguments true, false select color writes without depth writes, which is the
        // COLOR_MASK branch of writeMaskPhase.
        builder = invokeBuilder(builder, writeMaskPhase(true, false));

        return invokeBuild(builder);
    }

    /**
     * Glint keeps a vanilla shader. Every other effect maps to a custom program name, split by
     * armor, which CustomGlintOldShaderPrograms builds for the given vertex format. A null result
     * aborts createParameters.
     */
    private static Object programPhase(Effect effect, boolean armor, Object format) {
        String customProgram = switch (effect) {
            case GLINT -> null;
            case NETHER_PORTAL -> armor ? "customglint_old_armor_nether" : "customglint_old_item_nether";
            case END_GATEWAY -> armor ? "customglint_old_armor_gateway" : "customglint_old_item_gateway";
            case NETHER_PORTAL_BACKGROUND, END_GATEWAY_BACKGROUND ->
                    armor ? "customglint_old_armor_background" : "customglint_old_item_background";
        };

        if (customProgram != null) {
            return CustomGlintOldShaderPrograms.programPhase(customProgram, format);
        }
        return vanillaProgramPhase(armor ? "armor_entity_glint" : "entity_glint");
    }

    /**
     * Tries three ways in order: a named static program phase, a ShaderProgram-phase constructor
     * taking a Supplier, and then a single-argument constructor taking a shader key. Returns null
     * when none works.
     */
    private static Object vanillaProgramPhase(String name) {
        Object namedField = phase(programPhaseName(name));
        if (namedField != null) {
            return namedField;
        }

        Class<?> shaderProgramClass = classFor(
                "net.minecraft.client.render.RenderPhase$ShaderProgram",
                "net.minecraft.class_4668$class_5942");
        if (shaderProgramClass == null) {
            return null;
        }

        for (Constructor<?> constructor : shaderProgramClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            try {
                constructor.setAccessible(true);
                if (parameters.length == 1 && Supplier.class.isAssignableFrom(parameters[0])) {
                    // The supplier looks up the GameRenderer getter each time it is called, so
                    // nothing is resolved when the phase is constructed.
                    Supplier<Object> supplier = () -> invokeStatic(
                            gameRendererClass(), gameRendererProgramMethod(name));
                    return constructor.newInstance(supplier);
                }
                // Any other single-argument constructor is tried with a shader key, and is skipped
                // when no key exists or the key's type does not fit.
                if (parameters.length == 1) {
                    Object shaderKey = vanillaShaderProgramKey(name);
                    if (shaderKey == null || !parameters[0].isInstance(shaderKey)) {
                        continue;
                    }
                    return constructor.newInstance(shaderKey);
                }
            } catch (Throwable ignored) {
                // Try next private constructor.
            }
        }
        return null;
    }

    /**
     * Finds the exact static field first. Failing that, it takes a static field whose string form
     * contains the lowercase name without the rendertype_ prefix; for example,
     * RENDERTYPE_ENTITY_GLINT searches for entity_glint. Unknown names fall back to the
     * energy-swirl key.
     */
    private static Object vanillaShaderProgramKey(String name) {
        Class<?> keysClass = classFor("net.minecraft.client.gl.ShaderProgramKeys", "net.minecraft.class_10141");
        if (keysClass == null) {
            return null;
        }
        String wanted = switch (name) {
            case "armor_entity_glint" -> "RENDERTYPE_ARMOR_ENTITY_GLINT";
            case "entity_glint" -> "RENDERTYPE_ENTITY_GLINT";
            case "entity_translucent" -> "RENDERTYPE_ENTITY_TRANSLUCENT";
            default -> "RENDERTYPE_ENERGY_SWIRL";
        };

        Object direct = staticField(keysClass, wanted);
        if (direct != null) {
            return direct;
        }

        String normalized = wanted.toLowerCase().replace("rendertype_", "");
        // allFields comes from a HashMap, so when several fields match, which one is returned is
        // not fixed.
        for (Field field : allFields(keysClass)) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                String text = String.valueOf(value).toLowerCase();
                if (value != null && text.contains(normalized)) {
                    return value;
                }
            } catch (Throwable ignored) {
                // Continue scanning static fields.
            }
        }
        return null;
    }

    /**
     * Glint uses the vanilla texturing phase, trying the armor or entity name first and then the
     * generic one. Other effects get a custom Texturing phase whose set runnable installs a
     * texture matrix and shader uniforms, and whose unset calls resetTextureMatrix.
     */
    private static Object texturingPhase(Effect effect, boolean bloom, boolean armor, int backgroundVisibility) {
        if (effect == Effect.GLINT) {
            Object named = phase(armor ? "ARMOR_ENTITY_GLINT_TEXTURING" : "ENTITY_GLINT_TEXTURING");
            if (named != null) {
                return named;
            }
            return phase("GLINT_TEXTURING");
        }

        Runnable unset = CustomGlintOldRenderLayers::resetTextureMatrix;
        Runnable set;
        if (effect == Effect.NETHER_PORTAL) {
            // The matrix is computed inside set, so each time the phase is applied it reads
            // method_658 and the current speed, and the texture keeps moving. Armor uses an
            // identity matrix instead. The second applyUniforms flag is true for items.
            set = () -> {
                setTextureMatrix(armor ? new Matrix4f() : netherPortalMatrix());
                CustomGlintOldShaderPrograms.applyUniforms(CustomGlintOldShaderPrograms.ProgramKind.NETHER_PORTAL,
                        !armor, bloom);
            };
        } else if (effect == Effect.END_GATEWAY) {
            set = () -> {
                setTextureMatrix(armor ? new Matrix4f() : endGatewayMatrix());
                CustomGlintOldShaderPrograms.applyUniforms(CustomGlintOldShaderPrograms.ProgramKind.END_GATEWAY,
                        !armor, bloom);
            };
        } else {
            // Background effects do not scroll, so the matrix is only reset and the
            // already-clamped visibility is sent as a uniform.
            set = () -> {
                resetTextureMatrix();
                CustomGlintOldShaderPrograms.applyBackgroundUniform(!armor, backgroundVisibility);
            };
        }
        // The phase name comes from the enum; END_GATEWAY_BACKGROUND, for example, becomes
        // customglint_old_end_gateway_background.
        return customTexturing("customglint_old_" + effect.name().toLowerCase(), set, unset);
    }

    /**
     * Tries the named phase first: glint transparency for glint, translucent for backgrounds, and
     * additive for the two portal effects. Otherwise it builds a Transparency phase whose enable
     * sets blending through invokeRenderState and whose disable turns blending off. A missing
     * class yields null.
     */
    private static Object transparencyPhase(Effect effect) {
        String name = switch (effect) {
            case GLINT -> "GLINT_TRANSPARENCY";
            case NETHER_PORTAL_BACKGROUND, END_GATEWAY_BACKGROUND -> "TRANSLUCENT_TRANSPARENCY";
            default -> "ADDITIVE_TRANSPARENCY";
        };

        Object named = phase(name);
        if (named != null) {
            return named;
        }

        Class<?> transparencyClass = classFor(
                "net.minecraft.client.render.RenderPhase$Transparency",
                "net.minecraft.class_4668$class_4685");
        Runnable enable = effect == Effect.NETHER_PORTAL_BACKGROUND || effect == Effect.END_GATEWAY_BACKGROUND
                ? CustomGlintOldRenderLayers::enableTranslucentBlend
                : CustomGlintOldRenderLayers::enableAdditiveBlend;
        return constructRenderPhase(transparencyClass, name.toLowerCase(), enable, CustomGlintOldRenderLayers::disableBlend);
    }

    /**
     * Uses the named ALWAYS_DEPTH_TEST phase if present. Otherwise it builds a DepthTest from its
     * (String, int) constructor and returns null if none fits.
     */
    private static Object alwaysDepthPhase() {
        Object named = phase("ALWAYS_DEPTH_TEST");
        if (named != null) {
            return named;
        }
        Class<?> depthClass = classFor(
                "net.minecraft.client.render.RenderPhase$DepthTest",
                "net.minecraft.class_4668$class_4672");
        if (depthClass == null) {
            return null;
        }
        for (Constructor<?> constructor : depthClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != 2 || parameters[0] != String.class || parameters[1] != int.class) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                // GL_ALWAYS is 519.
                return constructor.newInstance("always", 519);
            } catch (Throwable ignored) {
                // Try next constructor.
            }
        }
        return null;
    }

    /**
     * Follows the same lookup as alwaysDepthPhase, but for EQUAL_DEPTH_TEST, and builds the
     * fallback with the == label.
     */
    private static Object equalDepthPhase() {
        Object named = phase("EQUAL_DEPTH_TEST");
        if (named != null) {
            return named;
        }
        Class<?> depthClass = classFor(
                "net.minecraft.client.render.RenderPhase$DepthTest",
                "net.minecraft.class_4668$class_4672");
        if (depthClass == null) {
            return null;
        }
        for (Constructor<?> constructor : depthClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != 2 || parameters[0] != String.class || parameters[1] != int.class) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                // GL_EQUAL is 514.
                return constructor.newInstance("==", 514);
            } catch (Throwable ignored) {
                // Try next constructor.
            }
        }
        return null;
    }

    /**
     * The bloom target comes from CustomGlintOldBloomPostProcessor, split by effect and
     * droppedItem. Background layers are built with bloom=false and never reach here, so only
     * GLINT falls to the last line.
     */
    private static Object targetFor(Effect effect, boolean droppedItem) {
        if (effect == Effect.END_GATEWAY) {
            return CustomGlintOldBloomPostProcessor.endGatewayTarget(droppedItem);
        }
        if (effect == Effect.NETHER_PORTAL) {
            return CustomGlintOldBloomPostProcessor.netherPortalTarget(droppedItem);
        }
        return CustomGlintOldBloomPostProcessor.glintTarget(droppedItem);
    }

    /**
     * Returns the result of the first successful call to a static no-argument method on the
     * parameters class whose return type name contains Builder or class_4689.
     */
    private static Object newParametersBuilder() {
        Class<?> parametersClass = classFor(
                "net.minecraft.client.render.RenderLayer$MultiPhaseParameters",
                "net.minecraft.class_1921$class_4688");
        if (parametersClass == null) {
            return null;
        }
        for (Method method : parametersClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != 0
                    || !method.getReturnType().getName().contains("Builder")
                            && !method.getReturnType().getName().contains("class_4689")) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method.invoke(null);
            } catch (Throwable ignored) {
                // Try next builder method.
            }
        }
        return null;
    }

    /**
     * Applies one phase by finding a public single-argument method that accepts the value's type
     * and returns void or a builder type, so the setter is chosen by argument type, not by name. A
     * void setter or a null return keeps the current builder. A null value or no fitting method
     * leaves the builder unchanged.
     */
    private static Object invokeBuilder(Object builder, Object value) {
        if (builder == null || value == null) {
            return builder;
        }

        Class<?> builderClass = builder.getClass();
        for (Method method : builderClass.getMethods()) {
            // Object's own methods are excluded because equals(Object) would accept every value.
            if (method.getDeclaringClass() == Object.class || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isInstance(value)) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (returnType != void.class && !builderClass.isAssignableFrom(returnType)) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object returned = method.invoke(builder, value);
                return returned != null ? returned : builder;
            } catch (Throwable ignored) {
                // Keep trying another method.
            }
        }
        return builder;
    }

    /**
     * Calls public methods that take one boolean, passing false, and accepts the first result
     * whose class name contains MultiPhaseParameters or class_4688. Any other result is discarded
     * and the next method is tried.
     */
    private static Object invokeBuild(Object builder) {
        if (builder == null) {
            return null;
        }

        for (Method method : builder.getClass().getMethods()) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != boolean.class) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object result = method.invoke(builder, false);
                if (result != null && result.getClass().getName().contains("MultiPhaseParameters")) {
                    return result;
                }
                if (result != null && result.getClass().getName().contains("class_4688")) {
                    return result;
                }
            } catch (Throwable ignored) {
                // Try the next build-like method.
            }
        }
        return null;
    }

    /**
     * Supports three constructor shapes: (texture, boolean, boolean) with both false, (texture,
     * enum, boolean) with the enum's FALSE constant, and (texture, boolean) with false.
     */
    private static Object texturePhase(class_2960 texture) {
        Class<?> textureClass = classFor(
                "net.minecraft.client.render.RenderPhase$Texture",
                "net.minecraft.class_4668$class_4683");
        if (textureClass == null) {
            return null;
        }

        for (Constructor<?> constructor : textureClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            try {
                constructor.setAccessible(true);
                if (parameters.length == 3
                        && parameters[0].isInstance(texture)
                        && parameters[1] == boolean.class
                        && parameters[2] == boolean.class) {
                    return constructor.newInstance(texture, false, false);
                }
                if (parameters.length == 3
                        && parameters[0].isInstance(texture)
                        && parameters[2] == boolean.class) {
                    Object blur = enumConstant(parameters[1], "FALSE");
                    if (blur != null) {
                        // The blur parameter is an enum in this constructor shape.
                        return constructor.newInstance(texture, blur, false);
                    }
                }
                if (parameters.length == 2
                        && parameters[0].isInstance(texture)
                        && parameters[1] == boolean.class) {
                    return constructor.newInstance(texture, false);
                }
            } catch (Throwable ignored) {
                // Try next constructor shape.
            }
        }
        return null;
    }

    /**
     * The layers here always pass false. The named phase is tried before a Cull phase is built
     * from its boolean constructor.
     */
    private static Object cullPhase(boolean enabled) {
        Object named = phase(enabled ? "ENABLE_CULLING" : "DISABLE_CULLING");
        if (named != null) {
            return named;
        }
        return booleanPhase("net.minecraft.client.render.RenderPhase$Cull",
                "net.minecraft.class_4668$class_4671", enabled);
    }

    private static Object lightmapPhase(boolean enabled) {
        Object named = phase(enabled ? "ENABLE_LIGHTMAP" : "DISABLE_LIGHTMAP");
        if (named != null) {
            return named;
        }
        return booleanPhase("net.minecraft.client.render.RenderPhase$Lightmap",
                "net.minecraft.class_4668$class_4676", enabled);
    }

    private static Object overlayPhase(boolean enabled) {
        Object named = phase(enabled ? "ENABLE_OVERLAY_COLOR" : "DISABLE_OVERLAY_COLOR");
        if (named != null) {
            return named;
        }
        return booleanPhase("net.minecraft.client.render.RenderPhase$Overlay",
                "net.minecraft.class_4668$class_4679", enabled);
    }

    /**
     * The fallback has no-op set and unset runnables, so it carries only the name.
     */
    private static Object layeringPhase() {
        Object named = phase("VIEW_OFFSET_Z_LAYERING");
        if (named != null) {
            return named;
        }
        Class<?> layeringClass = classFor(
                "net.minecraft.client.render.RenderPhase$Layering",
                "net.minecraft.class_4668$class_4675");
        return constructRenderPhase(layeringClass, "view_offset_z_layering", () -> {}, () -> {});
    }

    /**
     * (true,false) selects COLOR_MASK, (true,true) selects ALL_MASK, and any call with color false
     * selects DEPTH_MASK. The fallback builds a WriteMaskState directly from the two flags.
     */
    private static Object writeMaskPhase(boolean color, boolean depth) {
        Object named = phase(color && !depth ? "COLOR_MASK" : (color && depth ? "ALL_MASK" : "DEPTH_MASK"));
        if (named != null) {
            return named;
        }
        Class<?> writeMaskClass = classFor(
                "net.minecraft.client.render.RenderPhase$WriteMaskState",
                "net.minecraft.class_4668$class_4687");
        if (writeMaskClass == null) {
            return null;
        }
        for (Constructor<?> constructor : writeMaskClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != 2 || parameters[0] != boolean.class || parameters[1] != boolean.class) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(color, depth);
            } catch (Throwable ignored) {
                // Try next constructor.
            }
        }
        return null;
    }

    /**
     * Serves as the shared fallback for cull, lightmap and overlay, using the first declared
     * constructor that takes exactly one boolean.
     */
    private static Object booleanPhase(String namedClass, String intermediaryClass, boolean enabled) {
        Class<?> phaseClass = classFor(namedClass, intermediaryClass);
        if (phaseClass == null) {
            return null;
        }
        for (Constructor<?> constructor : phaseClass.getDeclaredConstructors()) {
            if (constructor.getParameterCount() != 1 || constructor.getParameterTypes()[0] != boolean.class) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(enabled);
            } catch (Throwable ignored) {
                // Try next constructor.
            }
        }
        return null;
    }

    private static Object customTexturing(String name, Runnable set, Runnable unset) {
        Class<?> texturingClass = classFor(
                "net.minecraft.client.render.RenderPhase$Texturing",
                "net.minecraft.class_4668$class_4684");
        return constructRenderPhase(texturingClass, name, set, unset);
    }

    /**
     * Builds phases from a (String, Runnable, Runnable) constructor for transparency, layering and
     * texturing. A null class or no fitting constructor gives null.
     */
    private static Object constructRenderPhase(Class<?> outerClass, String name, Runnable set, Runnable unset) {
        if (outerClass == null) {
            return null;
        }
        for (Constructor<?> constructor : outerClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != 3
                    || parameters[0] != String.class
                    || parameters[1] != Runnable.class
                    || parameters[2] != Runnable.class) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(name, set, unset);
            } catch (Throwable ignored) {
                // Try next constructor.
            }
        }
        return null;
    }

    /**
     * Tries the given field name first, then its listed field_ alias for three formats. Any other
     * name is just retried unchanged.
     */
    private static Object vertexFormat(String fieldName) {
        Class<?> formatsClass = classFor("net.minecraft.client.render.VertexFormats",
                "net.minecraft.class_290");
        Object named = staticField(formatsClass, fieldName);
        if (named != null) {
            return named;
        }
        fieldName = switch (fieldName) {
            case "POSITION_TEXTURE" -> "field_1585";
            case "POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL" -> "field_1580";
            case "POSITION_COLOR_TEXTURE_LIGHT_NORMAL" -> "field_1590";
            default -> fieldName;
        };
        return staticField(formatsClass, fieldName);
    }

    /**
     * Each candidate is passed as both names to classFor, so it is tried once. The first class
     * that is an enum with the requested constant wins.
     */
    private static Object drawMode(String name) {
        for (String candidate : new String[]{
                "com.mojang.blaze3d.vertex.VertexFormat$DrawMode",
                "net.minecraft.client.render.VertexFormat$DrawMode",
                "net.minecraft.class_293$class_5596"
        }) {
            Class<?> found = classFor(candidate, candidate);
            Object value = enumConstant(found, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Looks up the exact static field first. Otherwise it scans static fields and compares
     * lowercase text with underscores and spaces removed; for example, ENABLE_LIGHTMAP becomes
     * enablelightmap and matches a field whose string form contains it.
     */
    private static Object phase(String name) {
        Class<?> renderPhaseClass = classFor("net.minecraft.client.render.RenderPhase", "net.minecraft.class_4668");
        Object direct = staticField(renderPhaseClass, name);
        if (direct != null) {
            return direct;
        }

        String normalized = name.toLowerCase().replace("_", "");
        for (Field field : allFields(renderPhaseClass)) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value == null) {
                    continue;
                }
                String text = String.valueOf(value).toLowerCase().replace("_", "").replace(" ", "");
                if (text.contains(normalized)) {
                    return value;
                }
                // EQUAL_DEPTH_TEST also matches any field whose text contains == or equal, the
                // same == label that equalDepthPhase gives its own phase.
                if (name.equals("EQUAL_DEPTH_TEST") && (text.contains("==") || text.contains("equal"))) {
                    return value;
                }
            } catch (Throwable ignored) {
                // Keep searching.
            }
        }
        return null;
    }

    /**
     * Collects the declared fields of the class and every superclass, keyed by declaring class and
     * field name so that same-named fields at different levels are all kept. A null type gives an
     * empty array, and the order follows the HashMap.
     */
    private static Field[] allFields(Class<?> type) {
        if (type == null) {
            return new Field[0];
        }
        Map<String, Field> result = new HashMap<>();
        Class<?> current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                result.putIfAbsent(current.getName() + "#" + field.getName(), field);
            }
            current = current.getSuperclass();
        }
        return result.values().toArray(Field[]::new);
    }

    /**
     * Walks up the superclass chain to the first class that declares the name. A non-static match
     * ends the search with null, while a missing field or a failed read moves on to the
     * superclass. A null type or a field holding null also gives null, which callers treat as not
     * found.
     */
    private static Object staticField(Class<?> type, String name) {
        if (type == null) {
            return null;
        }
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    return null;
                }
                field.setAccessible(true);
                return field.get(null);
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns null for a null or non-enum type; otherwise it returns the constant whose name()
     * equals the given name exactly.
     */
    private static Object enumConstant(Class<?> type, String name) {
        if (type == null || !Enum.class.isAssignableFrom(type)) {
            return null;
        }
        Object[] constants = type.getEnumConstants();
        for (Object constant : constants) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Matches by shape, not name: a public method with 4 or 5 parameters, the first two typed
     * class_4587 and class_4588 or their subtypes, then ints (three of them for the colored form).
     * The first match in getMethods order is returned.
     */
    private static Method modelRenderMethod(Class<?> modelClass, boolean colored) {
        int expectedLength = colored ? 5 : 4;
        for (Method method : modelClass.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != expectedLength) {
                continue;
            }
            if (!class_4587.class.isAssignableFrom(parameters[0])
                    || !class_4588.class.isAssignableFrom(parameters[1])) {
                continue;
            }
            if (parameters[2] != int.class || parameters[3] != int.class) {
                continue;
            }
            if (colored && parameters[4] != int.class) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    /**
     * Calls the first public static zero-argument method with this name. Returns null if the type
     * is null, no such method exists or every call throws.
     */
    private static Object invokeStatic(Class<?> type, String methodName) {
        if (type == null) {
            return null;
        }
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && method.getName().equals(methodName)
                    && method.getParameterCount() == 0) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null);
                } catch (Throwable ignored) {
                    // Try the next method.
                }
            }
        }
        return null;
    }

    private static Class<?> gameRendererClass() {
        return classFor("net.minecraft.client.render.GameRenderer", "net.minecraft.class_757");
    }

    /**
     * Maps the program name to a GameRenderer getter name. Any unknown name gets the energy-swirl
     * getter.
     */
    private static String gameRendererProgramMethod(String name) {
        return switch (name) {
            case "armor_entity_glint" -> "getRenderTypeArmorEntityGlintProgram";
            case "entity_glint" -> "getRenderTypeEntityGlintProgram";
            case "entity_translucent" -> "getRenderTypeEntityTranslucentProgram";
            default -> "getRenderTypeEnergySwirlProgram";
        };
    }

    /**
     * Gives the static field name that vanillaProgramPhase tries first, with the same energy-swirl
     * default.
     */
    private static String programPhaseName(String name) {
        return switch (name) {
            case "armor_entity_glint" -> "ARMOR_ENTITY_GLINT_PROGRAM";
            case "entity_glint" -> "ENTITY_GLINT_PROGRAM";
            case "entity_translucent" -> "ENTITY_TRANSLUCENT_PROGRAM";
            default -> "ENERGY_SWIRL_PROGRAM";
        };
    }

    /**
     * Loads the first name, falling back to the second. Callers treat a null result as that class
     * being absent.
     */
    private static Class<?> classFor(String named, String intermediary) {
        try {
            return Class.forName(named);
        } catch (Throwable first) {
            try {
                return Class.forName(intermediary);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Calls blendFunc with the values 1 and 1 after enabling blending.
     */
    private static void enableAdditiveBlend() {
        invokeRenderState("enableBlend");
        invokeRenderState("blendFunc", new Class<?>[]{int.class, int.class}, 1, 1);
    }

    /**
     * Tries the four-argument blendFuncSeparate first. If no variant of it can be invoked, it uses
     * the two-argument blendFunc with 770 and 771.
     */
    private static void enableTranslucentBlend() {
        invokeRenderState("enableBlend");
        if (!invokeRenderState("blendFuncSeparate", new Class<?>[]{int.class, int.class, int.class, int.class},
                770, 771, 1, 771)) {
            invokeRenderState("blendFunc", new Class<?>[]{int.class, int.class}, 770, 771);
        }
    }

    private static void disableBlend() {
        invokeRenderState("disableBlend");
    }

    /**
     * Tries RenderSystem, then whichever GlStateManager class loads, each under the plain name and
     * the underscore-prefixed name, and stops at the first successful invoke. getMethod finds only
     * public methods. Returns false when nothing could be called, which enableTranslucentBlend
     * uses to choose its fallback.
     */
    private static boolean invokeRenderState(String name, Class<?>[] parameterTypes, Object... args) {
        Class<?> gl = classFor("com.mojang.blaze3d.opengl.GlStateManager",
                "com.mojang.blaze3d.platform.GlStateManager");
        for (Class<?> type : new Class<?>[]{RenderSystem.class, gl}) {
            if (type == null) {
                continue;
            }
            for (String methodName : new String[]{name, "_" + name}) {
                try {
                    Method method = type.getMethod(methodName, parameterTypes);
                    method.setAccessible(true);
                    method.invoke(null, args);
                    return true;
                } catch (Throwable ignored) {
                    // The method shape varies across Blaze3D/GlStateManager versions.
                }
            }
        }
        return false;
    }

    private static boolean invokeRenderState(String name) {
        return invokeRenderState(name, new Class<?>[0]);
    }

    /**
     * Both matrix helpers look up their RenderSystem method on every call and do nothing when it
     * is absent, so texturing phases still run, just without the matrix change.
     */
    private static void setTextureMatrix(Matrix4f matrix) {
        try {
            Method method = RenderSystem.class.getMethod("setTextureMatrix", Matrix4f.class);
            method.invoke(null, matrix);
        } catch (Throwable ignored) {
            // Skip when the method is not available.
        }
    }

    private static void resetTextureMatrix() {
        try {
            Method method = RenderSystem.class.getMethod("resetTextureMatrix");
            method.invoke(null);
        } catch (Throwable ignored) {
            // Skip when the method is not available.
        }
    }

    /**
     * At speed setting 100 the factor is 0.8, so a method_658 value of 1000 gives ticks 800, x =
     * 800/110000 ≈ 0.0073 and y = 800/30000 ≈ 0.0267, each wrapping at its modulus. A speed of 0
     * keeps ticks at 0. The translation is applied before the rotation and the 0.16 scale.
     */
    private static Matrix4f endGatewayMatrix() {
        // Scrolls, rotates (10 degrees) and scales the end portal texture over time.
        long ticks = (long) (class_156.method_658() * (clampSpeed(CustomGlintConfigManager.get().endGatewayItemGlintSpeed) / 100.0) * 0.8D);
        float x = (ticks % 110000L) / 110000.0F;
        float y = (ticks % 30000L) / 30000.0F;
        Matrix4f matrix = new Matrix4f().translation(-x, y, 0.0F);
        matrix.rotateZ(0.17453292F);
        matrix.scale(0.16F);
        return matrix;
    }

    /**
     * At speed 100 the factor is 0.35, so a method_658 value of 200000 gives ticks 70000: x wraps
     * to 0 and y = 25000/45000 ≈ 0.556. Here x moves positive and y negative, the reverse of the
     * gateway signs.
     */
    private static Matrix4f netherPortalMatrix() {
        // Scrolls the nether portal texture over time.
        long ticks = (long) (class_156.method_658() * (clampSpeed(CustomGlintConfigManager.get().netherPortalItemGlintSpeed) / 100.0) * 0.35D);
        float x = (ticks % 70000L) / 70000.0F;
        float y = (ticks % 45000L) / 45000.0F;
        return new Matrix4f().translation(x, -y, 0.0F);
    }

    /**
     * Builds the settings part of the cache keys from clamped values. For example, nether
     * visibility 150, strength 40, speed 250 and zoom 0 give 100_40_200_1. The two glint
     * intensities are joined without clamping.
     */
    private static String settingsKey(Effect effect) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        if (effect == Effect.NETHER_PORTAL) {
            return clampPercent(config.netherPortalVisibility) + "_"
                    + clampPercent(config.netherPortalItemStrength) + "_"
                    + clampSpeed(config.netherPortalItemGlintSpeed) + "_"
                    + clampNetherZoom(config.netherPortalItemZoom);
        }
        if (effect == Effect.END_GATEWAY) {
            return clampPercent(config.endGatewayVisibility) + "_"
                    + clampPercent(config.endGatewayItemStrength) + "_"
                    + clampSpeed(config.endGatewayItemGlintSpeed) + "_"
                    + clampGatewayZoom(config.endGatewayItemZoom);
        }
        return config.glintBloomIntensity + "_" + config.glintDroppedItemBloomIntensity;
    }

    /**
     * Clamps to 0..100. The other clamps bound speed to 0..200, nether zoom to 1..36 and gateway
     * zoom to 1..3000, so clampGatewayZoom(5000) returns 3000.
     */
    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private static int clampSpeed(int value) {
        return Math.max(0, Math.min(200, value));
    }

    private static int clampNetherZoom(int value) {
        return Math.max(1, Math.min(36, value));
    }

    private static int clampGatewayZoom(int value) {
        return Math.max(1, Math.min(3000, value));
    }

    /**
     * Chooses the program, transparency, texturing and bloom target for a layer. The two
     * background kinds are only ever built without bloom.
     */
    private enum Effect {
        GLINT,
        NETHER_PORTAL,
        END_GATEWAY,
        NETHER_PORTAL_BACKGROUND,
        END_GATEWAY_BACKGROUND
    }
}
