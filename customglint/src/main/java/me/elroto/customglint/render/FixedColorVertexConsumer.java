/*
 * Wraps a vertex consumer so that all geometry written through it carries one fixed colour,
 * whatever colour the caller asks for.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Hands every call on to the delegate but forces each vertex's colour to the given ARGB.
 */
public final class FixedColorVertexConsumer implements VertexConsumer {

    private final VertexConsumer delegate;
    /**
     * Packed ARGB handed to the delegate's setColor for every vertex.
     */
    private final int color;

    public FixedColorVertexConsumer(VertexConsumer delegate, int color) {
        this.delegate = delegate;
        this.color = color;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // The colour is set on the delegate as soon as the vertex starts. Returning this keeps the
        // caller's chained calls on the wrapper and not on the delegate.
        this.delegate.addVertex(x, y, z).setColor(this.color);
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        // The caller's colour is dropped so it cannot replace the fixed one set in addVertex.
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        this.delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        this.delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        this.delegate.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        this.delegate.setLineWidth(width);
        return this;
    }
}
