/*
 * Adds nether portal, end gateway and bloom layers to item and armor drawing in class_918. Three
 * hooks replace the vertex consumer their target returns with a union of extra consumers plus the
 * original one. Head and return hooks on two item-render methods keep a per-thread stack of
 * display-mode names. The consumer hooks receive no mode, so they read the innermost name from
 * that stack to skip GUI items and to pick dropped-item layer variants. Every hook uses require =
 * 0 and remap = false, so a target absent from the running game is skipped rather than failing,
 * and the method strings are matched as written.
 */
package me.elroto.customglint.mixin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.render.CustomGlintOldBloomPostProcessor;
import me.elroto.customglint.render.CustomGlintOldRenderLayers;
import me.elroto.customglint.render.CustomGlintVertexConsumerBridge;

import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4583;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_918.class)
public abstract class OldItemRendererMixin {
    /**
     * Scale handed to each class_4583 wrapper in the dynamic-item hook together with the pose
     * entry; 0.0078125 is exactly 1/128.
     */
    private static final float SPECIAL_GLINT_SCALE = 0.0078125F;
    // Stack of display-context names for the items currently being rendered on this thread
    private static final ThreadLocal<Deque<String>> ITEM_CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    @Inject(
            method =
                    "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
            at = @At("HEAD"),
            require = 0,
            remap = false)
    private void customglint$enterOldItem121(
            class_1799 stack,
            @Coerce Object mode,
            boolean leftHanded,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            @Coerce Object bakedModel,
            CallbackInfo ci) {
        customglint$pushMode(mode);
    }

    /**
     * Pops the entry pushed at HEAD; RETURN hooks run before each normal return but not when the
     * method throws, so the push and pop pair up only on normal completion.
     */
    @Inject(
            method =
                    "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
            at = @At("RETURN"),
            require = 0,
            remap = false)
    private void customglint$exitOldItem121(
            class_1799 stack,
            @Coerce Object mode,
            boolean leftHanded,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            @Coerce Object bakedModel,
            CallbackInfo ci) {
        customglint$popMode();
    }

    /**
     * Same push for the static method_62476, whose mode is its first argument; the handler is
     * static because Mixin requires that for a static target.
     */
    @Inject(
            method =
                    "method_62476(Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;II[ILnet/minecraft/class_1087;Lnet/minecraft/class_1921;Lnet/minecraft/class_10444$class_10445;)V",
            at = @At("HEAD"),
            require = 0,
            remap = false)
    private static void customglint$enterOldItem1214(
            @Coerce Object mode,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            int[] tints,
            @Coerce Object bakedModel,
            class_1921 baseLayer,
            @Coerce Object glint,
            CallbackInfo ci) {
        customglint$pushMode(mode);
    }

    /**
     * Pops the mode pushed by the method_62476 HEAD hook.
     */
    @Inject(
            method =
                    "method_62476(Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;II[ILnet/minecraft/class_1087;Lnet/minecraft/class_1921;Lnet/minecraft/class_10444$class_10445;)V",
            at = @At("RETURN"),
            require = 0,
            remap = false)
    private static void customglint$exitOldItem1214(
            @Coerce Object mode,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            int[] tints,
            @Coerce Object bakedModel,
            class_1921 baseLayer,
            @Coerce Object glint,
            CallbackInfo ci) {
        customglint$popMode();
    }

    /**
     * Runs after method_23181 has built its consumer; cancellable = true is what lets setUnion
     * call setReturnValue to swap in the union.
     */
    @Inject(
            method =
                    "method_23181(Lnet/minecraft/class_4597;Lnet/minecraft/class_1921;ZZ)Lnet/minecraft/class_4588;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void customglint$appendOldItemEffects(
            class_4597 vertexConsumers,
            class_1921 layer,
            boolean solid,
            boolean glint,
            CallbackInfoReturnable<class_4588> cir) {
        // Adds nothing when the caller did not ask for glint or when the innermost mode is GUI, so
        // items drawn in GUI mode keep the plain result.
        if (!glint || customglint$isGui()) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean netherPortal = config.itemNetherPortalEffectEnabled;
        boolean endGateway = config.itemEndGatewayEffectEnabled;
        // Glint bloom depends only on its own check, but the portal and gateway bloom flags are
        // ANDed with their effect toggles. For example, itemNetherPortalEffectEnabled = false
        // forces netherPortalBloom to false whatever itemNetherPortalBloomActive returns.
        boolean glintBloom = CustomGlintOldBloomPostProcessor.itemGlintBloomActive(config);
        boolean netherPortalBloom =
                netherPortal && CustomGlintOldBloomPostProcessor.itemNetherPortalBloomActive(config);
        boolean endGatewayBloom =
                endGateway && CustomGlintOldBloomPostProcessor.itemEndGatewayBloomActive(config);
        // With all five flags false, the return value is left as vanilla built it, and no layer
        // buffers are requested.
        if (!netherPortal
                && !endGateway
                && !glintBloom
                && !netherPortalBloom
                && !endGatewayBloom) {
            return;
        }

        // The dropped flag is true only when the innermost mode is GROUND, and it selects the
        // dropped-item variant of every layer.
        List<class_4588> consumers =
                customglint$itemConsumers(
                        vertexConsumers,
                        customglint$isDropped(),
                        netherPortal,
                        endGateway,
                        glintBloom,
                        netherPortalBloom,
                        endGatewayBloom);
        customglint$setUnion(cir, consumers);
    }

