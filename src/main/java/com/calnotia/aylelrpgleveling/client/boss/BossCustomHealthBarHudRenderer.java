package com.calnotia.aylelrpgleveling.client.boss;

import com.calnotia.aylelrpgleveling.client.mob.MobRPGClientCache;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncBossBarAndRankDisplay;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-side HUD renderer for the custom health bars of styled bosses.
 * Replaces the vanilla boss overlay for those bosses with a stacked list of up to
 * {@link #MAX_BARS} custom bars, nearest first, one per boss within its {@code barRadius}.
 * Each bar shows a head icon, a name and level line, the health bar with a ghost trail,
 * the HP text and an optional place / respawn subtitle.
 *
 * Bosses without a bar style keep the vanilla bar. The bar hides when a boss is out of
 * {@code barRadius} and returns when it comes back.
 *
 * {@link #getReservedHeight()} exposes the vertical space used by the stacked bars.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BossCustomHealthBarHudRenderer {

    private BossCustomHealthBarHudRenderer() {}

    /** Max simultaneous bars. Farthest beyond this is clipped. */
    private static final int MAX_BARS = 3;
    /** Side of the head box (square) in px. */
    private static final int HEAD = 22;
    private static final int BAR_W = 182;
    private static final int BAR_H = 11;
    /** Horizontal gap between the head box and the bar. */
    private static final int GAP = 4;
    /** Vertical pitch between stacked bars. */
    private static final int ROW_H = HEAD + GAP + 8;

    /** Y of the top bar. */
    private static final int TOP = 4;

    /** Ticks the ghost trail holds before draining (damage just taken). */
    private static final int GHOST_HOLD_TICKS = 15;
    /** Ghost drain per tick, as a fraction of max health, when no new damage has landed. */
    private static final float GHOST_DECAY_PER_TICK = 0.015f;

    private record Visible(LivingEntity entity, PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle style,
            String entityId) {}

    /** Per-boss ghost trail (keyed by entity id so it follows the boss across slot changes). */
    private static final class Ghost {
        float lastHp;
        float ghostHp;
        int hold;
    }

    private static final List<Visible> VISIBLE = new ArrayList<>();
    private static final Map<Integer, Ghost> GHOSTS = new HashMap<>();
    /** Entity type translation keys of everything we manage (for vanilla suppression). */
    private static final Set<String> MANAGED_NAME_KEYS = new HashSet<>();
    /** Resolved plain-text names of managed bosses (fallback match). */
    private static final Set<String> MANAGED_NAMES = new HashSet<>();

    // =====================================================================
    // Layout reservation
    // =====================================================================

    /** Vertical space taken by the stacked bars (0 = no bars). */
    public static int getReservedHeight() {
        // Rows start at TOP, so an empty list reserves nothing rather than TOP alone. With two
        // bars: ROW_H = 22 + 4 + 8 = 34, so 4 + 2 * 34 = 72 px.
        return VISIBLE.isEmpty() ? 0 : TOP + VISIBLE.size() * ROW_H;
    }

    // =====================================================================
    // Per-tick: find managed bosses in radius + ghost-health trail
    // =====================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // All three collections are rebuilt from scratch each tick. A boss dropped from the
        // server's list loses both its bar and vanilla suppression on the next tick.
        VISIBLE.clear();
        MANAGED_NAME_KEYS.clear();
        MANAGED_NAMES.clear();
        // With either client handle null, nothing is visible or managed, and ghost trails are
        // dropped too.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { GHOSTS.clear(); return; }

        // Range is per-boss (barRadius from its style), so resolve each server-flagged
        // boss and check distance individually inside the loop.
        Set<Integer> bosses = MobRPGClientCache.bossIds();
        // With no flagged bosses, ghost trails are dropped as well, so a returning boss starts
        // with no trail.
        if (bosses.isEmpty()) { GHOSTS.clear(); return; }

        // Resolve every managed boss (fed by the server) to its registry style. Bosses without
        // a style keep the vanilla bar.
        for (int id : bosses) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (!(e instanceof LivingEntity living) || !living.m_6084_()) continue;
            net.minecraft.resources.ResourceLocation key =
                    ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
            String entityId = key == null ? null : key.toString();
            PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle style =
                    BossBarAndRankDisplayClientCache.getStyle(entityId);
            if (style == null) continue; // no style → vanilla bar
            // Managed by us regardless of range → vanilla suppression keys on these.
            MANAGED_NAME_KEYS.add(living.m_6095_().m_20675_());
            MANAGED_NAMES.add(living.m_5446_().getString());
            // Individual HUD visibility is distance-gated to THIS boss's barRadius.
            double r = style.barRadius();
            // Squared distances are compared with r * r, so no square root is needed. For example,
            // a radius of 64 admits a squared distance up to 4096.
            if (mc.f_91074_.m_20280_(living) <= r * r) VISIBLE.add(new Visible(living, style, entityId));
        }
        // Nearest first, cap MAX_BARS.
        VISIBLE.sort((a, b) -> Double.compare(mc.f_91074_.m_20280_(a.entity()), mc.f_91074_.m_20280_(b.entity())));
        while (VISIBLE.size() > MAX_BARS) VISIBLE.remove(VISIBLE.size() - 1);

        // Prune ghosts for bosses no longer visible (out of range / despawned / past the cap).
        GHOSTS.keySet().removeIf(id -> VISIBLE.stream().noneMatch(v -> v.entity().m_19879_() == id));

        // Update ghost trail per visible boss.
        for (Visible v : VISIBLE) {
            LivingEntity e = v.entity();
            float hp = e.m_21223_();
            // A new ghost starts equal to current health, so nothing trails on first sight.
            Ghost g = GHOSTS.computeIfAbsent(e.m_19879_(), k -> {
                Ghost fresh = new Ghost();
                fresh.lastHp = hp;
                fresh.ghostHp = hp;
                return fresh;
            });
            // Damage taken this tick → restart the hold timer; heals snap instantly.
            if (hp < g.lastHp) g.hold = GHOST_HOLD_TICKS;
            if (hp > g.ghostHp) g.ghostHp = hp;
            if (g.hold > 0) {
                g.hold--;
            } else {
                // The drain is 1.5% of max health per tick and never goes below current health.
                // With max 200 that is 3 HP per tick, so a 30 HP hit drains in 10 ticks after the
                // hold.
                g.ghostHp = Math.max(hp, g.ghostHp - e.m_21233_() * GHOST_DECAY_PER_TICK);
            }
            // This is stored only after the comparisons above, so the next tick detects damage
            // against this tick's value.
            g.lastHp = hp;
        }
    }

    // =====================================================================
    // Suppress the vanilla boss overlay ONLY for bespoke bosses
    // =====================================================================

    @SubscribeEvent
    public static void onVanillaBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Nothing is managed this tick, so every vanilla bar is left as is.
        if (MANAGED_NAME_KEYS.isEmpty()) return;

        Component name = event.getBossEvent().m_18861_();
        // The match uses the translation key first. The plain-text name is a fallback for bars
        // whose name is not a translatable component.
        boolean managed = name.m_214077_() instanceof TranslatableContents t
                && MANAGED_NAME_KEYS.contains(t.m_237508_());
        if (!managed) managed = MANAGED_NAMES.contains(name.getString());
        if (!managed) return;

        event.setCanceled(true);
        // Zero increment means the cancelled bar takes no vertical space in the vanilla overlay.
        event.setIncrement(0);
    }

    // =====================================================================
    // Render the stacked bars
    // =====================================================================

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (VISIBLE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int screenW = mc.m_91268_().m_85445_();

        int totalW = HEAD + GAP + BAR_W;
        // The head and bar are centred together. For example, screenW 427 and totalW 208 give x0 =
        // 109.
        int x0 = (screenW - totalW) / 2;
        int barX = x0 + HEAD + GAP;

        for (int i = 0; i < VISIBLE.size(); i++) {
            Visible v = VISIBLE.get(i);
            LivingEntity boss = v.entity();
            PacketServerToClientSyncBossBarAndRankDisplay.BossBarStyle style = v.style();
            int y0 = TOP + i * ROW_H;
            int hy = y0 + 2; // slight inset so the head aligns with the bar body

            // ---- Head box --------------------------------------------------------------
            g.m_280509_(x0 - 1, hy - 1, x0 + HEAD + 1, hy + HEAD + 1, 0xFF000000); // outline
            g.m_280509_(x0, hy, x0 + HEAD, hy + HEAD, style.frame());              // frame
            g.m_280509_(x0 + 1, hy + 1, x0 + HEAD - 1, hy + HEAD - 1, style.background()); // inset
            drawHead(g, style.head(), x0 + 1, hy + 1, HEAD - 2);

            // ---- Name and level (top line) -------------------------------------------
            MobRPGClientCache.MobClientData nlData = MobRPGClientCache.get(boss.m_19879_());
            String nameLine = Component
                    .m_237110_("aylelrpgleveling.bossbar.name_level",
                            boss.m_5446_().getString(), nlData.level).getString();
            g.m_280056_(font, nameLine, barX, y0, style.text(), true);

            // ---- Bar graphics --------------------------------------------------------
            float max = Math.max(1f, boss.m_21233_());
            float hp = Math.max(0f, Math.min(boss.m_21223_(), max));
            Ghost ghostRef = GHOSTS.get(boss.m_19879_());
            // The ghost is clamped between current health and max. A boss without a ghost entry
            // shows no trail.
            float ghostHp = ghostRef == null ? hp : Math.max(hp, Math.min(ghostRef.ghostHp, max));

            int by = y0 + 10;
            g.m_280509_(barX - 1, by - 1, barX + BAR_W + 1, by + BAR_H + 1, 0xFF000000); // outline
            g.m_280509_(barX, by, barX + BAR_W, by + BAR_H, style.frame());              // frame
            int ix = barX + 1, iy = by + 1, iw = BAR_W - 2, ih = BAR_H - 2;
            g.m_280509_(ix, iy, ix + iw, iy + ih, style.background());                   // empty end

            // For example, iw 180 with 50 of 200 HP gives a 45 px fill.
            int fillW = Math.round(iw * hp / max);
            int ghostW = Math.round(iw * ghostHp / max);
            if (ghostW > fillW) {
                // fading trail: same hue, semi-transparent, between fill and ghost edges
                g.m_280509_(ix + fillW, iy, ix + ghostW, iy + ih,
                        (style.ghost() & 0x00FFFFFF) | 0xC0000000);
            }
            if (fillW > 0) {
                // vertical gradient from style.fill() to style.fillDark()
                g.m_280024_(ix, iy, ix + fillW, iy + ih, style.fill(), style.fillDark());
            }

            // ---- HP text (always-white centered on the bar) --------------------------
            String hpText = Component
                    .m_237110_("aylelrpgleveling.bossbar.hp",
                            groupThousands((long) Math.ceil(hp)),
                            groupThousands((long) Math.ceil(max))).getString();
            g.m_280056_(font, hpText, barX + BAR_W / 2 - font.m_92895_(hpText) / 2, by + 2,
                    0xFFFFFFFF, true);

            // Non-returning bosses have no respawn to count down to, so blank the timer.
            double respawn = MobRPGClientCache.isNonReturningBoss(v.entity().m_19879_())
                    ? 0d : style.respawnMinutes();
            String subtitle = subtitle(v.entityId(), respawn);
            if (!subtitle.isEmpty()) {
                // Scaled-down bottom line so it never crowds the bar.
                final float SUB_SCALE = 0.75f;
                // The push/pop pair keeps the translate and 0.75 scale from leaking into later GUI
                // draws. Drawing at -width / 2 centres the text on the translated point.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(barX + BAR_W / 2f, by + BAR_H + 3, 0);
                g.m_280168_().m_85841_(SUB_SCALE, SUB_SCALE, 1f);
                g.m_280056_(font, subtitle, -font.m_92895_(subtitle) / 2, 0, 0xFFC8C8C8, true);
                g.m_280168_().m_85849_();
            }
        }
    }

    /** Draws the boss head icon from its texture layers; unparsable textures are skipped. */
    private static void drawHead(GuiGraphics g, List<MobScalingConfigLoader.BossHeadLayer> layers,
                                 int x, int y, int size) {
        // An empty layer list returns before touching blend state.
        if (layers.isEmpty()) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (var layer : layers) {
            // A null result means the texture string did not parse, and that layer alone is
            // skipped.
            ResourceLocation tex = ResourceLocation.m_135820_(layer.texture());
            if (tex == null) continue;
            // Layer offsets and sizes are fractions of the box. For example, size 20 with x 0.25
            // gives a 5 px offset. Sizes never drop below 1 px.
            int dx = x + Math.round(layer.x() * size);
            int dy = y + Math.round(layer.y() * size);
            int dw = Math.max(1, Math.round(layer.dw() * size));
            int dh = Math.max(1, Math.round(layer.dh() * size));
            g.m_280411_(tex, dx, dy, dw, dh, layer.u(), layer.v(), layer.w(), layer.h(),
                    layer.texW(), layer.texH());
        }
        RenderSystem.disableBlend();
    }

    /** "<place> · <respawn>", omitting a part when unconfigured. */
    private static String subtitle(String entityId, double respawnMinutes) {
        // For example, "modid:boss" becomes "aylelrpgleveling.bossbar.place.modid.boss".
        String placeKey = "aylelrpgleveling.bossbar.place." + entityId.replace(':', '.');
        String place = Component.m_237115_(placeKey).getString();
        // A missing translation resolves to the key itself, and that is how an unconfigured place
        // is detected.
        if (place.equals(placeKey)) place = ""; // translation missing → skip the line part

        String respawn = "";
        // Minutes are rounded: 89.6 gives 90, shown with the hours_minutes key as 1 h 30 m.
        // Anything under 0.5 gives no respawn part.
        long minutes = Math.round(respawnMinutes);
        if (minutes > 0) {
            long h = minutes / 60, m = minutes % 60;
            String duration;
            if (h == 0) duration = Component
                    .m_237110_("aylelrpgleveling.bossbar.duration.minutes", m).getString();
            else if (m == 0) duration = Component
                    .m_237110_("aylelrpgleveling.bossbar.duration.hours", h).getString();
            else duration = Component
                    .m_237110_("aylelrpgleveling.bossbar.duration.hours_minutes", h, m).getString();
            respawn = Component
                    .m_237110_("aylelrpgleveling.bossbar.respawn", duration).getString();
        }
        if (place.isEmpty()) return respawn;
        if (respawn.isEmpty()) return place;
        return place + " \u00B7 " + respawn;
    }

    /** Groups digits in threes with the localized separator. */
    private static String groupThousands(long value) {
        String sep = Component
                .m_237115_("aylelrpgleveling.bossbar.thousands_separator").getString();
        String s = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A separator goes before each digit that leaves a multiple of three digits. For
            // example, 1234567 with "," gives "1,234,567".
            if (i > 0 && (s.length() - i) % 3 == 0) out.append(sep);
            out.append(s.charAt(i));
        }
        return value < 0 ? "-" + out : out.toString();
    }

    /**
     * Clearing everything at logout stops one session's bosses from being drawn or suppressed in
     * the next.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        VISIBLE.clear();
        GHOSTS.clear();
        MANAGED_NAME_KEYS.clear();
        MANAGED_NAMES.clear();
    }
}
