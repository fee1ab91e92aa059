/*
 * Tags blocks drawn by this mod with the shader pack material id that Iris maps to their block
 * state, reaching Iris only through reflection so the code also loads without it. The static
 * initializer resolves three independent groups of Iris members: world rendering settings, the
 * block-sensitive buffer builder and the captured rendering state. A group that fails to resolve
 * stays null, and the feature that needs it falls back to a no-op. beginTerrain and
 * beginBlockEntity look up the id and return an AutoCloseable scope for try-with-resources, whose
 * close() ends the block on the buffer or restores the earlier block entity id. Each failure path
 * returns a NONE scope whose close() does nothing.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.level.block.state.BlockState;

public final class ShaderPackMaterialCompat {
    private static final Object WORLD_SETTINGS;
    private static final Method GET_BLOCK_STATE_IDS;
    private static final Class<?> BLOCK_SENSITIVE_BUFFER_BUILDER;
    private static final Method BEGIN_BLOCK;
    private static final Method END_BLOCK;
    private static final Object CAPTURED_RENDERING_STATE;
    private static final Method GET_CURRENT_BLOCK_ENTITY;
    private static final Method SET_CURRENT_BLOCK_ENTITY;

    static {
        // Results collect in locals so each final field is assigned once after all tries. Each
        // group sits in its own try, so a missing class in one group leaves the other groups
        // intact.
        Object worldSettings = null;
        Method getBlockStateIds = null;
        Class<?> blockSensitiveBufferBuilder = null;
        Method beginBlock = null;
        Method endBlock = null;
        Object capturedRenderingState = null;
        Method getCurrentBlockEntity = null;
        Method setCurrentBlockEntity = null;
        try {
            Class<?> settingsClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            Field instance = settingsClass.getField("INSTANCE");
            worldSettings = instance.get(null);
            getBlockStateIds = settingsClass.getMethod("getBlockStateIds");
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            blockSensitiveBufferBuilder = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
            // getMethod needs the exact parameter list (int, byte, byte, int, int, int); any
            // mismatch throws, and the builder group stays incomplete.
            beginBlock = blockSensitiveBufferBuilder.getMethod("beginBlock", int.class, byte.class, byte.class, int.class, int.class, int.class);
            endBlock = blockSensitiveBufferBuilder.getMethod("endBlock");
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            Class<?> capturedClass = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
            capturedRenderingState = capturedClass.getField("INSTANCE").get(null);
            getCurrentBlockEntity = capturedClass.getMethod("getCurrentRenderedBlockEntity");
            setCurrentBlockEntity = capturedClass.getMethod("setCurrentBlockEntity", int.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        // A field left null here disables the matching feature for the rest of the run.
        WORLD_SETTINGS = worldSettings;
        GET_BLOCK_STATE_IDS = getBlockStateIds;
        BLOCK_SENSITIVE_BUFFER_BUILDER = blockSensitiveBufferBuilder;
        BEGIN_BLOCK = beginBlock;
        END_BLOCK = endBlock;
        CAPTURED_RENDERING_STATE = capturedRenderingState;
        GET_CURRENT_BLOCK_ENTITY = getCurrentBlockEntity;
        SET_CURRENT_BLOCK_ENTITY = setCurrentBlockEntity;
    }

    private ShaderPackMaterialCompat() {
    }

    public static TerrainMaterialScope beginTerrain(VertexConsumer consumer, BlockState state) {
        // Without a shader pack in use or the builder methods, there is no buffer to tag.
        if (!IrisPipelineCompat.isShaderPackInUse() || BLOCK_SENSITIVE_BUFFER_BUILDER == null || BEGIN_BLOCK == null || END_BLOCK == null) {
            return TerrainMaterialScope.NONE;
        }
        // Only buffers that are the Iris builder type accept beginBlock.
        if (!BLOCK_SENSITIVE_BUFFER_BUILDER.isInstance(consumer)) {
            return TerrainMaterialScope.NONE;
        }
        int materialId = materialId(state);
        // A negative id means no mapping, so no block is begun and close() will not call endBlock.
        if (materialId < 0) {
            return TerrainMaterialScope.NONE;
        }
        try {
            // The scope keeps the consumer so close() calls endBlock on the same buffer. If the
            // invoke throws, NONE is returned and no unmatched endBlock follows.
            BEGIN_BLOCK.invoke(consumer, materialId, (byte) 3, (byte) 15, 0, 0, 0);
            return new TerrainMaterialScope(consumer);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return TerrainMaterialScope.NONE;
        }
    }

    public static BlockEntityMaterialScope beginBlockEntity(BlockState state) {
        if (!IrisPipelineCompat.isShaderPackInUse() || CAPTURED_RENDERING_STATE == null || GET_CURRENT_BLOCK_ENTITY == null || SET_CURRENT_BLOCK_ENTITY == null) {
            return BlockEntityMaterialScope.NONE;
        }
        int materialId = materialId(state);
        if (materialId < 0) {
            return BlockEntityMaterialScope.NONE;
        }
        try {
            // The current id is read before it is overwritten so close() can put it back; the cast
            // unboxes the Integer that invoke returns.
            int previous = (int) GET_CURRENT_BLOCK_ENTITY.invoke(CAPTURED_RENDERING_STATE);
            SET_CURRENT_BLOCK_ENTITY.invoke(CAPTURED_RENDERING_STATE, materialId);
            return new BlockEntityMaterialScope(previous);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return BlockEntityMaterialScope.NONE;
        }
    }

    /**
     * Returns the Iris material id for the state, or -1 when any part is unavailable. The id map
     * is fetched on every call, and its getInt(Object) is resolved on the map's runtime class, so
     * a missing method, a null map or any thrown error all give -1.
     */
    private static int materialId(BlockState state) {
        if (WORLD_SETTINGS == null || GET_BLOCK_STATE_IDS == null) {
            return -1;
        }
        try {
            Object ids = GET_BLOCK_STATE_IDS.invoke(WORLD_SETTINGS);
            if (ids == null) {
                return -1;
            }
            Method getInt = ids.getClass().getMethod("getInt", Object.class);
            return (int) getInt.invoke(ids, state);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    public static final class TerrainMaterialScope implements AutoCloseable {
        /**
         * A null consumer makes close() return at once.
         */
        private static final TerrainMaterialScope NONE = new TerrainMaterialScope(null);
        private final Object consumer;

        private TerrainMaterialScope(Object consumer) {
            this.consumer = consumer;
        }

        @Override
        public void close() {
            // END_BLOCK is checked again here because close() runs on every scope, NONE included.
            if (consumer == null || END_BLOCK == null) {
                return;
            }
            try {
                END_BLOCK.invoke(consumer);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
    }

    public static final class BlockEntityMaterialScope implements AutoCloseable {
        // Integer.MIN_VALUE marks a scope that has nothing to restore
        private static final BlockEntityMaterialScope NONE = new BlockEntityMaterialScope(Integer.MIN_VALUE);
        /**
         * The block entity id that was current before beginBlockEntity replaced it.
         */
        private final int previous;

        private BlockEntityMaterialScope(int previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Errors while restoring are swallowed, so close() never throws out of a
            // try-with-resources block.
            if (previous == Integer.MIN_VALUE || CAPTURED_RENDERING_STATE == null || SET_CURRENT_BLOCK_ENTITY == null) {
                return;
            }
            try {
                SET_CURRENT_BLOCK_ENTITY.invoke(CAPTURED_RENDERING_STATE, previous);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
    }
}
