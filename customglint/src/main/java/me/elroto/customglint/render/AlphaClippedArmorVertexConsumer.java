/*
 * Collects vertices written through the builder calls and, once four are complete, clips that quad
 * against the mask alpha before passing it on. Each setter writes into the vertex opened by the
 * latest addVertex, and a vertex only counts as complete when the next addVertex or finish
 * arrives. The quad is split into a grid of cells, and each cell is tested by sampling the mask
 * pixels read once at construction at the cell's centre UV. Opaque cells are merged into
 * rectangles whose corners are interpolated from the four original vertices and forwarded to the
 * delegate. finish must follow the last vertex, or the final quad is never emitted.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-emits armor-enchant-glint quads as rectangles that only cover opaque texels of the armor mask.
 *
 * <p>Each incoming quad is collected, sampled against the mask's alpha channel and forwarded to the
 * delegate as a set of sub-quads, so the glint follows the armor alpha.</p>
 */
public final class AlphaClippedArmorVertexConsumer implements VertexConsumer {

    private final VertexConsumer delegate;
    private final int maskWidth;
    private final int maskHeight;
    /**
     * Mask pixels in row-major order, indexed y * maskWidth + x, with alpha in the top byte.
     */
    private final int[] maskPixels;
    /**
     * Completed vertices of the quad being assembled; never holds more than four, because it is
     * cleared when the fourth arrives.
     */
    private final List<Vertex> vertices = new ArrayList<>(4);

    /**
     * Vertex being filled by the setters; null before the first addVertex and after it is queued,
     * so a setter called then throws a NullPointerException.
     */
    private Vertex current;