    /**
     * Hooks method_30114, which takes a pose entry; unlike the hook above, it has no glint flag to
     * check, so it adds layers on every call outside GUI mode when any flag is on.
     */
    @Inject(
            method =
                    "method_30114(Lnet/minecraft/class_4597;Lnet/minecraft/class_1921;Lnet/minecraft/class_4587$class_4665;)Lnet/minecraft/class_4588;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void customglint$appendOldDynamicEffects(
            class_4597 vertexConsumers,
            class_1921 layer,
            class_4587.class_4665 entry,
            CallbackInfoReturnable<class_4588> cir) {
        if (customglint$isGui()) {
            return;
        }

        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean netherPortal = config.itemNetherPortalEffectEnabled;
        boolean endGateway = config.itemEndGatewayEffectEnabled;
        boolean glintBloom = CustomGlintOldBloomPostProcessor.itemGlintBloomActive(config);
        boolean netherPortalBloom =
                netherPortal && CustomGlintOldBloomPostProcessor.itemNetherPortalBloomActive(config);
        boolean endGatewayBloom =
                endGateway && CustomGlintOldBloomPostProcessor.itemEndGatewayBloomActive(config);
        if (!netherPortal
                && !endGateway
                && !glintBloom
                && !netherPortalBloom
                && !endGatewayBloom) {
            return;
        }

        List<class_4588> rawConsumers =
                customglint$itemConsumers(
                        vertexConsumers,
                        customglint$isDropped(),
                        netherPortal,
                        endGateway,
                        glintBloom,
                        netherPortalBloom,
                        endGatewayBloom);
        // Each extra consumer is wrapped in its own class_4583 built from the caller's pose entry
        // and SPECIAL_GLINT_SCALE; the wrapping is one-to-one, so the list is presized to the raw
        // count.
        List<class_4588> consumers = new ArrayList<>(rawConsumers.size());
        for (class_4588 rawConsumer : rawConsumers) {
            consumers.add(new class_4583(rawConsumer, entry, SPECIAL_GLINT_SCALE));
        }
        customglint$setUnion(cir, consumers);
    }

    /**
     * Armor variant for method_27952: it reads the armor toggles and armor bloom checks and has no
     * GUI check, so it applies in every mode whenever glint is true.
     */
    @Inject(
            method =
                    "method_27952(Lnet/minecraft/class_4597;Lnet/minecraft/class_1921;Z)Lnet/minecraft/class_4588;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void customglint$appendOldArmorEffects(
            class_4597 vertexConsumers,
            class_1921 layer,
            boolean glint,
            CallbackInfoReturnable<class_4588> cir) {
        if (!glint) {
            return;
        }
        CustomGlintConfig config = CustomGlintConfigManager.get();
        boolean netherPortal = config.armorNetherPortalEffectEnabled;
        boolean endGateway = config.armorEndGatewayEffectEnabled;
        boolean glintBloom = CustomGlintOldBloomPostProcessor.armorGlintBloomActive(config);
        boolean netherPortalBloom =
                netherPortal && CustomGlintOldBloomPostProcessor.armorNetherPortalBloomActive(config);
        boolean endGatewayBloom =
                endGateway && CustomGlintOldBloomPostProcessor.armorEndGatewayBloomActive(config);
        if (!netherPortal
                && !endGateway
                && !glintBloom
                && !netherPortalBloom
                && !endGatewayBloom) {
            return;
        }

        // Layers are collected in a fixed order: the gateway and then the portal backgrounds, then
        // the two effects, then glint, gateway and portal bloom; setUnion puts vanilla last. With
        // only armorNetherPortalEffectEnabled on and no bloom, the union is the portal background,
        // the portal layer, then vanilla.
        List<class_4588> consumers = new ArrayList<>();
        customglint$add(
                consumers,
                vertexConsumers,
                endGateway ? CustomGlintOldRenderLayers.armorEndGatewayBackground() : null);
        customglint$add(
                consumers,
                vertexConsumers,
                netherPortal ? CustomGlintOldRenderLayers.armorNetherPortalBackground() : null);
        customglint$add(
                consumers,
                vertexConsumers,
                endGateway ? CustomGlintOldRenderLayers.armorEndGateway() : null);
        customglint$add(
                consumers,
                vertexConsumers,
                netherPortal ? CustomGlintOldRenderLayers.armorNetherPortal() : null);
        customglint$add(
                consumers,
                vertexConsumers,
                glintBloom ? CustomGlintOldRenderLayers.armorGlintBloom() : null);
        customglint$add(
                consumers,
                vertexConsumers,
                endGatewayBloom ? CustomGlintOldRenderLayers.armorEndGatewayBloom() : null);
        customglint$add(
                consumers,
                vertexConsumers,
                netherPortalBloom ? CustomGlintOldRenderLayers.armorNetherPortalBloom() : null);
        customglint$setUnion(cir, consumers);
    }

