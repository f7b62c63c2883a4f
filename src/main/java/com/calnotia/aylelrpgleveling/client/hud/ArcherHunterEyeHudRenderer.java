package com.calnotia.aylelrpgleveling.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the Forge bus for the client only; all state below is static and shared by the two
 * handlers and receive.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public final class ArcherHunterEyeHudRenderer {

    private static final ResourceLocation ICON =
            new ResourceLocation("aylelrpgleveling", "textures/gui/hud/oeil_du_chasseur.png");
    private static final ResourceLocation ICON_MAX =
            new ResourceLocation("aylelrpgleveling", "textures/gui/hud/oeil_du_chasseur_max.png");
    private static final ResourceLocation ICON_CHARGES =
            new ResourceLocation("aylelrpgleveling", "textures/gui/charges_arcaniques.png");
    private static final ResourceLocation ICON_CHARGES_MAX =
            new ResourceLocation("aylelrpgleveling", "textures/gui/charges_arcaniques_max.png");
    /** Chiffre des charges arcaniques au max : rose. */
    private static final int C_NUMBER_MAX_CHARGES = 0xFFFF7AE0;

    private static final int SIZE = 20;
    /** Demi-largeur de la hotbar vanilla. */
    private static final int HOTBAR_HALF_W = 91;
    /** Écart entre l'icône et le bord de la hotbar (px écran). */
    private static final int MARGIN = 4;
    /** Offset supplémentaire quand la main principale est la DROITE (slot offhand visible à gauche de la hotbar). */
    private static final int OFFHAND_SLOT_W = 29;

    /** Texte des charges : neutre. */
    private static final int C_NUMBER = 0xFFFFFFFF;
    /** Texte des charges au max : orange. */
    private static final int C_NUMBER_MAX = 0xFFFFA850;
    /** Voile noir semi-transparent de la jauge. */
    private static final int C_VEIL = 0xB0000000;

    /** Kind courant : {@code 0} = œil du chasseur (défaut), {@code 1} = charges arcaniques. */
    private static byte iconKind;

    private static int stacks;
    /**
     * Holds 5 only until the first receive; after that it is always at least 1.
     */
    private static int maxStacks = 5;
    private static long durationMs;
    private static long expiresAtMs;

    private ArcherHunterEyeHudRenderer() {}

    /** Reçoit l'état "charges / œil du chasseur" du serveur et redémarre la jauge. */
    public static void receive(byte newIconKind, int newStacks, int durationTicks, int newMaxStacks) {
        iconKind = newIconKind;
        // A negative stack count becomes 0, which hides the icon on the next frame.
        stacks = Math.max(0, newStacks);
        maxStacks = Math.max(1, newMaxStacks);
        // Ticks to milliseconds at 50 ms per tick, e.g. 100 ticks → 5000 ms. The floor of 1 ms
        // keeps the division in onRenderGui away from zero; a zero or negative duration gives a
        // gauge that expires almost at once.
        durationMs = Math.max(1L, durationTicks * 50L);
        // Must use the same clock as onRenderGui, since expiry and the veil fraction both compare
        // against it.
        expiresAtMs = Util.m_137550_() + durationMs;
    }

    @SubscribeEvent
    public static void onLoggingOutClear(ClientPlayerNetworkEvent.LoggingOut event) {
        // Zeroing stacks is enough to hide the icon; every other field is overwritten by the next
        // receive.
        stacks = 0;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (stacks <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) return;

        long now = Util.m_137550_();
        // Expiry zeroes stacks, so later frames return at the first check until a new receive
        // arrives.
        if (now >= expiresAtMs) {
            stacks = 0;
            return;
        }
        // E.g. durationMs 5000 with 1250 ms left gives 0.25, so the veil covers three quarters of
        // the icon.
        float remaining = (float) (expiresAtMs - now) / (float) durationMs; // 1.0 → 0.0

        GuiGraphics g = event.getGuiGraphics();
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // Puts the icon's right edge MARGIN px left of the hotbar: on a 427 px wide screen, 213 -
        // 91 - 4 - 20 = 98.
        int x = screenW / 2 - HOTBAR_HALF_W - MARGIN - SIZE;
        // The extra OFFHAND_SLOT_W shift applies only when both tests pass.
        if (!mc.f_91074_.m_21206_().m_41619_() && mc.f_91074_.m_5737_() == HumanoidArm.RIGHT) {
            x -= OFFHAND_SLOT_W;
        }
        int y = screenH - SIZE - 1;

        // Reaching or exceeding maxStacks switches both the icon and the number colour.
        boolean full = stacks >= maxStacks;
        boolean charges = iconKind == 1;
        ResourceLocation icon = charges
                ? (full ? ICON_CHARGES_MAX : ICON_CHARGES)
                : (full ? ICON_MAX : ICON);
        g.m_280163_(icon, x, y, 0.0F, 0.0F, SIZE, SIZE, SIZE, SIZE);

        // The clamp keeps the elapsed fraction from going below 0.
        drawElapsedVeil(g, x, y, 1.0F - Math.min(1.0F, remaining));

        // Nombre bas-droite, par-dessus le voile.
        String text = String.valueOf(stacks);
        g.m_280168_().m_85836_();
        // Raising z by 200 draws the number over the icon and veil; the pop below restores the
        // pose for later HUD layers.
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        // Right-aligned to the icon's right edge, in its bottom 8 px.
        g.m_280056_(mc.f_91062_, text,
                x + SIZE - mc.f_91062_.m_92895_(text),
                y + SIZE - 8,
                full ? (charges ? C_NUMBER_MAX_CHARGES : C_NUMBER_MAX) : C_NUMBER, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Jauge « horloge » : un voile noir semi-transparent part de 12h et couvre, dans le sens
     * horaire, la part écoulée de la durée.
     *
     * Contour CARRÉ (et non arc circulaire) : les sommets du ventilateur suivent les 4 bords
     * de l'icône, avec un sommet à chaque coin franchi.
     */
    private static void drawElapsedVeil(GuiGraphics g, int x, int y, float elapsed) {
        // Nothing has elapsed right after receive, so no fan is built.
        if (elapsed <= 0.0F) return;
        final float h = SIZE * 0.5F;
        float cx = x + h; // centre réel de l'icône
        float cy = y + h;
        // E.g. elapsed 0.3 → 108°, a little past 3 o'clock.
        float endAngle = Math.min(1.0F, elapsed) * 360.0F; // 0 = départ 12h, sens horaire

        // Alpha from the top byte of C_VEIL: 0xB0 = 176, about 0.69.
        final float a = (C_VEIL >>> 24 & 0xFF) / 255.0F;
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the fan shows whatever its winding; it is turned back on after the
        // draw.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        // Sommet central.
        buf.m_252986_(m, cx, cy, 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a).m_5752_();
        // Départ à 12h (milieu du bord supérieur).
        float[] p0 = squareEdgePoint(0.0F, h);
        buf.m_252986_(m, cx + p0[0], cy + p0[1], 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a).m_5752_();
        // Corners sit at 45°, 135°, 225° and 315°. Each corner before endAngle becomes a vertex,
        // so the veil follows the square: endAngle 100 gives vertices at 0°, 45° and 100°.
        for (int ang = 45; ang < 360; ang += 90) {
            if (ang >= endAngle) break;
            float[] p = squareEdgePoint(ang, h);
            buf.m_252986_(m, cx + p[0], cy + p[1], 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a).m_5752_();
        }
        // The last vertex lands exactly on the end angle; at 360° it coincides with the start.
        float[] pe = squareEdgePoint(endAngle, h);
        buf.m_252986_(m, cx + pe[0], cy + pe[1], 0.0F).m_85950_(0.0F, 0.0F, 0.0F, a).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Point du contour carré (demi-côté = {@code halfSide}) le long du rayon d'angle
     *  {@code degrees} (0 = haut, sens horaire) : le rayon est prolongé jusqu'au bord
     *  du carré plutôt que jusqu'à un cercle inscrit. */
    private static float[] squareEdgePoint(float degrees, float halfSide) {
        double r = Math.toRadians(degrees);
        double dx = Math.sin(r);
        double dy = -Math.cos(r);
        // Dividing by the larger component stretches the unit ray to the square's edge. At 45°
        // both are about 0.707, giving the corner (10, -10); at 0° it gives (0, -10). The divisor
        // is never zero, since sine and cosine are never both 0.
        double scale = halfSide / Math.max(Math.abs(dx), Math.abs(dy));
        return new float[]{(float) (dx * scale), (float) (dy * scale)};
    }
}
