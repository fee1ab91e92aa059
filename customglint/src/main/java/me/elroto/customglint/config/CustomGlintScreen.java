/*
 * Builds the YACL configuration screen for the glint mod as four tabs of option groups, each
 * option bound through a getter and setter pair to a field of the config object that
 * CustomGlintConfigManager.getEditing() returns. create rescans the glint assets and calls
 * beginEditing before any option is built, and it passes saveEditing as the save callback, so
 * edits are kept in that editing state until the user saves. Small factory methods share the tick
 * box, slider, cycling list and colour setups, and two pairs of converters map stored zoom values
 * to a 0 to 100 slider. The item and armor texture options talk to each other through listeners
 * and shared one-element arrays, so that while linking is ticked a change to either one is copied
 * to the other. The rescan button rebuilds the whole screen and copies unsaved edits across by
 * option position.
 */
package me.elroto.customglint.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.CyclingListControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.isxander.yacl3.gui.YACLScreen;

import java.awt.Color;
import java.net.URI;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Custom Glint configuration screen.
 *
 * <p>Each {@link ConfigCategory} in the root YACL screen is a tab
 * (Glint / Bloom / Custom Glints / Performance). Inside a category, sections
 * are YACL {@link OptionGroup}s.
 */
public final class CustomGlintScreen {
    /**
     * Address that the Get More Glints button hands to the platform's URI opener; URI.create runs
     * only when the button is pressed, so a malformed value would fail at that point, not when the
     * class loads.
     */
    private static final String MORE_GLINTS_URL = "https://discord.gg/example-invite";

    /**
     * Holds only static factories, so it cannot be instantiated.
     */
    private CustomGlintScreen() {}

    /**
     * Every binding getter and setter below goes through this call rather than caching the object,
     * so each one reads whatever editing config is current when YACL calls it.
     */
    private static CustomGlintConfig cfg() {
        return CustomGlintConfigManager.getEditing();
    }

