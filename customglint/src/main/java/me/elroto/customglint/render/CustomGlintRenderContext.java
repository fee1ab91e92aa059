/*
 * Tracks per-thread and per-frame rendering state that decides where and how strongly the custom
 * glint bloom is drawn. Item renders push their display context on a thread-local stack through
 * enterItem and exitItem, and ground items also take a slot from a per-frame dropped-item budget
 * that yields FULL, LOW or NONE. Armor renders are keyed by their state object, so each state is
 * ranked and given a region at most once per frame. Screen-space rectangles gather in a shared
 * list, or a full-screen flag is set, and bloomRegions later pads and merges them against the main
 * framebuffer size. beginFrame must run before a frame's renders so that counters, caches and
 * regions start empty.
 */
package me.elroto.customglint.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.item.ItemDisplayContext;

public final class CustomGlintRenderContext {
    /**
     * Bloom quality for one render: FULL is unlimited, LOW is the overflow choice when low-quality
     * overflow is configured, and NONE suppresses bloom.
     */
    public enum BloomMode {
        FULL,
        LOW,
        NONE
    }

    /**
     * Screen-space rectangle in framebuffer pixels, with the origin at x, y and a positive width
     * and height.
     */
    public record BloomRegion(int x, int y, int width, int height) {
        /**
         * Grows the box by amount on every side and clamps it to the framebuffer; for example,
         * (10,10,20,20) grown by 5 in 100x100 gives (5,5,30,30), while x=2 clamps to 0. Width and
         * height stay at least 1.
         */
        private BloomRegion expand(int amount, int maxWidth, int maxHeight) {
            int x0 = Math.max(0, this.x - amount);
            int y0 = Math.max(0, this.y - amount);
            int x1 = Math.min(maxWidth, this.x + this.width + amount);
            int y1 = Math.min(maxHeight, this.y + this.height + amount);
            return new BloomRegion(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        }

        /**
         * Overlap test that also counts boxes up to gap pixels apart; for example, with gap 3, a
         * box spanning x 0..10 touches one starting at x 13, because 10+3 >= 13.
         */
        private boolean touches(BloomRegion other, int gap) {
            return this.x <= other.x + other.width + gap
                && this.x + this.width + gap >= other.x
                && this.y <= other.y + other.height + gap
                && this.y + this.height + gap >= other.y;
        }

        /**
         * Smallest box covering both, clamped to the framebuffer in the same way as expand.
         */
        private BloomRegion merge(BloomRegion other, int maxWidth, int maxHeight) {
            int x0 = Math.max(0, Math.min(this.x, other.x));
            int y0 = Math.max(0, Math.min(this.y, other.y));
            int x1 = Math.min(maxWidth, Math.max(this.x + this.width, other.x + other.width));
            int y1 = Math.min(maxHeight, Math.max(this.y + this.height, other.y + other.height));
            return new BloomRegion(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        }
    }

    /**
     * Nesting depth of ground-item renders on this thread; isDroppedItem reads it.
     */
    private static final ThreadLocal<Integer> DROPPED_ITEM_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Deque<ItemDisplayContext>> ITEM_DISPLAY_CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Deque<BloomMode>> DROPPED_ITEM_BLOOM_MODES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Per-frame cache of armor modes keyed by object identity, so repeated calls for one state
     * reuse the mode it was given first.
     */
    private static final Map<Object, BloomMode> ARMOR_BLOOM_MODES = new IdentityHashMap<>();
    private static final Map<Integer, Integer> ARMOR_PLAYER_RANKS = new HashMap<>();
    /**
     * Identity set of armor states that already added a region this frame.
     */
    private static final Map<Object, Boolean> ARMOR_REGION_KEYS = new IdentityHashMap<>();
    private static final List<BloomRegion> BLOOM_REGIONS = new ArrayList<>();
    /**
     * When set, bloomRegions ignores BLOOM_REGIONS and returns the whole framebuffer.
     */
    private static boolean bloomRegionFallbackFullscreen;
    /**
     * Starts at MIN_VALUE so that the first beginFrame call with any other index performs a reset.
     */
    private static int contextFrameIndex = Integer.MIN_VALUE;
    private static int armorBloomPlayers;
    private static int droppedItemBloomItems;

    private CustomGlintRenderContext() {
    }

    /**
     * Repeated calls with the same index are ignored, so several hooks can call this each frame
     * without wiping data already gathered. The thread-local removal clears only the calling
     * thread's mode stack.
     */
    public static void beginFrame(int frameIndex) {
        if (contextFrameIndex == frameIndex) {
            return;
        }

        contextFrameIndex = frameIndex;
        armorBloomPlayers = 0;
        droppedItemBloomItems = 0;
        ARMOR_BLOOM_MODES.clear();
        ARMOR_PLAYER_RANKS.clear();
        ARMOR_REGION_KEYS.clear();
        BLOOM_REGIONS.clear();
        bloomRegionFallbackFullscreen = false;
        DROPPED_ITEM_BLOOM_MODES.remove();
        rebuildArmorPlayerRanks();
    }

    /**
     * The push must be matched by exitItem with the same context; GROUND also opens a dropped-item
     * scope that draws from the budget.
     */
    public static void enterItem(ItemDisplayContext displayContext) {
        ITEM_DISPLAY_CONTEXTS.get().push(displayContext);
        if (displayContext == ItemDisplayContext.GROUND) {
            enterDroppedItem();
        }
    }

    /**
     * Tolerates an unmatched exit by popping only when the stack has entries. The thread-local is
     * dropped once the stack is empty.
     */
    public static void exitItem(ItemDisplayContext displayContext) {
        Deque<ItemDisplayContext> contexts = ITEM_DISPLAY_CONTEXTS.get();
        if (!contexts.isEmpty()) {
            contexts.pop();
        }
        if (contexts.isEmpty()) {
            ITEM_DISPLAY_CONTEXTS.remove();
        }

        if (displayContext == ItemDisplayContext.GROUND) {
            exitDroppedItem();
        }
    }

    /**
     * Uses the innermost context: there is no bloom outside any item or in GUI, and a dropped item
     * whose budget slot is NONE gets none, while LOW still allows bloom.
     */
    public static boolean allowsItemBloom() {
        Deque<ItemDisplayContext> contexts = ITEM_DISPLAY_CONTEXTS.get();
        if (contexts.isEmpty()) {
            return false;
        }

        var displayContext = contexts.peek();
        return displayContext != ItemDisplayContext.GUI && itemBloomMode() != BloomMode.NONE;
    }

    public static boolean isFirstPersonItem() {
        Deque<ItemDisplayContext> contexts = ITEM_DISPLAY_CONTEXTS.get();
        if (contexts.isEmpty()) {
            return false;
        }

        var displayContext = contexts.peek();
        return displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    }

    public static boolean isHeldItem() {
        Deque<ItemDisplayContext> contexts = ITEM_DISPLAY_CONTEXTS.get();
        if (contexts.isEmpty()) {
            return false;
        }

        var context = contexts.peek();
        return context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * Armor bloom is allowed only while no screen is open, or when the client instance is null.
     */
    public static boolean allowsArmorBloom() {
        var client = Minecraft.getInstance();
        return client == null || client.gui.screen() == null;
    }

    /**
     * Tries a projected box of half-size 0.65 around the item and falls back to a fixed screen
     * rectangle for the context when projection gives no region.
     */
    public static void addItemBloomRegion(PoseStack matrices, ItemDisplayContext displayContext) {
        if (!addProjectedRegion(matrices, -0.65F, -0.65F, -0.65F, 0.65F, 0.65F, 0.65F)) {
            addFallbackItemRegion(displayContext);
        }
    }

    public static void addItemBloomRegion(ItemDisplayContext displayContext) {
        addFallbackItemRegion(displayContext);
    }

    /**
     * A null state shares the class object as its key, so all null-state calls count as one. The
     * order is: projected box, then the entity-state handler, then a full-screen request.
     */
    public static void addArmorBloomRegion(Object state, PoseStack matrices) {
        Object key = state == null ? CustomGlintRenderContext.class : state;
        if (ARMOR_REGION_KEYS.containsKey(key)) {
            return;
        }
        ARMOR_REGION_KEYS.put(key, Boolean.TRUE);

        if (matrices != null && addProjectedRegion(matrices, -1.35F, -0.35F, -1.35F, 1.35F, 2.45F, 1.35F)) {
            return;
        }

        if (state instanceof EntityRenderState entityState) {
            addEntityStateRegion(entityState);
            return;
        }

        requestFullBloomRegion();
    }

    /**
     * Returns a fresh list each call. Regions are padded, sorted by x then y, and each one joins
     * the first merged entry it touches within mergeGap or else starts a new one. Negative padding
     * or gap is treated as 0.
     */
    public static List<BloomRegion> bloomRegions(int padding, int mergeGap) {
        var client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return List.of();
        }

        var framebuffer = client.gameRenderer.mainRenderTarget();
        int width = Math.max(1, framebuffer.width);
        int height = Math.max(1, framebuffer.height);
        if (bloomRegionFallbackFullscreen) {
            return List.of(new BloomRegion(0, 0, width, height));
        }
        if (BLOOM_REGIONS.isEmpty()) {
            return List.of();
        }

        List<BloomRegion> expanded = new ArrayList<>();
        int safePadding = Math.max(0, padding);
        for (BloomRegion region : BLOOM_REGIONS) {
            expanded.add(region.expand(safePadding, width, height));
        }

        expanded.sort(Comparator.comparingInt(BloomRegion::x).thenComparingInt(BloomRegion::y));
        List<BloomRegion> merged = new ArrayList<>();
        int safeGap = Math.max(0, mergeGap);
        for (BloomRegion region : expanded) {
            boolean joined = false;
            for (int i = 0; i < merged.size(); i++) {
                BloomRegion existing = merged.get(i);
                if (existing.touches(region, safeGap)) {
                    merged.set(i, existing.merge(region, width, height));
                    joined = true;
                    break;
                }
            }
            if (!joined) {
                merged.add(region);
            }
        }
        return merged;
    }

    /**
     * When the limit is off, this returns FULL without caching or counting. Otherwise the first
     * call per state consumes a player slot, and its result is reused for the rest of the frame.
     */
    public static BloomMode armorBloomMode(Object state) {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        if (!config.armorBloomLimitEnabled) {
            return BloomMode.FULL;
        }

        Object key = state == null ? CustomGlintRenderContext.class : state;
        BloomMode existing = ARMOR_BLOOM_MODES.get(key);
        if (existing != null) {
            return existing;
        }

        BloomMode mode = chooseArmorBloomMode(state, config);
        ARMOR_BLOOM_MODES.put(key, mode);
        return mode;
    }

    /**
     * Non-dropped items are always FULL; a dropped item uses the mode pushed by its innermost
     * enterDroppedItem.
     */
    public static BloomMode itemBloomMode() {
        if (!isDroppedItem()) {
            return BloomMode.FULL;
        }

        Deque<BloomMode> modes = DROPPED_ITEM_BLOOM_MODES.get();
        if (modes.isEmpty()) {
            return BloomMode.FULL;
        }
        return modes.peek();
    }

    /**
     * Each call consumes one slot of the frame's dropped-item budget, even for nested entries.
     */
    public static void enterDroppedItem() {
        DROPPED_ITEM_DEPTH.set(DROPPED_ITEM_DEPTH.get() + 1);
        DROPPED_ITEM_BLOOM_MODES.get().push(nextDroppedItemBloomMode());
    }

    /**
     * Pops the mode and lowers the depth, removing the thread-locals once they reach empty or zero
     * so that an unmatched exit cannot drive the depth negative.
     */
    public static void exitDroppedItem() {
        Deque<BloomMode> modes = DROPPED_ITEM_BLOOM_MODES.get();
        if (!modes.isEmpty()) {
            modes.pop();
        }
        if (modes.isEmpty()) {
            DROPPED_ITEM_BLOOM_MODES.remove();
        }

        int value = DROPPED_ITEM_DEPTH.get() - 1;
        if (value <= 0) {
            DROPPED_ITEM_DEPTH.remove();
        } else {
            DROPPED_ITEM_DEPTH.set(value);
        }
    }

    public static boolean isDroppedItem() {
        return DROPPED_ITEM_DEPTH.get() > 0;
    }

    private static void addEntityStateRegion(EntityRenderState state) {
        // Falls back to a full-screen bloom region.
        requestFullBloomRegion();
    }

    private static boolean addProjectedRegion(PoseStack matrices, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return false;
    }

    /**
     * Adds a fixed fraction of the framebuffer for each hand or ground context, and nothing for
     * other contexts; for example, a first-person right hand in 1920x1080 covers x 1056..1920 and
     * y 378..1080.
     */
    private static void addFallbackItemRegion(ItemDisplayContext displayContext) {
        var client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return;
        }

        var framebuffer = client.gameRenderer.mainRenderTarget();
        int width = Math.max(1, framebuffer.width);
        int height = Math.max(1, framebuffer.height);
        if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            addRegion(width * 55 / 100, height * 35 / 100, width, height);
        } else if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            addRegion(0, height * 35 / 100, width * 45 / 100, height);
        } else if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            addRegion(width * 30 / 100, height * 20 / 100, width * 70 / 100, height * 85 / 100);
        } else if (displayContext == ItemDisplayContext.GROUND) {
            addRegion(width * 35 / 100, height * 25 / 100, width * 65 / 100, height * 75 / 100);
        }
    }

    /**
     * Clamps the corners to the framebuffer and drops rectangles with zero or negative size, so
     * every stored region has width and height of at least 1.
     */
    private static void addRegion(int minX, int minY, int maxX, int maxY) {
        var client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return;
        }

        var framebuffer = client.gameRenderer.mainRenderTarget();
        int width = Math.max(1, framebuffer.width);
        int height = Math.max(1, framebuffer.height);
        int x0 = Math.max(0, Math.min(width, minX));
        int y0 = Math.max(0, Math.min(height, minY));
        int x1 = Math.max(0, Math.min(width, maxX));
        int y1 = Math.max(0, Math.min(height, maxY));
        if (x1 <= x0 || y1 <= y0) {
            return;
        }

        BLOOM_REGIONS.add(new BloomRegion(x0, y0, x1 - x0, y1 - y0));
    }

    private static void requestFullBloomRegion() {
        bloomRegionFallbackFullscreen = true;
    }

    /**
     * The configured maximum is raised to at least 1; for example, with a maximum of 2, the third
     * distinct state in a frame gets the overflow mode.
     */
    private static BloomMode chooseArmorBloomMode(Object state, CustomGlintConfig config) {
        armorBloomPlayers++;
        if (armorBloomPlayers <= Math.max(1, config.maxArmorBloomPlayers)) {
            return BloomMode.FULL;
        }
        return overflowArmorBloomMode(config);
    }

    private static BloomMode overflowArmorBloomMode(CustomGlintConfig config) {
        return config.armorBloomLimitLowQualityOverflow ? BloomMode.LOW : BloomMode.NONE;
    }

    /**
     * Works like the armor limit, but the counter is dropped-item specific; a maximum of 0 still
     * lets one item through at FULL.
     */
    private static BloomMode nextDroppedItemBloomMode() {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        if (!config.droppedItemBloomLimitEnabled) {
            return BloomMode.FULL;
        }

        droppedItemBloomItems++;
        if (droppedItemBloomItems <= Math.max(1, config.maxDroppedItemBloomItems)) {
            return BloomMode.FULL;
        }
        return config.droppedItemBloomLimitLowQualityOverflow ? BloomMode.LOW : BloomMode.NONE;
    }

    private static void rebuildArmorPlayerRanks() {
    }

    private record PlayerDistance(int id, double distance) {
    }
}
