/*
 * Patches the main pass of an optional Vulkan renderer, which is named only by class string, for
 * the case where its render target has a color attachment but no depth attachment. In that case
 * the pass gets a single color texture, a single view and no depth texture. All access to the
 * target goes through reflection. Fields are found by walking the superclass chain, and the
 * image-to-texture conversion is found by name on the device that RenderSystem returns. Any
 * failure is swallowed, and the original method then runs.
 */
package me.elroto.customglint.mixin;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.IntSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.vulkanmod.vulkan.pass.DefaultMainPass", remap = false)
public abstract class VulkanDefaultMainPassMixin {
    // When the main render target has a color attachment but no depth attachment,
    // set up color-only attachment textures instead of letting the original method run.
    @Inject(
            method = "createAttachmentTextures",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void customglint$handleMissingFallbackDepthAttachment(CallbackInfo ci) {
        // Any exception, such as a missing field or method, lands in the empty catch before
        // ci.cancel, so the original method still runs.
        try {
            Object mainRenderTarget = this.getField("mainRenderTarget").get(this);
            if (mainRenderTarget == null) {
                return;
            }

            Object colorAttachment = mainRenderTarget.getClass().getMethod("getColorAttachment").invoke(mainRenderTarget);
            Object depthAttachment = mainRenderTarget.getClass().getMethod("getDepthAttachment").invoke(mainRenderTarget);
            // With both attachments present, the normal path applies.
            if (colorAttachment != null && depthAttachment != null) {
                return;
            }
            // With no color attachment there is nothing to wrap, so the original method runs.
            if (colorAttachment == null) {
                return;
            }

            GpuDevice device = RenderSystem.getDevice();
            GpuTexture colorTexture = gpuTextureFromVulkanImage(device, colorAttachment);
            if (colorTexture == null) {
                return;
            }

            // The supplier always returns 0, which matches the one-element arrays set next.
            this.getField("imageIdxSupplier").set(this, (IntSupplier) () -> 0);
            this.getField("colorAttachmentTextures").set(this, new GpuTexture[]{colorTexture});
            this.getField("colorAttachmentTextureViews").set(this, new GpuTextureView[]{device.createTextureView(colorTexture)});
            this.getField("depthAttachmentTexture").set(this, null);
            // Cancelling only after every field is written keeps the original method from
            // replacing them.
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }

    private static GpuTexture gpuTextureFromVulkanImage(GpuDevice device, Object vulkanImage) {
        // Because getMethods lists only public methods, the first one-argument overload that
        // returns a GpuTexture wins, and overloads that throw or return anything else are skipped.
        for (Method method : device.getClass().getMethods()) {
            if (!method.getName().equals("gpuTextureFromVulkanImage") || method.getParameterCount() != 1) {
                continue;
            }

            try {
                Object texture = method.invoke(device, vulkanImage);
                if (texture instanceof GpuTexture gpuTexture) {
                    return gpuTexture;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Checks the runtime class first, then each superclass, and makes the first match accessible.
     */
    private Field getField(String name) throws NoSuchFieldException {
        Class<?> type = this.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        // Reached only after Object's superclass, null, ends the walk without a match.
        throw new NoSuchFieldException(name);
    }
}