    /**
     * Returns a fresh YACL screen whose Back or close goes to parent; the rescan button calls this
     * again with the same parent to rebuild itself.
     */
    public static Screen create(Screen parent) {
        // Scans before building because glintGroup builds the texture list from the scan, and the
        // cycling controllers take their values from that list.
        CustomGlintAssetScanner.scanNow();
        // Must run before the builder chain below, because building each option reads its starting
        // value through cfg(), which returns the editing state this call prepares.
        CustomGlintConfigManager.beginEditing();

        // The category, group and option order here fixes each option's index in the flattened
        // list that keepPendingValues lines up between an old and a rebuilt screen, so any
        // reordering must happen here, where it applies to both screens.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.literal("Custom Glint"))
                .category(ConfigCategory.createBuilder()
                        .name(Component.literal("Glint"))
                        .group(glintGroup())
                        .group(endGatewayGroup())
                        .group(netherPortalGroup())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.literal("Bloom"))
                        .group(glintBloomGroup())
                        .group(endGatewayBloomGroup())
                        .group(netherPortalBloomGroup())
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.literal("Custom Glints"))
                        .group(folderGroup(parent))
                        .build())
                .category(ConfigCategory.createBuilder()
                        .name(Component.literal("Performance"))
                        .group(armorPerformanceGroup())
                        .group(droppedItemPerformanceGroup())
                        .build())
                .save(CustomGlintConfigManager::saveEditing)
                .build()
                .generateScreen(parent);
    }

    // ── Glint category groups ─────────────────────────────────────────────────

    private static OptionGroup glintGroup() {
        // One list instance is shared by both texture options, so the item and armor pickers offer
        // the same keys in the same order.
        CustomGlintSelections.GlintList list = CustomGlintSelections.buildList();
        // Single-element arrays let the listener lambdas, which may only capture effectively final
        // locals, refer to options that are assigned later in this method; linkOption is filled in
        // last, after both texture listeners already point at it.
        @SuppressWarnings("unchecked")
        Option<Boolean>[] linkOption = new Option[1];
        @SuppressWarnings("unchecked")
        Option<String>[] itemOption = new Option[1];
        @SuppressWarnings("unchecked")
        Option<String>[] armorOption = new Option[1];
        // True only while syncPendingValue is pushing a value into the other texture option, so
        // that option's listener can tell the change came from code and not from the user.
        boolean[] syncing = {false};
        // Remembers which texture picker the user changed last; starts as "item", so ticking the
        // link before either picker is touched copies the item value onto armor.
        String[] lastEdited = {"item"};

        // Stored writes go through setItemGlint, which also copies the key to armor when the saved
        // link flag is on; the listener handles the pending, not yet saved, values shown on
        // screen.
        itemOption[0] = glintTextureOpt(
                "Item Glint Texture",
                "Built-in glints plus every PNG inside your Custom Glint folder.",
                list,
                () -> cfg().itemGlintTextureKey,
                CustomGlintScreen::setItemGlint,
                (option, value) -> {
                    // Returning early here means a value mirrored from the armor picker neither
                    // changes lastEdited nor bounces back to armor.
                    if (syncing[0]) {
                        return;
                    }
                    // Only a change the user made reaches this line, so lastEdited tracks the
                    // user's last choice.
                    lastEdited[0] = "item";
                    // Reads the link checkbox's pending value, so ticking it takes effect at once
                    // without saving first.
                    if (isLinked(linkOption[0])) {
                        syncPendingValue(armorOption[0], value, syncing);
                    }
                });

        // Mirror of the item option: its setter also copies the key to item when linked, and its
        // listener copies pending changes into the item picker.
        armorOption[0] = glintTextureOpt(
                "Armor Glint Texture",
                "Built-in glints plus every PNG inside your Custom Glint folder.",
                list,
                () -> cfg().armorGlintTextureKey,
                CustomGlintScreen::setArmorGlint,
                (option, value) -> {
                    if (syncing[0]) {
                        return;
                    }
                    // Example: with the link off the user sets armor to some key K; lastEdited
                    // becomes "armor", and a later tick of the link copies K into the item picker.
                    lastEdited[0] = "armor";
                    if (isLinked(linkOption[0])) {
                        syncPendingValue(itemOption[0], value, syncing);
                    }
                });

        // Built after both texture options so its listener can read them; the checkbox is still
        // placed first in the group below.
        linkOption[0] = linkGlintsOpt((option, value) -> {
            // Unticking the link copies nothing; both pickers keep whatever values they hold at
            // that point.
            if (!value) {
                return;
            }
            // Picks the value of the picker the user touched last, so switching the link on never
            // throws away their most recent texture choice.
            String sharedValue = "armor".equals(lastEdited[0])
                    ? armorOption[0].pendingValue()
                    : itemOption[0].pendingValue();
            // Both options are synced, not just one; syncPendingValue skips whichever already
            // holds the normalised value, and it also normalises the value of the picker the value
            // came from.
            syncPendingValue(itemOption[0], sharedValue, syncing);
            syncPendingValue(armorOption[0], sharedValue, syncing);
        });

        // Each colour toggle sits right after its texture picker, and the link checkbox comes
        // first so that it appears above the two pickers it controls.
        return OptionGroup.createBuilder()
                .name(Component.literal("Enchant Glint"))
                .description(OptionDescription.of(Component.literal("Pick the enchant glints used for items and armor.")))
                .option(linkOption[0])
                .option(itemOption[0])
                .option(itemGlintColorEnabledOpt())
                .option(itemGlintColorOpt())
                .option(armorOption[0])
                .option(armorGlintColorEnabledOpt())
                .option(armorGlintColorOpt())
                .build();
    }

    /**
     * Overlay settings for the End Gateway effect; the zoom slider is the only one here whose
     * stored value is not the slider value, see endGatewayItemZoomOpt.
     */
    private static OptionGroup endGatewayGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("End Gateway Overlay"))
                .description(OptionDescription.of(Component.literal("Adds the real End Gateway shader effect on top of enchanted items and armor without replacing your selected glint texture.")))
                .option(endGatewayItemOpt())
                .option(endGatewayArmorOpt())
                .option(endGatewayVisibilityOpt())
                .option(endGatewayItemStrengthOpt())
                .option(endGatewayArmorBackgroundVisibilityOpt())
                .option(endGatewayItemBackgroundVisibilityOpt())
                .option(endGatewayItemSpeedOpt())
                .option(endGatewayItemZoomOpt())
                .build();
    }

    /**
     * Same layout as the End Gateway group, but with the Nether Portal fields, defaults and zoom
     * mapping.
     */
    private static OptionGroup netherPortalGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("Nether Portal Overlay"))
                .description(OptionDescription.of(Component.literal("Adds a Nether Portal overlay on top of enchanted items and armor without replacing your selected glint texture.")))
                .option(netherPortalItemOpt())
                .option(netherPortalArmorOpt())
                .option(netherPortalVisibilityOpt())
                .option(netherPortalItemStrengthOpt())
                .option(netherPortalArmorBackgroundVisibilityOpt())
                .option(netherPortalItemBackgroundVisibilityOpt())
                .option(netherPortalItemSpeedOpt())
                .option(netherPortalItemZoomOpt())
                .build();
    }

    /**
     * Bloom for the regular glint: two tick boxes, then intensity and spread for held items and
     * armor, then separate intensity and spread for dropped items.
     */
    private static OptionGroup glintBloomGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("Glint Bloom"))
                .description(OptionDescription.of(Component.literal("Adds a post-process glow only from the regular enchant glint.")))
                .option(glintBloomItemOpt())
                .option(glintBloomArmorOpt())
                .option(glintBloomIntensityOpt())
                .option(glintBloomSpreadOpt())
                .option(glintDroppedItemBloomIntensityOpt())
                .option(glintDroppedItemBloomSpreadOpt())
                .build();
    }

    /**
     * Same six controls as the glint bloom group, bound to the End Gateway bloom fields.
     */
    private static OptionGroup endGatewayBloomGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("End Gateway Bloom"))
                .description(OptionDescription.of(Component.literal("Adds bloom only from the End Gateway overlay.")))
                .option(endGatewayBloomItemOpt())
                .option(endGatewayBloomArmorOpt())
                .option(endGatewayBloomIntensityOpt())
                .option(endGatewayBloomSpreadOpt())
                .option(endGatewayDroppedItemBloomIntensityOpt())
                .option(endGatewayDroppedItemBloomSpreadOpt())
                .build();
    }

    /**
     * Same six controls again, bound to the Nether Portal bloom fields.
     */
    private static OptionGroup netherPortalBloomGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("Nether Portal Bloom"))
                .description(OptionDescription.of(Component.literal("Adds bloom only from the Nether Portal overlay.")))
                .option(netherPortalBloomItemOpt())
                .option(netherPortalBloomArmorOpt())
                .option(netherPortalBloomIntensityOpt())
                .option(netherPortalBloomSpreadOpt())
                .option(netherPortalDroppedItemBloomIntensityOpt())
                .option(netherPortalDroppedItemBloomSpreadOpt())
                .build();
    }

    private static OptionGroup nerdyStuffPerformanceGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("Nerdy Stuff"))
                .description(OptionDescription.of(Component.literal("Advanced bloom settings for trying different performance and visual tradeoffs. None of these are automatically better for every setup.")))
                .option(optimizedBloomBatchingEnabledOpt())
                .option(bloomResolutionDivisorOpt())
                .option(bloomBlurModeOpt())
                .option(bloomRegionScissorEnabledOpt())
                .option(bloomRegionPaddingOpt())
                .option(bloomRegionMergeGapOpt())
                .build();
    }

    // ── Advanced / limits ─────────────────────────────────────────────────────

    private static OptionGroup armorPerformanceGroup() {
        // The toggle, the overflow toggle and the player cap are separate fields; this screen does
        // not grey out the cap when the limit is off, it just stores it.
        return OptionGroup.createBuilder()
                .name(Component.literal("Armor Bloom Limits"))
                .description(OptionDescription.of(Component.literal("Limits how many players can use full armor bloom each frame.")))
                .option(armorBloomLimitEnabledOpt())
                .option(armorBloomLimitLowQualityOverflowOpt())
                .option(maxArmorBloomPlayersOpt())
                .build();
    }

    /**
     * Same three controls as the armor limit group, bound to dropped item fields with a higher cap
     * range.
     */
    private static OptionGroup droppedItemPerformanceGroup() {
        return OptionGroup.createBuilder()
                .name(Component.literal("Dropped Item Bloom Limits"))
                .description(OptionDescription.of(Component.literal("Limits how many dropped item renders can use full bloom each frame.")))
                .option(droppedItemBloomLimitEnabledOpt())
                .option(droppedItemBloomLimitLowQualityOverflowOpt())
                .option(maxDroppedItemBloomItemsOpt())
                .build();
    }

    /**
     * Defaults to off; the factory gives it a tick box.
     */
    private static Option<Boolean> optimizedBloomBatchingEnabledOpt() {
        return boolOpt(
                "Batch Similar Bloom Passes",
                "Tries to reuse one bloom pass when bloom channels use the same strength, spread, and quality. This may help some setups, but leave it off if you prefer the normal path.",
                false,
                () -> cfg().optimizedBloomBatchingEnabled,
                v -> cfg().optimizedBloomBatchingEnabled = v);
    }

    /**
     * Built inline rather than with limitOpt because the label shows the divisor as a fraction:
     * the default 6 displays as "1/6 res", and the slider stops at 2 and 8.
     */
    private static Option<Integer> bloomResolutionDivisorOpt() {
        return Option.<Integer>createBuilder()
                .name(Component.literal("Bloom Work Resolution"))
                .description(OptionDescription.of(Component.literal("Runs bloom at a smaller work resolution. Lower numbers can look cleaner but cost more; higher numbers can be faster but softer.")))
                .binding(6, () -> cfg().bloomResolutionDivisor, v -> cfg().bloomResolutionDivisor = v)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(2, 8)
                        .step(1)
                        .formatValue(v -> Component.literal("1/" + v + " res")))
                .build();
    }

    /**
     * The cycling list only offers the two strings listed, and formatValue labels any value other
     * than "dual_kawase" as Current Gaussian, including the default "current".
     */
    private static Option<String> bloomBlurModeOpt() {
        return Option.<String>createBuilder()
                .name(Component.literal("Bloom Blur Mode"))
                .description(OptionDescription.of(Component.literal("Current Gaussian uses the normal blur path. Dual Kawase is an alternate blur path that can be faster or look different depending on your settings.")))
                .binding("current", () -> cfg().bloomBlurMode, v -> cfg().bloomBlurMode = v)
                .controller(opt -> CyclingListControllerBuilder.create(opt)
                        .values(List.of("current", "dual_kawase"))
                        .formatValue(v -> Component.literal("dual_kawase".equals(v) ? "Dual Kawase" : "Current Gaussian")))
                .build();
    }

    /**
     * Defaults to off; the padding and merge gap options below hold the numbers it uses.
     */
    private static Option<Boolean> bloomRegionScissorEnabledOpt() {
        return boolOpt(
                "Region / Scissor Bloom",
                "Limits the final bloom draw to padded screen regions around glow sources. It can help in some scenes, but may show edge artifacts if the padding is too tight.",
                false,
                () -> cfg().bloomRegionScissorEnabled,
                v -> cfg().bloomRegionScissorEnabled = v);
    }

    /**
     * Default 192 on a 0 to 512 slider in steps of 1; the label shows the raw number.
     */
    private static Option<Integer> bloomRegionPaddingOpt() {
        return limitOpt(
                "Region Padding",
                "Extra screen-space padding around each glow region. Higher values are safer visually; lower values may be cheaper but easier to clip.",
                192,
                0,
                512,
                () -> cfg().bloomRegionPadding,
                v -> cfg().bloomRegionPadding = v);
    }

    /**
     * Default 160 on the same 0 to 512 range as the padding.
     */
    private static Option<Integer> bloomRegionMergeGapOpt() {
        return limitOpt(
                "Region Merge Gap",
                "How close glow regions need to be before they get merged together. Larger values merge more regions; smaller values keep them separate.",
                160,
                0,
                512,
                () -> cfg().bloomRegionMergeGap,
                v -> cfg().bloomRegionMergeGap = v);
    }

    /**
     * Defaults to off; the tint below is stored whether or not this is ticked.
     */
    private static Option<Boolean> itemGlintColorEnabledOpt() {
        return boolOpt(
                "Item Glint Color",
                "Tints the selected item glint texture without flattening multi-color glints into one solid color.",
                false,
                () -> cfg().itemGlintColorEnabled,
                v -> cfg().itemGlintColorEnabled = v);
    }

    /**
     * Default 0xFFFFFFFF is opaque white; colorOpt forces full alpha on every value it reads and
     * writes.
     */
    private static Option<Color> itemGlintColorOpt() {
        return colorOpt(
                "Item Glint Tint",
                "The tint blended into item glints when Item Glint Color is enabled.",
                0xFFFFFFFF,
                () -> cfg().itemGlintColor,
                v -> cfg().itemGlintColor = v);
    }

    /**
     * Armor counterpart of the item colour toggle, also off by default.
     */
    private static Option<Boolean> armorGlintColorEnabledOpt() {
        return boolOpt(
                "Armor Glint Color",
                "Tints the selected armor glint texture without flattening multi-color glints into one solid color.",
                false,
                () -> cfg().armorGlintColorEnabled,
                v -> cfg().armorGlintColorEnabled = v);
    }

    /**
     * Armor counterpart of the item tint, with the same opaque white default.
     */
    private static Option<Color> armorGlintColorOpt() {
        return colorOpt(
                "Armor Glint Tint",
                "The tint blended into armor glints when Armor Glint Color is enabled.",
                0xFFFFFFFF,
                () -> cfg().armorGlintColor,
                v -> cfg().armorGlintColor = v);
    }

    /**
     * Defaults to off, so the player cap below has no effect until this is ticked.
     */
    private static Option<Boolean> armorBloomLimitEnabledOpt() {
        return boolOpt(
                "Limit Armor Bloom",
                "Caps how many players can use full armor bloom each frame.",
                false,
                () -> cfg().armorBloomLimitEnabled,
                v -> cfg().armorBloomLimitEnabled = v);
    }

    /**
     * Defaults to on, unlike the limit toggle itself.
     */
    private static Option<Boolean> armorBloomLimitLowQualityOverflowOpt() {
        return boolOpt(
                "Simplified Past Armor Limit",
                "Players above the armor bloom limit still bloom, but use the cheaper shared bloom path instead of being fully removed.",
                true,
                () -> cfg().armorBloomLimitLowQualityOverflow,
                v -> cfg().armorBloomLimitLowQualityOverflow = v);
    }

    /**
     * Default 16, and the slider runs from 1 to 128, so the stored cap is never below 1 through
     * this screen.
     */
    private static Option<Integer> maxArmorBloomPlayersOpt() {
        return limitOpt(
                "Max Blooming Players",
                "Maximum players using full armor bloom before the limit behavior starts.",
                16,
                1,
                128,
                () -> cfg().maxArmorBloomPlayers,
                v -> cfg().maxArmorBloomPlayers = v);
    }

    private static Option<Boolean> armorBloomQualityOverrideEnabledOpt() {
        return boolOpt(
                "Armor Quality Override",
                "Forces armor bloom to use a separate quality level without lowering item bloom quality.",
                false,
                () -> cfg().armorBloomQualityOverrideEnabled,
                v -> cfg().armorBloomQualityOverrideEnabled = v);
    }

    private static Option<Integer> armorBloomQualityOverrideOpt() {
        return performanceQualityOpt(
                "Armor Quality",
                "Controls armor bloom quality when Armor Quality Override is enabled.",
                2,
                () -> cfg().armorBloomQualityOverride,
                v -> cfg().armorBloomQualityOverride = v);
    }

    /**
     * Dropped item counterpart of the armor limit toggle, off by default.
     */
    private static Option<Boolean> droppedItemBloomLimitEnabledOpt() {
        return boolOpt(
                "Limit Dropped Item Bloom",
                "Caps how many dropped item renders can use full bloom each frame.",
                false,
                () -> cfg().droppedItemBloomLimitEnabled,
                v -> cfg().droppedItemBloomLimitEnabled = v);
    }

    /**
     * Defaults to on, like the armor overflow toggle.
     */
    private static Option<Boolean> droppedItemBloomLimitLowQualityOverflowOpt() {
        return boolOpt(
                "Simplified Past Dropped Item Limit",
                "Dropped items above the bloom limit still bloom, but use the cheaper shared bloom path instead of being fully removed.",
                true,
                () -> cfg().droppedItemBloomLimitLowQualityOverflow,
                v -> cfg().droppedItemBloomLimitLowQualityOverflow = v);
    }

    /**
     * Default 48 on a 1 to 512 slider.
     */
    private static Option<Integer> maxDroppedItemBloomItemsOpt() {
        return limitOpt(
                "Max Blooming Dropped Items",
                "Maximum dropped item renders using full bloom before the limit behavior starts.",
                48,
                1,
                512,
                () -> cfg().maxDroppedItemBloomItems,
                v -> cfg().maxDroppedItemBloomItems = v);
    }

    private static Option<Boolean> droppedItemBloomQualityOverrideEnabledOpt() {
        return boolOpt(
                "Dropped Item Quality Override",
                "Forces dropped item bloom to use a separate quality level without lowering normal item bloom quality.",
                false,
                () -> cfg().droppedItemBloomQualityOverrideEnabled,
                v -> cfg().droppedItemBloomQualityOverrideEnabled = v);
    }

    private static Option<Integer> droppedItemBloomQualityOverrideOpt() {
        return performanceQualityOpt(
                "Dropped Item Quality",
                "Controls dropped item bloom quality when Dropped Item Quality Override is enabled.",
                2,
                () -> cfg().droppedItemBloomQualityOverride,
                v -> cfg().droppedItemBloomQualityOverride = v);
    }

    /**
     * Off by default; the intensity and spread below are kept either way.
     */
    private static Option<Boolean> glintBloomItemOpt() {
        return boolOpt(
                "Bloom on Items",
                "Adds bloom only to regular item enchant glint pixels.",
                false,
                () -> cfg().itemGlintBloomEnabled,
                v -> cfg().itemGlintBloomEnabled = v);
    }

    /**
     * Armor counterpart of the item bloom toggle, also off by default.
     */
    private static Option<Boolean> glintBloomArmorOpt() {
        return boolOpt(
                "Bloom on Armor",
                "Adds bloom only to regular armor enchant glint pixels.",
                false,
                () -> cfg().armorGlintBloomEnabled,
                v -> cfg().armorGlintBloomEnabled = v);
    }

    /**
     * Default 120 on the 0 to 300 intensity slider, shown as "120%".
     */
    private static Option<Integer> glintBloomIntensityOpt() {
        return bloomIntensityOpt(
                "Intensity",
                "Controls how bright the regular glint bloom is.",
                120,
                () -> cfg().glintBloomIntensity,
                v -> cfg().glintBloomIntensity = v);
    }

    /**
     * Default 16 on the 1 to 100 spread slider.
     */
    private static Option<Integer> glintBloomSpreadOpt() {
        return bloomSpreadOpt(
                "Spread",
                "Controls how far the regular glint bloom spreads.",
                16,
                () -> cfg().glintBloomSpread,
                v -> cfg().glintBloomSpread = v);
    }

    /**
     * Dropped items get a lower default intensity, 70, than held items and armor.
     */
    private static Option<Integer> glintDroppedItemBloomIntensityOpt() {
        return bloomIntensityOpt(
                "Dropped Item Strength",
                "Controls how bright regular glint bloom is on dropped items.",
                70,
                () -> cfg().glintDroppedItemBloomIntensity,
                v -> cfg().glintDroppedItemBloomIntensity = v);
    }

    /**
     * Same default spread, 16, as the non-dropped spread.
     */
    private static Option<Integer> glintDroppedItemBloomSpreadOpt() {
        return bloomSpreadOpt(
                "Dropped Item Spread",
                "Controls how far regular glint bloom spreads on dropped items.",
                16,
                () -> cfg().glintDroppedItemBloomSpread,
                v -> cfg().glintDroppedItemBloomSpread = v);
    }

    private static Option<Integer> glintBloomQualityOpt() {
        return bloomQualityOpt(
                "Quality",
                "Controls how many blur passes regular glint bloom uses.",
                2,
                () -> cfg().glintBloomQuality,
                v -> cfg().glintBloomQuality = v);
    }

    /**
     * End Gateway bloom toggle for items, off by default.
     */
    private static Option<Boolean> endGatewayBloomItemOpt() {
        return boolOpt(
                "Bloom on Items",
                "Adds bloom only to End Gateway item overlay pixels.",
                false,
                () -> cfg().itemEndGatewayBloomEnabled,
                v -> cfg().itemEndGatewayBloomEnabled = v);
    }

    /**
     * End Gateway bloom toggle for armor, off by default.
     */
    private static Option<Boolean> endGatewayBloomArmorOpt() {
        return boolOpt(
                "Bloom on Armor",
                "Adds bloom only to End Gateway armor overlay pixels.",
                false,
                () -> cfg().armorEndGatewayBloomEnabled,
                v -> cfg().armorEndGatewayBloomEnabled = v);
    }

    /**
     * Default 120, matching the regular glint bloom intensity.
     */
    private static Option<Integer> endGatewayBloomIntensityOpt() {
        return bloomIntensityOpt(
                "Intensity",
                "Controls how bright the End Gateway bloom is.",
                120,
                () -> cfg().endGatewayBloomIntensity,
                v -> cfg().endGatewayBloomIntensity = v);
    }

    /**
     * Default spread 16.
     */
    private static Option<Integer> endGatewayBloomSpreadOpt() {
        return bloomSpreadOpt(
                "Spread",
                "Controls how far the End Gateway bloom spreads.",
                16,
                () -> cfg().endGatewayBloomSpread,
                v -> cfg().endGatewayBloomSpread = v);
    }

    /**
     * Dropped item intensity default 70.
     */
    private static Option<Integer> endGatewayDroppedItemBloomIntensityOpt() {
        return bloomIntensityOpt(
                "Dropped Item Strength",
                "Controls how bright End Gateway bloom is on dropped items.",
                70,
                () -> cfg().endGatewayDroppedItemBloomIntensity,
                v -> cfg().endGatewayDroppedItemBloomIntensity = v);
    }

    /**
     * Dropped item spread default 16.
     */
    private static Option<Integer> endGatewayDroppedItemBloomSpreadOpt() {
        return bloomSpreadOpt(
                "Dropped Item Spread",
                "Controls how far End Gateway bloom spreads on dropped items.",
                16,
                () -> cfg().endGatewayDroppedItemBloomSpread,
                v -> cfg().endGatewayDroppedItemBloomSpread = v);
    }

    private static Option<Integer> endGatewayBloomQualityOpt() {
        return bloomQualityOpt(
                "Quality",
                "Controls how many blur passes End Gateway bloom uses.",
                2,
                () -> cfg().endGatewayBloomQuality,
                v -> cfg().endGatewayBloomQuality = v);
    }

    /**
     * Nether Portal bloom toggle for items, off by default.
     */
    private static Option<Boolean> netherPortalBloomItemOpt() {
        return boolOpt(
                "Bloom on Items",
                "Adds bloom only to Nether Portal item overlay pixels.",
                false,
                () -> cfg().itemNetherPortalBloomEnabled,
                v -> cfg().itemNetherPortalBloomEnabled = v);
    }

    /**
     * Nether Portal bloom toggle for armor, off by default.
     */
    private static Option<Boolean> netherPortalBloomArmorOpt() {
        return boolOpt(
                "Bloom on Armor",
                "Adds bloom only to Nether Portal armor overlay pixels.",
                false,
                () -> cfg().armorNetherPortalBloomEnabled,
                v -> cfg().armorNetherPortalBloomEnabled = v);
    }

    /**
     * Default 120, matching the other two bloom sources.
     */
    private static Option<Integer> netherPortalBloomIntensityOpt() {
        return bloomIntensityOpt(
                "Intensity",
                "Controls how bright the Nether Portal bloom is.",
                120,
                () -> cfg().netherPortalBloomIntensity,
                v -> cfg().netherPortalBloomIntensity = v);
    }

    /**
     * Default spread 16.
     */
    private static Option<Integer> netherPortalBloomSpreadOpt() {
        return bloomSpreadOpt(
                "Spread",
                "Controls how far the Nether Portal bloom spreads.",
                16,
                () -> cfg().netherPortalBloomSpread,
                v -> cfg().netherPortalBloomSpread = v);
    }

    /**
     * Dropped item intensity default 70.
     */
    private static Option<Integer> netherPortalDroppedItemBloomIntensityOpt() {
        return bloomIntensityOpt(
                "Dropped Item Strength",
                "Controls how bright Nether Portal bloom is on dropped items.",
                70,
                () -> cfg().netherPortalDroppedItemBloomIntensity,
                v -> cfg().netherPortalDroppedItemBloomIntensity = v);
    }

    /**
     * Dropped item spread default 16.
     */
    private static Option<Integer> netherPortalDroppedItemBloomSpreadOpt() {
        return bloomSpreadOpt(
                "Dropped Item Spread",
                "Controls how far Nether Portal bloom spreads on dropped items.",
                16,
                () -> cfg().netherPortalDroppedItemBloomSpread,
                v -> cfg().netherPortalDroppedItemBloomSpread = v);
    }

    private static Option<Integer> netherPortalBloomQualityOpt() {
        return bloomQualityOpt(
                "Quality",
                "Controls how many blur passes Nether Portal bloom uses.",
                2,
                () -> cfg().netherPortalBloomQuality,
                v -> cfg().netherPortalBloomQuality = v);
    }

    // ── Linked glint toggle ───────────────────────────────────────────────────

    private static Option<Boolean> linkGlintsOpt(BiConsumer<Option<Boolean>, Boolean> listener) {
        // Built by hand rather than with boolOpt because its setter has a side effect and it needs
        // a listener; it defaults to linked.
        return Option.<Boolean>createBuilder()
                .name(Component.literal("Link Item and Armor Glints"))
                .description(OptionDescription.of(Component.literal("When enabled, changing either glint texture also sets the other one to the same value.")))
                .binding(true,
                        () -> cfg().linkedGlintTextures,
                        v -> {
                            // On save, writing true also copies the item key over the armor key,
                            // so the two stored keys match from then on; writing false leaves both
                            // keys as they are.
                            cfg().linkedGlintTextures = v;
                            if (v) {
                                cfg().armorGlintTextureKey = cfg().itemGlintTextureKey;
                            }
                        })
                .listener(listener)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    // ── End Gateway options ───────────────────────────────────────────────────

    private static Option<Boolean> endGatewayItemOpt() {
        // Off by default; hand built with a tick box, the same setup boolOpt would give.
        return Option.<Boolean>createBuilder()
                .name(Component.literal("Enable on Items"))
                .description(OptionDescription.of(Component.literal("Shows the End Gateway overlay on enchanted hand held items and other enchanted item renders.")))
                .binding(false,
                        () -> cfg().itemEndGatewayEffectEnabled,
                        v -> cfg().itemEndGatewayEffectEnabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    /**
     * Armor toggle for the End Gateway overlay, off by default.
     */
    private static Option<Boolean> endGatewayArmorOpt() {
        return Option.<Boolean>createBuilder()
                .name(Component.literal("Enable on Armor"))
                .description(OptionDescription.of(Component.literal("Shows the End Gateway overlay on enchanted armor without replacing your armor glint texture.")))
                .binding(false,
                        () -> cfg().armorEndGatewayEffectEnabled,
                        v -> cfg().armorEndGatewayEffectEnabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    /**
     * Default 100 on a 0 to 100 slider; despite the method name it is labelled Armor Strength.
     */
    private static Option<Integer> endGatewayVisibilityOpt() {
        return percentOpt(
                "Armor Strength",
                "Controls how strongly the End Gateway effect shows through armor.",
                100,
                () -> cfg().endGatewayVisibility,
                v -> cfg().endGatewayVisibility = v);
    }

    /**
     * Item strength default 100.
     */
    private static Option<Integer> endGatewayItemStrengthOpt() {
        return percentOpt(
                "Item Strength",
                "Controls how strongly the End Gateway effect shows through items.",
                100,
                () -> cfg().endGatewayItemStrength,
                v -> cfg().endGatewayItemStrength = v);
    }

    /**
     * Default 0, so with default settings the dark background is fully hidden on armor.
     */
    private static Option<Integer> endGatewayArmorBackgroundVisibilityOpt() {
        return percentOpt(
                "Armor Background Visibility",
                "Controls the dark gateway background behind the bright star field on armor.",
                0,
                () -> cfg().endGatewayBackgroundVisibility,
                v -> cfg().endGatewayBackgroundVisibility = v);
    }

    /**
     * Item background also defaults to 0.
     */
    private static Option<Integer> endGatewayItemBackgroundVisibilityOpt() {
        return percentOpt(
                "Item Background Visibility",
                "Controls the dark gateway background behind the bright star field on items.",
                0,
                () -> cfg().endGatewayItemBackgroundVisibility,
                v -> cfg().endGatewayItemBackgroundVisibility = v);
    }

    /**
     * Default 7 on the 0 to 200 speed slider, shown as "7%".
     */
    private static Option<Integer> endGatewayItemSpeedOpt() {
        return speedOpt(
                "Item Glint Speed",
                "Controls the End Gateway overlay speed on items without using the normal Minecraft glint speed option.",
                7,
                () -> cfg().endGatewayItemGlintSpeed,
                v -> cfg().endGatewayItemGlintSpeed = v);
    }

    /**
     * Stored default 3000 is the top of the zoom range, so the slider starts at 100%.
     */
    private static Option<Integer> endGatewayItemZoomOpt() {
        return endGatewayItemZoomOpt(
                "Item Zoom",
                "Controls the End Gateway item texture zoom on items.",
                3000,
                () -> cfg().endGatewayItemZoom,
                v -> cfg().endGatewayItemZoom = v);
    }

    // ── Nether Portal options ─────────────────────────────────────────────────

    private static Option<Boolean> netherPortalItemOpt() {
        // Nether Portal overlay on items, off by default.
        return Option.<Boolean>createBuilder()
                .name(Component.literal("Enable on Items"))
                .description(OptionDescription.of(Component.literal("Shows the Nether Portal overlay on enchanted hand held items and other enchanted item renders.")))
                .binding(false,
                        () -> cfg().itemNetherPortalEffectEnabled,
                        v -> cfg().itemNetherPortalEffectEnabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    /**
     * Nether Portal overlay on armor, off by default.
     */
    private static Option<Boolean> netherPortalArmorOpt() {
        return Option.<Boolean>createBuilder()
                .name(Component.literal("Enable on Armor"))
                .description(OptionDescription.of(Component.literal("Shows the Nether Portal overlay on enchanted armor without replacing your armor glint texture.")))
                .binding(false,
                        () -> cfg().armorNetherPortalEffectEnabled,
                        v -> cfg().armorNetherPortalEffectEnabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    /**
     * Armor strength default 57 on the 0 to 100 slider.
     */
    private static Option<Integer> netherPortalVisibilityOpt() {
        return percentOpt(
                "Armor Strength",
                "Controls how strongly the Nether Portal effect shows through armor.",
                57,
                () -> cfg().netherPortalVisibility,
                v -> cfg().netherPortalVisibility = v);
    }

    /**
     * Item strength default 70.
     */
    private static Option<Integer> netherPortalItemStrengthOpt() {
        return percentOpt(
                "Item Strength",
                "Controls how strongly the Nether Portal effect shows through items.",
                70,
                () -> cfg().netherPortalItemStrength,
                v -> cfg().netherPortalItemStrength = v);
    }

    /**
     * Armor background default 0.
     */
    private static Option<Integer> netherPortalArmorBackgroundVisibilityOpt() {
        return percentOpt(
                "Armor Background Visibility",
                "Controls the dark background behind the Nether Portal overlay on armor.",
                0,
                () -> cfg().netherPortalBackgroundVisibility,
                v -> cfg().netherPortalBackgroundVisibility = v);
    }

    /**
     * Item background default 0.
     */
    private static Option<Integer> netherPortalItemBackgroundVisibilityOpt() {
        return percentOpt(
                "Item Background Visibility",
                "Controls the dark background behind the Nether Portal overlay on items.",
                0,
                () -> cfg().netherPortalItemBackgroundVisibility,
                v -> cfg().netherPortalItemBackgroundVisibility = v);
    }

    /**
     * Default 42 on the 0 to 200 speed slider.
     */
    private static Option<Integer> netherPortalItemSpeedOpt() {
        return speedOpt(
                "Item Glint Speed",
                "Controls the Nether Portal overlay speed on items without using the normal Minecraft glint speed option.",
                42,
                () -> cfg().netherPortalItemGlintSpeed,
                v -> cfg().netherPortalItemGlintSpeed = v);
    }

    /**
     * Stored default 36 is the top of this zoom range, so the slider starts at 100%.
     */
    private static Option<Integer> netherPortalItemZoomOpt() {
        return netherPortalItemZoomOpt(
                "Item Zoom",
                "Controls the Nether Portal item texture zoom on items.",
                36,
                () -> cfg().netherPortalItemZoom,
                v -> cfg().netherPortalItemZoom = v);
    }

    // ── Option factories ──────────────────────────────────────────────────────

    private static Option<Color> colorOpt(String name, String desc,
                                           int default_,
                                           Supplier<Integer> getter,
                                           Consumer<Integer> setter) {
        // The stored field is a plain int, so both directions convert: reading wraps it in a
        // Color, writing takes getRGB, and each keeps the low 24 RGB bits and ORs in 0xFF000000.
        // Example: a stored 0x00FF8800 is shown and saved back as 0xFFFF8800.
        return Option.<Color>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(new Color(default_, true),
                        () -> new Color(0xFF000000 | (getter.get() & 0x00FFFFFF), true),
                        v -> setter.accept(0xFF000000 | (v.getRGB() & 0x00FFFFFF)))
                .controller(opt -> ColorControllerBuilder.create(opt)
                        .allowAlpha(false))
                .build();
    }

    /**
     * Plain tick box bound directly to the supplied getter and setter, with no conversion.
     */
    private static Option<Boolean> boolOpt(String name, String desc,
                                            boolean default_,
                                            Supplier<Boolean> getter,
                                            Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    /**
     * Integer slider over the given inclusive min and max in steps of 1, labelled with the bare
     * number.
     */
    private static Option<Integer> limitOpt(String name, String desc,
                                             int default_, int min, int max,
                                             Supplier<Integer> getter,
                                             Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(min, max)
                        .step(1)
                        .formatValue(v -> Component.literal(String.valueOf(v))))
                .build();
    }

    /**
     * Intensity slider from 0 to 300, so values above 100% can be chosen; the label appends "%".
     */
    private static Option<Integer> bloomIntensityOpt(String name, String desc,
                                                      int default_,
                                                      Supplier<Integer> getter,
                                                      Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 300)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    /**
     * Spread slider from 1 to 100, so a spread of 0 cannot be picked here.
     */
    private static Option<Integer> bloomSpreadOpt(String name, String desc,
                                                   int default_,
                                                   Supplier<Integer> getter,
                                                   Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(1, 100)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    private static Option<Integer> bloomQualityOpt(String name, String desc,
                                                    int default_,
                                                    Supplier<Integer> getter,
                                                    Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(1, 4)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "x")))
                .build();
    }

    private static Option<Integer> performanceQualityOpt(String name, String desc,
                                                          int default_,
                                                          Supplier<Integer> getter,
                                                          Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 4)
                        .step(1)
                        .formatValue(v -> v == 0 ? Component.literal("0x") : Component.literal(v + "x")))
                .build();
    }

    /**
     * General 0 to 100 slider shown as a percentage, shared by the strength and background
     * options.
     */
    private static Option<Integer> percentOpt(String name, String desc,
                                               int default_,
                                               Supplier<Integer> getter,
                                               Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 100)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    /**
     * Speed slider from 0 to 200; 0 is reachable, as is double the 100 mark.
     */
    private static Option<Integer> speedOpt(String name, String desc,
                                             int default_,
                                             Supplier<Integer> getter,
                                             Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(default_, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 200)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    /**
     * The slider holds a 0 to 100 position while the config stores the zoom, so the default, the
     * getter and the setter all go through the two End Gateway converters. Example: a stored 1000
     * shows as 60, and leaving the slider at 60 saves 1000.
     */
    private static Option<Integer> endGatewayItemZoomOpt(String name, String desc,
                                                          int default_,
                                                          Supplier<Integer> getter,
                                                          Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(toEndGatewayItemZoomSlider(default_),
                        () -> toEndGatewayItemZoomSlider(getter.get()),
                        v -> setter.accept(fromEndGatewayItemZoomSlider(v)))
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 100)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    /**
     * Same pattern as the End Gateway zoom option, using the linear 1 to 36 converters; a stored
     * 18 shows as 49.
     */
    private static Option<Integer> netherPortalItemZoomOpt(String name, String desc,
                                                            int default_,
                                                            Supplier<Integer> getter,
                                                            Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(toNetherPortalItemZoomSlider(default_),
                        () -> toNetherPortalItemZoomSlider(getter.get()),
                        v -> setter.accept(fromNetherPortalItemZoomSlider(v)))
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 100)
                        .step(1)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    // Piecewise mapping: slider 0..50 covers zoom 1..500, slider 50..100 covers zoom 500..3000.
    private static int toEndGatewayItemZoomSlider(int zoom) {
        // Zoom 1 and below, including 0 and negatives, map to the left end of the slider.
        if (zoom <= 1) {
            return 0;
        }
        // Lower half, 10 zoom per slider step: zoom 250 gives round(25.0) = 25, and 500 gives 50.
        if (zoom <= 500) {
            return Math.max(0, Math.min(50, Math.round(zoom / 10.0f)));
        }
        // Anything at or above 3000 sits at the right end.
        if (zoom >= 3000) {
            return 100;
        }
        // Upper half, 50 zoom per step: zoom 1000 gives 50 + round(500 / 50.0) = 60; the clamps
        // keep the result within 50 to 100.
        return Math.max(50, Math.min(100, 50 + Math.round((zoom - 500) / 50.0f)));
    }

    /**
     * Inverse of the slider mapping, so saved values land on multiples of 10 up to 500 and on 500
     * plus multiples of 50 above it.
     */
    private static int fromEndGatewayItemZoomSlider(int percent) {
        // Slider 0 becomes zoom 1 rather than 0, so the smallest stored zoom from this slider is
        // 1.
        if (percent <= 0) {
            return 1;
        }
        // Example: slider 25 gives 250 and slider 1 gives 10; the max only matters for 0, which
        // the branch above already handles.
        if (percent <= 50) {
            return Math.max(1, percent * 10);
        }
        // The top slider stop always stores exactly 3000.
        if (percent >= 100) {
            return 3000;
        }
        // Example: slider 60 gives 500 + 10 * 50 = 1000, and slider 99 gives 2950.
        return 500 + ((percent - 50) * 50);
    }

    // Linear mapping between slider 0..100 and zoom 1..36.
    private static int toNetherPortalItemZoomSlider(int zoom) {
        // Zoom 1 and below map to slider 0.
        if (zoom <= 1) {
            return 0;
        }
        // Zoom 36 and above map to slider 100.
        if (zoom >= 36) {
            return 100;
        }
        // Each zoom step is 100 / 35 of a slider step: zoom 18 gives round(1700 / 35 = 48.57) =
        // 49.
        return Math.max(0, Math.min(100, Math.round(((zoom - 1) * 100.0f) / 35.0f)));
    }

    /**
     * Inverse of the Nether Portal slider mapping, returning whole zoom values from 1 to 36.
     */
    private static int fromNetherPortalItemZoomSlider(int percent) {
        // Slider 0 and below store zoom 1.
        if (percent <= 0) {
            return 1;
        }
        // Slider 100 and above store zoom 36.
        if (percent >= 100) {
            return 36;
        }
        // Example: slider 49 gives round(1 + 17.15) = 18, and slider 50 gives round(18.5) = 19,
        // since Math.round rounds halves up.
        return Math.max(1, Math.min(36, Math.round(1.0f + ((percent * 35.0f) / 100.0f))));
    }

    // ── Custom Glints folder group ────────────────────────────────────────────

    private static OptionGroup folderGroup(Screen parent) {
        // Three buttons only; none of them is bound to a config field, so none has a pending value
        // to save.
        return OptionGroup.createBuilder()
                .name(Component.literal("Folder & Rescan"))
                .description(OptionDescription.of(Component.literal("Drop PNG files into the Custom Glint folder and rescan.")))
                .option(ButtonOption.createBuilder()
                        .name(Component.literal("Open Glint Folder"))
                        .description(OptionDescription.of(Component.literal("Opens the folder where Custom Glint loads external PNG files.")))
                        .action((screen, button) -> CustomGlintAssetScanner.openGlintFolder())
                        .build())
                .option(ButtonOption.createBuilder()
                        .name(Component.literal("Get More Glints"))
                        .description(OptionDescription.of(Component.literal("Opens the Custom Glint Discord invite for more glints.")))
                        .action((screen, button) -> Util.getPlatform().openUri(URI.create(MORE_GLINTS_URL)))
                        .build())
                .option(ButtonOption.createBuilder()
                        .name(Component.literal("Rescan Glints"))
                        .description(OptionDescription.of(Component.literal("Reloads the folder and refreshes this screen.")))
                        .action((screen, button) -> {
                            // Rescans before rebuilding so that create's glint list includes files
                            // added since the screen opened, then applies the result to the
                            // textures at once.
                            CustomGlintAssetScanner.scanNow();
                            CustomGlintTextureController.apply();
                            Minecraft mc = Minecraft.getInstance();
                            // Rebuilding needs the client instance to swap screens, so nothing is
                            // rebuilt when it is null.
                            if (mc != null) {
                                // create runs the scan and beginEditing again, so the rebuilt
                                // screen starts from the editing state rather than from the old
                                // screen's pending values.
                                Screen rebuilt = create(parent);
                                // The cast relies on create returning the screen YACL generates;
                                // screen is the one the button was pressed on and holds the
                                // unsaved edits.
                                keepPendingValues(screen, (YACLScreen) rebuilt);
                                // Shows the rebuilt screen in place of the current one, keeping
                                // the original parent as its Back target.
                                mc.gui.setScreen(rebuilt);
                            }
                        })
                        .build())
                .build();
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    private static Option<String> glintTextureOpt(String name, String description,
                                                   CustomGlintSelections.GlintList list,
                                                   Supplier<String> cfgGetter,
                                                   Consumer<String> cfgSetter,
                                                   BiConsumer<Option<String>, String> listener) {
        // Defaults to "builtin:VANILLA". The getter passes the stored key and the list to
        // normalizeBoundKey before YACL shows it, and the setter stores the result of
        // normalizeKey, so the same normaliser is used here and in syncPendingValue.
        return Option.<String>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(description)))
                .binding("builtin:VANILLA",
                        () -> CustomGlintSelections.normalizeBoundKey(list, cfgGetter.get()),
                        v -> cfgSetter.accept(CustomGlintSelections.normalizeKey(v)))
                .listener(listener)
                .controller(opt -> CyclingListControllerBuilder.create(opt)
                        .values(list.keys())
                        .formatValue(v -> Component.literal(list.displayName(v))))
                .build();
    }

    // The rebuilt screen has the same options in the same order: carry over the edits that are not saved yet.
    @SuppressWarnings("unchecked")
    private static void keepPendingValues(YACLScreen from, YACLScreen to) {
        // Both lists come from the same create path, so they have the same length and order; index
        // i names the same option on both screens.
        List<Option<?>> edited = options(from);
        List<Option<?>> rebuilt = options(to);
        for (int i = 0; i < edited.size(); i++) {
            // Only options whose pending value differs from their bound value are copied, so
            // untouched options on the rebuilt screen keep the values they read from config.
            if (edited.get(i).changed()) {
                ((Option<Object>) rebuilt.get(i)).requestSet(edited.get(i).pendingValue());
            }
        }
    }

    /**
     * Flattens category, then group, then option in declared order; button options are included,
     * so positions match the full builder chain in create.
     */
    private static List<Option<?>> options(YACLScreen screen) {
        return screen.config.categories().stream()
                .flatMap(category -> category.groups().stream())
                .flatMap(group -> group.options().stream())
                .toList();
    }

    /**
     * A null option counts as unlinked, which covers a listener running before linkOption[0] has
     * been assigned.
     */
    private static boolean isLinked(Option<Boolean> linkOption) {
        return linkOption != null && Boolean.TRUE.equals(linkOption.pendingValue());
    }

    // Sets the pending value while flagging the sync so listeners don't echo it back.
    private static void syncPendingValue(Option<String> option, String value, boolean[] syncing) {
        // Guards the case where the other texture option has not been assigned yet.
        if (option == null) {
            return;
        }
        // Normalised before comparing, so two spellings that normalise to the same key count as
        // equal and do not trigger a set.
        String normalized = CustomGlintSelections.normalizeKey(value);
        // Skipping an equal value keeps requestSet, and with it the other option's listener, from
        // firing when nothing would change.
        if (normalized.equals(option.pendingValue())) {
            return;
        }
        // The flag is raised only around this one requestSet, so the listener it triggers returns
        // early instead of updating lastEdited or syncing back.
        syncing[0] = true;
        option.requestSet(normalized);
        syncing[0] = false;
    }

    /**
     * Setter for the item picker's binding; it reads the link flag from the config at the moment
     * it runs, not from the checkbox's pending value.
     */
    private static void setItemGlint(String key) {
        cfg().itemGlintTextureKey = key;
        if (cfg().linkedGlintTextures) {
            cfg().armorGlintTextureKey = key;
        }
    }

    /**
     * Armor counterpart of setItemGlint; when linked, whichever of the two setters runs last
     * decides the key both fields end up holding.
     */
    private static void setArmorGlint(String key) {
        cfg().armorGlintTextureKey = key;
        if (cfg().linkedGlintTextures) {
            cfg().itemGlintTextureKey = key;
        }
    }
}
