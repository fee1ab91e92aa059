/*
 * Draws animated End gateway and Nether portal effects on the CPU and uploads them as dynamic
 * textures, both as four shared 128x128 textures and as per-armor overlays masked by an armor
 * image's alpha. update() and armorEffect() both call ensureRegistered first; it creates and
 * registers the textures for the current TextureManager and drops every armor cache when that
 * manager changes. Time advances in 50 ms frames taken from System.nanoTime, and each texture is
 * redrawn and uploaded at most once per frame. Armor overlays are built lazily per (armor texture,
 * gateway, emissive) key and sample either the default-namespace nether portal sprite sheet or the
 * end portal texture, each read once and cached.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class ShaderCompatibleEffectTextures {
    /**
     * Ids under which ensureRegistered registers the four shared textures; the two base ids are
     * also what armorEffect returns when no overlay can be built.
     */
    public static final Identifier END_GATEWAY_BASE = Identifier.fromNamespaceAndPath("customglint", "dynamic/end_gateway_base");
    public static final Identifier END_GATEWAY_EMISSIVE = Identifier.fromNamespaceAndPath("customglint", "dynamic/end_gateway_emissive");
    public static final Identifier NETHER_PORTAL_BASE = Identifier.fromNamespaceAndPath("customglint", "dynamic/nether_portal_base");
    public static final Identifier NETHER_PORTAL_EMISSIVE = Identifier.fromNamespaceAndPath("customglint", "dynamic/nether_portal_emissive");

    private static final int WIDTH = 128;
    private static final int HEIGHT = 128;
    /**
     * Dividing System.nanoTime by this gives a frame counter, and time = frame * 0.05 then grows
     * by 1.0 per second, e.g. 1_000_000_000 ns gives frame 20 and time 1.0.
     */
    private static final long FRAME_NANOS = 50_000_000L; // 20 FPS animation cadence.

    private static DynamicTexture gatewayBaseTexture;
    private static DynamicTexture gatewayEmissiveTexture;
    private static DynamicTexture portalBaseTexture;
    private static DynamicTexture portalEmissiveTexture;
    /**
     * Manager the shared textures were last registered with; a different manager makes
     * ensureRegistered rebuild everything.
     */
    private static TextureManager registeredManager;
    /**
     * Long.MIN_VALUE never equals a real frame number, so the first update after registration
     * always redraws.
     */
    private static long lastFrame = Long.MIN_VALUE;

    /**
     * Overlay cache keyed by armor texture and both flags; cleared together with the two source
     * images in ensureRegistered.
     */
    private static final Map<ArmorEffectKey, ArmorEffectTexture> ARMOR_EFFECTS = new HashMap<>();
    /**
     * Decoded source images, loaded on first use and shared by every overlay of the same kind.
     */
    private static NativeImage cachedPortalSource;
    private static NativeImage cachedGatewaySource;

    /**
     * Sixteen RGB weight rows, one per layer in composeGatewayPixel; each row scales that layer's
     * sampled red, green and blue before the layers are summed, so the row count sets the layer
     * count.
     */
    private static final double[][] GATEWAY_COLORS = {
            {0.022087, 0.098399, 0.110818}, {0.011892, 0.095924, 0.089485},
            {0.027636, 0.101689, 0.100326}, {0.046564, 0.109883, 0.114838},
            {0.064901, 0.117696, 0.097189}, {0.063761, 0.086895, 0.123646},
            {0.084817, 0.111994, 0.166380}, {0.097489, 0.154120, 0.091064},
            {0.106152, 0.131144, 0.195191}, {0.097721, 0.110188, 0.187229},
            {0.133516, 0.138278, 0.148582}, {0.070006, 0.243332, 0.235792},
            {0.196766, 0.142899, 0.214696}, {0.047281, 0.315338, 0.321970},
            {0.204675, 0.390010, 0.302066}, {0.080955, 0.314821, 0.661491}
    };

    private ShaderCompatibleEffectTextures() {}

    /**
     * Redraws the four shared textures only when the frame counter has moved; calls within the
     * same 50 ms window return right after the registration check.
     */
    public static void update() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        TextureManager textureManager = client.getTextureManager();
        if (textureManager == null) return;
        ensureRegistered(textureManager);

        // Shared with armorEffect's per-overlay check, so every texture uses the same frame and
        // time value.
        long frame = System.nanoTime() / FRAME_NANOS;
        if (frame == lastFrame) return;
        lastFrame = frame;
        double time = frame * 0.05;

        // Both images are fully written before any upload, so each texture is sent to the GPU with
        // finished pixels.
        renderGateway(gatewayBaseTexture.getPixels(), gatewayEmissiveTexture.getPixels(), time);
        renderPortal(portalBaseTexture.getPixels(), portalEmissiveTexture.getPixels(), time);

        gatewayBaseTexture.upload();
        gatewayEmissiveTexture.upload();
        portalBaseTexture.upload();
        portalEmissiveTexture.upload();
    }

    /**
     * Gateway-source variant of armorEffect; falls back to END_GATEWAY_BASE.
     */
    public static Identifier armorEndGateway(Identifier armorTexture, boolean emissive) {
        return armorEffect(armorTexture, true, emissive);
    }

    /**
     * Portal-source variant of armorEffect; falls back to NETHER_PORTAL_BASE.
     */
    public static Identifier armorNetherPortal(Identifier armorTexture, boolean emissive) {
        return armorEffect(armorTexture, false, emissive);
    }

    /**
     * Goes through the gateway base key so the overlay and its decoded armor image exist, then
     * hands back that same held image; null when creation failed or the client, manager or id was
     * missing.
     */
    public static NativeImage armorMask(Identifier armorTexture) {
        armorEffect(armorTexture, true, false);
        ArmorEffectTexture effect = ARMOR_EFFECTS.get(new ArmorEffectKey(armorTexture, true, false));
        return effect == null ? null : effect.armor;
    }

    /**
     * Returns the id of the overlay for this key, creating it on first use and redrawing and
     * uploading it once per frame.
     */
    private static Identifier armorEffect(Identifier armorTexture, boolean gateway, boolean emissive) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getTextureManager() == null || armorTexture == null) {
            return gateway ? END_GATEWAY_BASE : NETHER_PORTAL_BASE;
        }
        // Must run before the map lookup, because a manager change clears ARMOR_EFFECTS and the
        // lookup would otherwise find overlays registered elsewhere.
        ensureRegistered(client.getTextureManager());
        ArmorEffectKey key = new ArmorEffectKey(armorTexture, gateway, emissive);
        // When createArmorEffect returns null, HashMap.computeIfAbsent stores no entry, so a
        // failed creation is tried again on the next call.
        ArmorEffectTexture effect = ARMOR_EFFECTS.computeIfAbsent(key, ignored -> createArmorEffect(client, key));
        if (effect == null) return gateway ? END_GATEWAY_BASE : NETHER_PORTAL_BASE;

        // Each overlay keeps its own last frame, independent of update(), so it redraws even if
        // update() is not being called.
        long frame = System.nanoTime() / FRAME_NANOS;
        if (effect.lastFrame != frame) {
            effect.lastFrame = frame;
            renderArmorEffect(effect, frame * 0.05);
            effect.texture.upload();
        }
        return effect.id;
    }

    /**
     * Decodes the armor image and the source, registers a new dynamic texture four times the
     * armor's size and bundles them; any read or runtime failure yields null.
     */
    private static ArmorEffectTexture createArmorEffect(Minecraft client, ArmorEffectKey key) {
        try {
            NativeImage armor = readImage(client, key.armorTexture);
            NativeImage source = key.gateway ? gatewaySource(client) : portalSource(client);
            if (armor == null || source == null) return null;
            // Produces paths such as dynamic/armor_portal_base_ followed by the hex of the armor
            // identifier's hashCode.
            String path = "dynamic/armor_" + (key.gateway ? "gateway_" : "portal_") + (key.emissive ? "emissive_" : "base_")
                    + Integer.toHexString(key.armorTexture.hashCode());
            Identifier id = Identifier.fromNamespaceAndPath("customglint", path);
            // A 64x32 armor texture gives a 256x128 overlay, so each armor texel covers a 4x4
            // block of overlay pixels.
            DynamicTexture texture = new DynamicTexture("CustomGlint shader armor effect", armor.getWidth() * 4, armor.getHeight() * 4, true);
            client.getTextureManager().register(id, texture);
            return new ArmorEffectTexture(key, id, texture, armor, source);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Opens the resource, decodes it as a NativeImage and closes the stream through
     * try-with-resources, even when decoding throws.
     */
    private static NativeImage readImage(Minecraft client, Identifier id) throws IOException {
        try (InputStream input = client.getResourceManager().open(id)) {
            return NativeImage.read(input);
        }
    }

    /**
     * Cached after the first successful read; a failed read leaves the cache null so the next
     * overlay tries again.
     */
    private static NativeImage portalSource(Minecraft client) throws IOException {
        if (cachedPortalSource == null) {
            cachedPortalSource = readImage(client, Identifier.withDefaultNamespace("textures/block/nether_portal.png"));
        }
        return cachedPortalSource;
    }

    private static NativeImage gatewaySource(Minecraft client) throws IOException {
        if (cachedGatewaySource == null) {
            cachedGatewaySource = readImage(client, AbstractEndPortalRenderer.END_PORTAL_LOCATION);
        }
        return cachedGatewaySource;
    }

    /**
     * Fills the overlay: the armor image supplies the mask, the source supplies colour, and the
     * key chooses the gateway or portal formula and the base or emissive layer.
     */
    private static void renderArmorEffect(ArmorEffectTexture effect, double time) {
        NativeImage output = effect.texture.getPixels();
        if (output == null) return;
        int width = output.getWidth();
        int height = output.getHeight();
        int armorWidth = effect.armor.getWidth();
        int armorHeight = effect.armor.getHeight();
        int[] armorPixels = effect.armor.getPixelsABGR();
        int[] sourcePixels = effect.source.getPixelsABGR();
        int sourceWidth = effect.source.getWidth();
        int sourceHeight = effect.source.getHeight();

        // Config is read on every redraw, so visibility changes show up on the next frame.
        CustomGlintConfig config = CustomGlintConfigManager.get();
        int visibilityPercent = effect.key.gateway ? config.endGatewayVisibility : config.netherPortalVisibility;
        // Percent to 0..1 with clamping, e.g. 150 gives 1.0 and -20 gives 0.0.
        double visibility = clamp01(visibilityPercent / 100.0);
        double gatewayBackground = clamp01(config.endGatewayBackgroundVisibility / 100.0);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour lookup into the armor image; with width 256 and armorWidth 64,
                // x = 130 maps to 130 * 64 / 256 = 32.
                int armorX = Math.min(armorWidth - 1, x * armorWidth / width);
                int armorY = Math.min(armorHeight - 1, y * armorHeight / height);
                int armorPixel = armorPixels[armorY * armorWidth + armorX];
                double armorAlpha = ((armorPixel >>> 24) & 255) / 255.0;
                // Armor texels that are effectively transparent clear the output pixel, so the
                // effect appears only where the armor has coverage.
                if (armorAlpha <= 0.001) {
                    output.setPixelABGR(x, y, 0);
                    continue;
                }

                int sourcePixel;
                if (effect.key.gateway) {
                    // Gateway samples use pixel-centre coordinates in 0..1 across the whole
                    // overlay.
                    sourcePixel = composeGatewayPixel(sourcePixels, sourceWidth, sourceHeight, (x + 0.5) / width, (y + 0.5) / height, time, visibility);
                } else {
                    // The portal sheet is treated as square frames stacked vertically, so a 16x512
                    // image gives 32 frames; time * 20 equals the frame counter, so the sheet
                    // steps one frame every 50 ms.
                    int frameSize = sourceWidth;
                    int frameCount = Math.max(1, sourceHeight / Math.max(1, frameSize));
                    int frame = floorMod((int) Math.floor(time * 20.0), frameCount);
                    double u = x / (double) Math.max(1, width);
                    double v = y / (double) Math.max(1, height);
                    // u * 4 and v * 4 tile the frame four times across the overlay, while time
                    // drifts the tiles sideways and upward; floorMod keeps both offsets inside one
                    // frame.
                    int sx = floorMod((int) Math.floor((u * 4.0 + time * 0.035) * frameSize), frameSize);
                    int sy = frame * frameSize + floorMod((int) Math.floor((v * 4.0 - time * 0.11) * frameSize), frameSize);
                    sourcePixel = sourcePixels[Math.min(sourceHeight - 1, sy) * sourceWidth + sx];
                }

                // Pixels are packed ABGR, so red is the low byte and alpha the high byte.
                int red = sourcePixel & 255;
                int green = (sourcePixel >>> 8) & 255;
                int blue = (sourcePixel >>> 16) & 255;
                double brightness = Math.max(red, Math.max(green, blue)) / 255.0;
                double sourceAlpha = ((sourcePixel >>> 24) & 255) / 255.0;
                double alphaFactor;
                if (effect.key.gateway) {
                    // Brightness of the composed gateway colour drives alpha: emissive keeps only
                    // bright star points, base adds the configured background share.
                    double stars = smoothstep(0.08, 0.72, brightness);
                    alphaFactor = effect.key.emissive ? stars * stars * 0.12 : gatewayBackground * 0.76 + stars * 0.30;
                    if (!effect.key.emissive) {
                        // Base gateway colour keeps a small floor of 3, 6 and 15 so dark areas
                        // stay faintly blue instead of black.
                        double starMix = smoothstep(0.04, 0.68, brightness);
                        red = clampInt((int) Math.round(3.0 + red * starMix), 0, 255);
                        green = clampInt((int) Math.round(6.0 + green * starMix), 0, 255);
                        blue = clampInt((int) Math.round(15.0 + blue * starMix), 0, 255);
                    }
                } else {
                    // Portal emissive alpha rises only above brightness 0.42, while base alpha
                    // follows brightness scaled by the sprite's own alpha.
                    double hot = smoothstep(0.42, 0.95, brightness);
                    alphaFactor = effect.key.emissive ? hot * 0.34 : (0.14 + brightness * 0.24) * sourceAlpha;
                }
                // For example armorAlpha 1.0, visibility 0.5 and alphaFactor 0.4 give round(51.0)
                // = 51.
                int alpha = clampInt((int) Math.round(255.0 * armorAlpha * visibility * alphaFactor), 0, 255);
                if (effect.key.emissive) {
                    // Portal emissive colours are brightened by 1.45 and clamped at 255; gateway
                    // emissive colours are left as they are.
                    double emissiveBoost = effect.key.gateway ? 1.0 : 1.45;
                    red = clampInt((int) Math.round(red * emissiveBoost), 0, 255);
                    green = clampInt((int) Math.round(green * emissiveBoost), 0, 255);
                    blue = clampInt((int) Math.round(blue * emissiveBoost), 0, 255);
                }
                output.setPixelABGR(x, y, abgr(alpha, red, green, blue));
            }
        }
    }

    /**
     * Overlays sixteen rotated, scaled and scrolled bilinear samples of the end texture, each
     * tinted by its GATEWAY_COLORS row, and returns an opaque ABGR colour scaled by visibility.
     */
    private static int composeGatewayPixel(int[] source, int width, int height, double u, double v, double time, double visibility) {
        double red = 0.0;
        double green = 0.0;
        double blue = 0.0;
        // Centres the coordinate on 0 and halves it so each layer's rotation pivots around the
        // middle of the overlay.
        double centeredU = (u - 0.5) * 0.5;
        double centeredV = (v - 0.5) * 0.5;
        for (int i = 0; i < GATEWAY_COLORS.length; i++) {
            double layer = i + 1.0;
            // The angle depends only on the layer number, so each layer keeps a fixed rotation
            // across frames.
            double angle = Math.toRadians((layer * layer * 4321.0 + layer * 9.0) * 2.0);
            // Scale falls from 8.5 for layer 1 to 1.0 for layer 16, so earlier layers tile the
            // texture more densely.
            double scale = (4.5 - layer / 4.0) * 2.0;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double sampleU = (centeredU * cos - centeredV * sin) * scale + 17.0 / layer;
            // Higher layers scroll faster along v; the offset in u depends only on the layer.
            double sampleV = (centeredU * sin + centeredV * cos) * scale + (2.0 + layer / 1.5) * time * 0.00125;
            double[] sample = sampleBilinear(source, width, height, sampleU, sampleV);
            red += sample[0] * GATEWAY_COLORS[i][0];
            green += sample[1] * GATEWAY_COLORS[i][1];
            blue += sample[2] * GATEWAY_COLORS[i][2];
        }
        // Visibility 1.0 gives 18 * 0.3^1.2, about 4.24, and visibility 0 gives 0, which makes the
        // pixel opaque black.
        double intensity = 18.0 * Math.pow(visibility * 0.30, 1.20);
        int r = clampInt((int) Math.round(red * intensity * 255.0), 0, 255);
        int g = clampInt((int) Math.round(green * intensity * 255.0), 0, 255);
        int b = clampInt((int) Math.round(blue * intensity * 255.0), 0, 255);
        return abgr(255, r, g, b);
    }

    /**
     * Bilinear sample with wrap-around, so coordinates outside 0..1 tile the texture; returns red,
     * green and blue in 0..1.
     */
    private static double[] sampleBilinear(int[] source, int width, int height, double u, double v) {
        // The 0.5 shift aligns texel centres, so u = 0.5 / width lands exactly on the first texel
        // with no blending.
        double px = u * width - 0.5;
        double py = v * height - 0.5;
        int x0 = (int) Math.floor(px);
        int y0 = (int) Math.floor(py);
        double tx = px - Math.floor(px);
        double ty = py - Math.floor(py);
        int p00 = source[floorMod(y0, height) * width + floorMod(x0, width)];
        int p10 = source[floorMod(y0, height) * width + floorMod(x0 + 1, width)];
        int p01 = source[floorMod(y0 + 1, height) * width + floorMod(x0, width)];
        int p11 = source[floorMod(y0 + 1, height) * width + floorMod(x0 + 1, width)];
        return new double[] {
                bilerp(p00 & 255, p10 & 255, p01 & 255, p11 & 255, tx, ty) / 255.0,
                bilerp((p00 >>> 8) & 255, (p10 >>> 8) & 255, (p01 >>> 8) & 255, (p11 >>> 8) & 255, tx, ty) / 255.0,
                bilerp((p00 >>> 16) & 255, (p10 >>> 16) & 255, (p01 >>> 16) & 255, (p11 >>> 16) & 255, tx, ty) / 255.0
        };
    }

    private static double bilerp(double p00, double p10, double p01, double p11, double tx, double ty) {
        double top = p00 + (p10 - p00) * tx;
        double bottom = p01 + (p11 - p01) * tx;
        return top + (bottom - top) * ty;
    }

    /**
     * Remainder that stays non-negative for a positive divisor, e.g. -1 with divisor 16 gives 15.
     */
    private static int floorMod(int value, int divisor) {
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    /**
     * Skips work only when the same manager is already used and all four shared textures exist;
     * otherwise rebuilds and registers them.
     */
    private static void ensureRegistered(TextureManager manager) {
        if (registeredManager == manager && gatewayBaseTexture != null && gatewayEmissiveTexture != null && portalBaseTexture != null && portalEmissiveTexture != null) {
            return;
        }
        // Cached overlays and sources belong to the previous manager, so they are dropped and
        // rebuilt on demand.
        ARMOR_EFFECTS.clear();
        cachedPortalSource = null;
        cachedGatewaySource = null;
        gatewayBaseTexture = new DynamicTexture("CustomGlint End Gateway Base", WIDTH, HEIGHT, true);
        gatewayEmissiveTexture = new DynamicTexture("CustomGlint End Gateway Emissive", WIDTH, HEIGHT, true);
        portalBaseTexture = new DynamicTexture("CustomGlint Nether Portal Base", WIDTH, HEIGHT, true);
        portalEmissiveTexture = new DynamicTexture("CustomGlint Nether Portal Emissive", WIDTH, HEIGHT, true);
        manager.register(END_GATEWAY_BASE, gatewayBaseTexture);
        manager.register(END_GATEWAY_EMISSIVE, gatewayEmissiveTexture);
        manager.register(NETHER_PORTAL_BASE, portalBaseTexture);
        manager.register(NETHER_PORTAL_EMISSIVE, portalEmissiveTexture);
        registeredManager = manager;
        // Resets the frame gate so the new textures are drawn on the next update instead of
        // waiting for the next frame change.
        lastFrame = Long.MIN_VALUE;
    }

    /**
     * Writes the shared gateway pair: a blue nebula with moving stars in the base and a cyan glow
     * on the brightest stars in the emissive.
     */
    private static void renderGateway(NativeImage base, NativeImage emissive, double time) {
        if (base == null || emissive == null) return;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double u = (x + 0.5) / WIDTH;
                double v = (y + 0.5) / HEIGHT;

                // Both factors lie in 0..1, so nebula stays in 0..1 and moves with time.
                double nebula = 0.5 + 0.5 * Math.sin(u * 14.0 + Math.sin(v * 9.0 - time * 0.42) * 1.8 + time * 0.18);
                nebula *= 0.55 + 0.45 * Math.sin(v * 12.0 - time * 0.27) * Math.sin(v * 12.0 - time * 0.27);
                double stars = 0.0;
                stars += gatewayStar(x, y, time, 11, 0.42, 0.20, 1.00);
                stars += gatewayStar(x, y, time, 17, -0.24, 0.13, 0.78);
                stars += gatewayStar(x, y, time, 29, 0.12, -0.09, 0.62);
                stars = clamp01(stars);
                // Raising to 1.55 keeps faint star edges dim while peaks stay near 1.
                double sparkle = Math.pow(stars, 1.55);

                // Base alpha is capped at 112 so the base layer never becomes more than partly
                // opaque.
                int baseAlpha = clampInt((int) Math.round(18.0 + nebula * 20.0 + sparkle * 58.0), 0, 112);
                int baseR = clampInt((int) Math.round(5.0 + nebula * 12.0 + sparkle * 58.0), 0, 255);
                int baseG = clampInt((int) Math.round(15.0 + nebula * 30.0 + sparkle * 178.0), 0, 255);
                int baseB = clampInt((int) Math.round(29.0 + nebula * 52.0 + sparkle * 220.0), 0, 255);

                // Glow starts only once sparkle passes 0.28 and its alpha is capped at 236.
                double hot = smoothstep(0.28, 0.96, sparkle);
                int glowAlpha = clampInt((int) Math.round(hot * 236.0), 0, 236);
                int glowR = clampInt((int) Math.round(hot * 126.0), 0, 255);
                int glowG = clampInt((int) Math.round(hot * 255.0), 0, 255);
                int glowB = clampInt((int) Math.round(hot * 255.0), 0, 255);

                base.setPixelABGR(x, y, abgr(baseAlpha, baseR, baseG, baseB));
                emissive.setPixelABGR(x, y, abgr(glowAlpha, glowR, glowG, glowB));
            }
        }
    }

    /**
     * Cellular star field: each grid cell holds one star placed and sized by hash01, and the 3x3
     * neighbouring cells are checked so stars near cell edges are not cut off; the strongest
     * contribution wins.
     */
    private static double gatewayStar(int x, int y, double time, int cellSize, double speedX, double speedY, double weight) {
        // The field scrolls by speed * cellSize pixels per unit of time, so larger cells move
        // faster in pixels.
        double px = x + time * speedX * cellSize;
        double py = y + time * speedY * cellSize;
        int cellX = fastFloor(px / cellSize);
        int cellY = fastFloor(py / cellSize);
        double result = 0.0;
        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                int sx = cellX + ox;
                int sy = cellY + oy;
                double randomX = hash01(sx, sy, cellSize * 31 + 7);
                double randomY = hash01(sx, sy, cellSize * 47 + 13);
                // Keeps each star between 12% and 88% of its cell so it stays clear of the cell
                // border.
                double starX = (sx + 0.12 + randomX * 0.76) * cellSize;
                double starY = (sy + 0.12 + randomY * 0.76) * cellSize;
                double dx = px - starX;
                double dy = py - starY;
                double distance = Math.sqrt(dx * dx + dy * dy);
                // Radius ranges from 0.42 to 1.57 pixels; the point is full inside 35% of it and
                // fades out to the edge.
                double radius = 0.42 + hash01(sx, sy, cellSize * 59 + 19) * 1.15;
                double point = 1.0 - smoothstep(radius * 0.35, radius, distance);
                // Twinkle swings between 0.08 and 1.0 at a per-star rate and phase.
                double twinkle = 0.54 + 0.46 * Math.sin(time * (1.1 + randomX * 1.9) + randomY * 18.0);
                result = Math.max(result, point * twinkle * weight);
            }
        }
        return result;
    }

    /**
     * Writes the shared portal pair from three sine waves plus stepped noise: a purple flow in the
     * base and a magenta glow on its ridges in the emissive.
     */
    private static void renderPortal(NativeImage base, NativeImage emissive, double time) {
        if (base == null || emissive == null) return;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double u = (x + 0.5) / WIDTH;
                double v = (y + 0.5) / HEIGHT;
                double bend = Math.sin(v * 11.0 - time * 0.82) * 0.055 + Math.sin(v * 25.0 + time * 0.43) * 0.018;
                double waveA = 0.5 + 0.5 * Math.sin((u + bend) * 36.0 + time * 0.78);
                double waveB = 0.5 + 0.5 * Math.sin(u * 15.0 - v * 18.0 - time * 0.54);
                double waveC = 0.5 + 0.5 * Math.sin(u * 9.0 + v * 31.0 + time * 0.36);
                // Noise coordinates shift in whole-pixel steps, so the grain jumps rather than
                // slides.
                double noise = hash01(x + fastFloor(time * 3.0), y - fastFloor(time * 2.0), 911);
                double flow = clamp01(waveA * 0.52 + waveB * 0.28 + waveC * 0.14 + noise * 0.16 - 0.10);
                double ridge = Math.pow(smoothstep(0.48, 0.94, flow), 1.18);

                // Base alpha is capped at 68, lower than the gateway base cap of 112.
                int baseAlpha = clampInt((int) Math.round(10.0 + flow * 38.0 + ridge * 12.0), 0, 68);
                int baseR = clampInt((int) Math.round(44.0 + flow * 116.0 + ridge * 52.0), 0, 255);
                int baseG = clampInt((int) Math.round(6.0 + flow * 28.0 + ridge * 34.0), 0, 255);
                int baseB = clampInt((int) Math.round(68.0 + flow * 152.0 + ridge * 35.0), 0, 255);

                double hot = smoothstep(0.42, 0.92, ridge);
                int glowAlpha = clampInt((int) Math.round(hot * 220.0), 0, 220);
                int glowR = clampInt((int) Math.round(hot * 255.0), 0, 255);
                int glowG = clampInt((int) Math.round(hot * 74.0), 0, 255);
                int glowB = clampInt((int) Math.round(hot * 255.0), 0, 255);

                base.setPixelABGR(x, y, abgr(baseAlpha, baseR, baseG, baseB));
                emissive.setPixelABGR(x, y, abgr(glowAlpha, glowR, glowG, glowB));
            }
        }
    }

    /**
     * Deterministic integer mix of the coordinates and seed, returning a value in 0..1; the same
     * inputs always give the same value.
     */
    private static double hash01(int x, int y, int seed) {
        int value = (x * 0x1f1f1f1f) ^ (y * 0x5f356495) ^ (seed * 0x6c8e9cf5);
        value ^= value >>> 15;
        value *= 0x2c1b3c6d;
        value ^= value >>> 12;
        value *= 0x297a2d39;
        value ^= value >>> 15;
        return (value & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
    }

    /**
     * The int cast truncates toward zero, so negative non-integers are stepped down, e.g. -1.5
     * casts to -1 and returns -2.
     */
    private static int fastFloor(double value) {
        int integer = (int) value;
        return value < integer ? integer - 1 : integer;
    }

    /**
     * Cubic ease between two edges, clamped to 0..1, e.g. smoothstep(0.42, 0.95, 0.685) normalizes
     * to 0.5 and returns 0.5.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double normalized = clamp01((value - edge0) / (edge1 - edge0));
        return normalized * normalized * (3.0 - 2.0 * normalized);
    }

    private static double clamp01(double value) {
        if (value < 0.0) return 0.0;
        if (value > 1.0) return 1.0;
        return value;
    }

    private static int clampInt(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Packs channels with red in the low byte, the layout getPixelsABGR and setPixelABGR use.
     */
    private static int abgr(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Record equality covers the armor id and both flags, so each combination gets its own overlay
     * and texture.
     */
    private record ArmorEffectKey(Identifier armorTexture, boolean gateway, boolean emissive) {}

    /**
     * Per-overlay state: the registered texture, the decoded armor mask and source, and the key
     * that selects the formula.
     */
    private static final class ArmorEffectTexture {
        private final ArmorEffectKey key;
        private final Identifier id;
        private final DynamicTexture texture;
        private final NativeImage armor;
        private final NativeImage source;
        /**
         * Starts at Long.MIN_VALUE so a new overlay is drawn on its first lookup.
         */
        private long lastFrame = Long.MIN_VALUE;

        private ArmorEffectTexture(ArmorEffectKey key, Identifier id, DynamicTexture texture, NativeImage armor, NativeImage source) {
            this.key = key;
            this.id = id;
            this.texture = texture;
            this.armor = armor;
            this.source = source;
        }
    }
}