    /**
     * Builds the item list in the same order as the armor hook, with each layer chosen for dropped
     * or held items. The returned list is mutable, and setUnion appends to it.
     */
    private static List<class_4588> customglint$itemConsumers(
            class_4597 vertexConsumers,
            boolean dropped,
            boolean netherPortal,
            boolean endGateway,
            boolean glintBloom,
            boolean netherPortalBloom,
            boolean endGatewayBloom) {
        List<class_4588> consumers = new ArrayList<>();
        customglint$add(
                consumers,
                vertexConsumers,
                endGateway ? CustomGlintOldRenderLayers.itemEndGatewayBackground(dropped) : null);
        customglint$add(
                consumers,
                vertexConsumers,
                netherPortal ? CustomGlintOldRenderLayers.itemNetherPortalBackground(dropped) : null);
        customglint$add(
                consumers,
                vertexConsumers,
                endGateway ? CustomGlintOldRenderLayers.itemEndGateway(dropped) : null);
        customglint$add(
                consumers,
                vertexConsumers,
                netherPortal ? CustomGlintOldRenderLayers.itemNetherPortal(dropped) : null);
        customglint$add(
                consumers,
                vertexConsumers,
                glintBloom ? CustomGlintOldRenderLayers.itemGlintBloom(dropped) : null);
        customglint$add(
                consumers,
                vertexConsumers,
                endGatewayBloom ? CustomGlintOldRenderLayers.itemEndGatewayBloom(dropped) : null);
        customglint$add(
                consumers,
                vertexConsumers,
                netherPortalBloom ? CustomGlintOldRenderLayers.itemNetherPortalBloom(dropped) : null);
        return consumers;
    }

    private static void customglint$add(
            List<class_4588> consumers, class_4597 provider, class_1921 layer) {
        // Disabled effects pass a null layer here. A consumer is kept only when the bridge returns
        // a non-null buffer, so the list can be shorter than the number of enabled flags.
        class_4588 consumer = CustomGlintVertexConsumerBridge.getBuffer(provider, layer);
        if (consumer != null) {
            consumers.add(consumer);
        }
    }

    private static void customglint$setUnion(
            CallbackInfoReturnable<class_4588> cir, List<class_4588> consumers) {
        // Leaves the result unchanged when vanilla produced no consumer or when no extra buffer
        // was obtained. Otherwise vanilla is appended after the extras, so two extras give a
        // three-element union in the order extra, extra, vanilla.
        class_4588 vanilla = cir.getReturnValue();
        if (vanilla == null || consumers.isEmpty()) {
            return;
        }
        consumers.add(vanilla);
        cir.setReturnValue(
                CustomGlintVertexConsumerBridge.union(consumers.toArray(new class_4588[0])));
    }

    private static void customglint$pushMode(Object mode) {
        // Records the mode by name rather than as the object, so the comparisons below need no
        // reference to the mode's type.
        ITEM_CONTEXTS.get().push(customglint$enumName(mode));
    }

    private static void customglint$popMode() {
        Deque<String> contexts = ITEM_CONTEXTS.get();
        // The pop is guarded, so an unmatched RETURN hook on an empty stack does nothing.
        if (!contexts.isEmpty()) {
            contexts.pop();
        }
        // Once the outermost render has popped, the deque is dropped from the ThreadLocal; the
        // next get creates a fresh one through withInitial.
        if (contexts.isEmpty()) {
            ITEM_CONTEXTS.remove();
        }
    }

    private static boolean customglint$isGui() {
        // True only while the innermost tracked mode's name is GUI; outside any tracked render the
        // name is NONE, so this returns false.
        return "GUI".equals(customglint$currentMode());
    }

    private static boolean customglint$isDropped() {
        // GROUND marks a dropped item; this flag feeds the dropped variants in itemConsumers.
        return "GROUND".equals(customglint$currentMode());
    }

    private static String customglint$currentMode() {
        Deque<String> contexts = ITEM_CONTEXTS.get();
        // NONE stands for no tracked render, which neither GUI nor GROUND matches; peek reads the
        // most recent push.
        return contexts.isEmpty() ? "NONE" : contexts.peek();
    }

    private static String customglint$enumName(Object value) {
        // Enums use name(), which a toString override cannot change, so a GUI constant yields
        // "GUI". A null value becomes "NONE", and any other value falls back to toString.
        if (value instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        return value == null ? "NONE" : value.toString();
    }
}