    public AlphaClippedArmorVertexConsumer(VertexConsumer delegate, NativeImage mask) {
        this.delegate = delegate;
        this.maskWidth = mask.getWidth();
        this.maskHeight = mask.getHeight();
        this.maskPixels = mask.getPixelsABGR();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Starting a new vertex is what marks the previous one complete, so it is queued first.
        finishCurrent();
        current = new Vertex(x, y, z);
        return this;
    }

    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Packs the channels as ARGB; each channel is expected in 0..255, since larger values
        // would spill into the neighbouring byte.
        current.color = (alpha << 24) | (red << 16) | (green << 8) | blue;
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        current.color = color;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current.u = u;
        current.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current.u1 = u;
        current.v1 = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current.u2 = u;
        current.v2 = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current.nx = x;
        current.ny = y;
        current.nz = z;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        current.lineWidth = width;
        return this;
    }

    /**
     * Flushes the pending vertex and then drops any partial quad, so a vertex count not divisible
     * by four leaves nothing behind for the next use.
     */
    public void finish() {
        finishCurrent();
        this.vertices.clear();
    }

    private void finishCurrent() {
        if (this.current == null) {
            return;
        }
        this.vertices.add(this.current);
        this.current = null;
        // The four vertices are taken in arrival order as the corners (0,0), (1,0), (1,1), (0,1)
        // of the s,t grid.
        if (this.vertices.size() == 4) {
            emitClippedQuad(this.vertices.get(0), this.vertices.get(1), this.vertices.get(2), this.vertices.get(3));
            this.vertices.clear();
        }
    }

    private void emitClippedQuad(Vertex v00, Vertex v10, Vertex v11, Vertex v01) {
        // The UV length of each edge gives how many mask texels this quad spans; capped at 64 per axis.
        int stepsS = edgeTexelLength(v00, v10);
        int stepsT = edgeTexelLength(v00, v01);
        // A zero-length edge still gets one cell; for example, 16 texels give 16 cells and 200
        // texels give 64.
        stepsS = Math.max(1, Math.min(64, stepsS));
        stepsT = Math.max(1, Math.min(64, stepsT));
        // opaque marks cells whose centre hits a visible texel; used marks cells already covered
        // by an emitted rectangle.
        boolean[][] opaque = new boolean[stepsT][stepsS];
        boolean[][] used = new boolean[stepsT][stepsS];
        for (int ty = 0; ty < stepsT; ty++) {
            for (int sx = 0; sx < stepsS; sx++) {
                // Samples at cell centres; with stepsS = 4, the columns use s = 0.125, 0.375,
                // 0.625 and 0.875.
                Vertex center = interpolate(v00, v10, v11, v01, (sx + 0.5D) / stepsS, (ty + 0.5D) / stepsT);
                opaque[ty][sx] = opaque(center.u, center.v);
            }
        }

        for (int ty = 0; ty < stepsT; ty++) {
            for (int sx = 0; sx < stepsS; sx++) {
                if (!opaque[ty][sx] || used[ty][sx]) {
                    continue;
                }

                // Greedy rectangle meshing keeps far fewer quads than emitting one quad per
                // texel while still preserving the mask's silhouette.
                int width = 1;
                // Extends right along the row while the cells stay opaque and unused.
                while (sx + width < stepsS && opaque[ty][sx + width] && !used[ty][sx + width]) {
                    width++;
                }
                int height = 1;
                // Grows downward only while the whole span of the next row is free, so a run of
                // width 3 above a run of width 2 stops at height 1.
                while (ty + height < stepsT && rowAvailable(opaque, used, ty + height, sx, width)) {
                    height++;
                }

                // Claims the cells so that later scans skip them, which puts each opaque cell in
                // exactly one rectangle.
                for (int y = ty; y < ty + height; y++) {
                    for (int x = sx; x < sx + width; x++) {
                        used[y][x] = true;
                    }
                }

                // Maps cell edges back to quad parameters; sx = 2 and width = 3 with stepsS = 8
                // give s from 0.25 to 0.625.
                double s0 = (double) sx / stepsS;
                double s1 = (double) (sx + width) / stepsS;
                double t0 = (double) ty / stepsT;
                double t1 = (double) (ty + height) / stepsT;
                // Corners go out in the same order as the input quad's vertices.
                emit(interpolate(v00, v10, v11, v01, s0, t0));
                emit(interpolate(v00, v10, v11, v01, s1, t0));
                emit(interpolate(v00, v10, v11, v01, s1, t1));
                emit(interpolate(v00, v10, v11, v01, s0, t1));
            }
        }
    }

    /**
     * True only if all width cells of row y from startX are opaque and not yet used.
     */
    private static boolean rowAvailable(boolean[][] opaque, boolean[][] used, int y, int startX, int width) {
        for (int x = startX; x < startX + width; x++) {
            if (!opaque[y][x] || used[y][x]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Edge length is the larger of its U and V spans in mask pixels; a U span from 0.25 to 0.5 on
     * a 64-wide mask gives 16.
     */
    private int edgeTexelLength(Vertex a, Vertex b) {
        double du = Math.abs(b.u - a.u) * this.maskWidth;
        double dv = Math.abs(b.v - a.v) * this.maskHeight;
        return (int) Math.round(Math.max(du, dv));
    }

    /**
     * Floors and clamps the UV into the mask, so UVs outside 0..1 sample the border texel; an
     * alpha of 8 or more counts as opaque.
     */
    private boolean opaque(float u, float v) {
        int x = Math.min(this.maskWidth - 1, Math.max(0, (int) Math.floor(u * this.maskWidth)));
        int y = Math.min(this.maskHeight - 1, Math.max(0, (int) Math.floor(v * this.maskHeight)));
        return ((this.maskPixels[y * this.maskWidth + x] >>> 24) & 0xFF) >= 8;
    }

    private void emit(Vertex vertex) {
        this.delegate.addVertex(vertex.x, vertex.y, vertex.z)
                .setColor(vertex.color)
                .setUv(vertex.u, vertex.v)
                .setUv1(vertex.u1, vertex.v1)
                .setUv2(vertex.u2, vertex.v2)
                .setNormal(vertex.nx, vertex.ny, vertex.nz)
                .setLineWidth(vertex.lineWidth);
    }

    private static Vertex interpolate(Vertex v00, Vertex v10, Vertex v11, Vertex v01, double s, double t) {
        // Bilinear interpolation over the original quad for position, UV and normal; colour,
        // overlay, light and line width are taken from the first vertex.
        double a = (1.0D - s) * (1.0D - t);
        double b = s * (1.0D - t);
        double c = s * t;
        double d = (1.0D - s) * t;
        // The weights a, b, c and d sum to 1, so s = t = 0 reproduces v00 and s = t = 0.5 averages
        // all four corners.
        Vertex out = new Vertex(
                weighted(v00.x, v10.x, v11.x, v01.x, a, b, c, d),
                weighted(v00.y, v10.y, v11.y, v01.y, a, b, c, d),
                weighted(v00.z, v10.z, v11.z, v01.z, a, b, c, d));
        out.u = weighted(v00.u, v10.u, v11.u, v01.u, a, b, c, d);
        out.v = weighted(v00.v, v10.v, v11.v, v01.v, a, b, c, d);
        out.color = v00.color;
        out.u1 = v00.u1;
        out.v1 = v00.v1;
        out.u2 = v00.u2;
        out.v2 = v00.v2;
        out.nx = weighted(v00.nx, v10.nx, v11.nx, v01.nx, a, b, c, d);
        out.ny = weighted(v00.ny, v10.ny, v11.ny, v01.ny, a, b, c, d);
        out.nz = weighted(v00.nz, v10.nz, v11.nz, v01.nz, a, b, c, d);
        out.lineWidth = v00.lineWidth;
        return out;
    }

    /**
     * Blends in double precision and then narrows the result to float.
     */
    private static float weighted(float p00, float p10, float p11, float p01,
                                  double a, double b, double c, double d) {
        return (float) (p00 * a + p10 * b + p11 * c + p01 * d);
    }

    /**
     * Per-vertex record whose position is fixed at creation; attributes the caller never sets keep
     * their defaults: colour -1 (all bits set), normal (0, 0, 1) and line width 1.
     */
    private static final class Vertex {
        private final float x;
        private final float y;
        private final float z;
        private int color = -1;
        private float u;
        private float v;
        private int u1;
        private int v1;
        private int u2;
        private int v2;
        private float nx;
        private float ny;
        private float nz = 1.0F;
        private float lineWidth = 1.0F;

        private Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
