/*
 * Draws a row of countdowns just above the hotbar, one per registered effect that the local player
 * currently has. register adds an entry, and each GUI render pass walks the entries from left to
 * right. Each entry draws an item icon followed by the remaining time. The text is cached per
 * entry and rebuilt only when the displayed second changes.
 */
package com.calnotia.aylelrpgleveling.client.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Timer générique affiché AU-DESSUS de la hotbar pour n'importe quel {@link MobEffect}
 * enregistré — icône (item) fournie à l'enregistrement + temps restant (h:mm:ss ou m:ss).
 * Les entrées sans effet actif sont ignorées. Couleur d'avertissement sous 60 s.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class BoostEffectTimerHudRenderer {

    /**
     * The one-element arrays act as mutable per-entry caches inside an immutable record.
     * lastSecond starts at -1, so the first frame always formats the text.
     */
    private record Entry(Supplier<MobEffect> effect, Supplier<ItemStack> icon,
                         long[] lastSecond, String[] text) {}

    /**
     * A copy-on-write list lets register add entries while a render pass is iterating, without a
     * concurrent-modification failure.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private static final int ICON = 12;
    private static final int GAP = 6;
    private static final int C_TEXT = 0xFFEDE0C0;
    private static final int C_TEXT_WARN = 0xFFFF6A50;

    private BoostEffectTimerHudRenderer() {}

    /** Enregistre un effet boost à surveiller (idempotent par instance de fournisseur). */
    public static void register(Supplier<MobEffect> effect, Supplier<ItemStack> icon) {
        if (effect == null || icon == null) return;
        for (Entry e : ENTRIES) {
            // This compares supplier identity, so two distinct supplier objects for the same
            // effect both get registered.
            if (e.effect() == effect) return;
        }
        ENTRIES.add(new Entry(effect, icon, new long[]{-1L}, new String[]{""}));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (ENTRIES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;

        GuiGraphics g = event.getGuiGraphics();
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // Starts at the hotbar's left edge, which is half of a 182-wide bar left of centre, and
        // sits above it.
        int x = screenW / 2 - 91;
        int y = screenH - 41;

        for (Entry entry : ENTRIES) {
            MobEffect effect = entry.effect().get();
            MobEffectInstance active = effect == null ? null : mc.f_91074_.m_21124_(effect);
            if (active == null) continue;
            long seconds = Math.max(0L, active.m_19557_() / 20L);
            if (seconds != entry.lastSecond()[0]) {
                entry.lastSecond()[0] = seconds;
                entry.text()[0] = format(seconds);
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0.0F);
            // Scaling the item by 0.75 keeps it near the ICON width that the text offset assumes.
            g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
            g.m_280480_(entry.icon().get(), 0, 0);
            g.m_280168_().m_85849_();
            String text = entry.text()[0];
            g.m_280056_(mc.f_91062_, text, x + ICON + 2, y + 2,
                    seconds < 60L ? C_TEXT_WARN : C_TEXT, true);
            // Advances by icon, 2 px, text width and GAP, so an entry whose text is 20 px wide
            // shifts the next entry by 40.
            x += ICON + 2 + mc.f_91062_.m_92895_(text) + GAP;
        }
    }

    private static String format(long seconds) {
        long h = seconds / 3600L;
        long m = (seconds % 3600L) / 60L;
        long s = seconds % 60L;
        // For example, 3725 s gives 1:02:05 and 65 s gives 1:05.
        return h > 0L
                ? String.format("%d:%02d:%02d", h, m, s)
                : String.format("%d:%02d", m, s);
    }
}
