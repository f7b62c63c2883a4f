// Stand-in for Minecraft's GuiGraphics: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * A frame's 2D drawing: shapes and images are dropped, every string drawn is kept (with where it
 * lands on screen) so a run or a test can read what a screen or the HUD shows.
 */
public class GuiGraphics {
    /**
     * A string drawn: as given (x, y in the current pose), where it lands on screen, its colour,
     * and whether it lies inside the current clip (a string wholly clipped away is not seen).
     */
    public record DrawnText(String text, int x, int y, int screenX, int screenY, int color, boolean visible) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();

    /** A frame on a GUI of the given scaled size. */
    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** Every string drawn so far, in drawing order. */
    public List<DrawnText> texts() {
        return Collections.unmodifiableList(texts);
    }

    /** The strings drawn so far and not clipped away, in drawing order. */
    public List<String> visibleStrings() {
        List<String> out = new ArrayList<>();
        for (DrawnText t : texts) {
            if (t.visible()) out.add(t.text());
        }
        return out;
    }

    // guiWidth
    public int m_280182_() {
        return guiWidth;
    }

    // guiHeight
    public int m_280206_() {
        return guiHeight;
    }

    // pose
    public PoseStack m_280168_() {
        return pose;
    }

    // flush
    public void m_280262_() {
    }

    // fill
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    // fillGradient
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    // enableScissor
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] r = screenRect(x1, y1, x2, y2);
        int[] outer = scissors.peekLast();
        if (outer != null) {
            r = new int[]{Math.max(r[0], outer[0]), Math.max(r[1], outer[1]),
                    Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.addLast(r);
    }

    // disableScissor
    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    // blit (texture region scaled 1:1)
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int texWidth, int texHeight) {
    }

    // blit (texture region stretched)
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
    }

    // renderItem
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    // drawString (String)
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        keep(text, x, y, color);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    // drawString (Component)
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    // drawString (FormattedCharSequence)
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, Font.textOf(text), x, y, color, shadow);
    }

    // drawCenteredString (Component)
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        m_280056_(font, s, centerX - font.m_92895_(s) / 2, y, color, true);
    }

    // renderTooltip (Component)
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        tooltip(font, List.of(text.getString()), mouseX, mouseY);
    }

    // renderComponentTooltip
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<String> strings = new ArrayList<>();
        for (Component line : lines) {
            strings.add(line.getString());
        }
        tooltip(font, strings, mouseX, mouseY);
    }

    // renderTooltip (ItemStack): its name
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        // The game's item tooltip: the name, the item's own lines, then Forge's ItemTooltipEvent.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.world.item.TooltipFlag flag = () -> false;
        stack.m_41720_().m_7373_(stack, mc == null ? null : mc.f_91073_, lines, flag);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(
                stack, mc == null ? null : mc.f_91074_, lines, flag));
        List<String> text = new ArrayList<>();
        for (Component line : lines) {
            text.add(line.getString());
        }
        tooltip(font, text, mouseX, mouseY);
    }

    private void tooltip(Font font, List<String> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int x = mouseX + 12;
        int y = mouseY - 12;
        for (int i = 0; i < lines.size(); i++) {
            keep(lines.get(i), x, y, 0xFFFFFFFF);
            y += i == 0 ? 12 : 10;
        }
    }

    private void keep(String text, int x, int y, int color) {
        Vector4f at = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0.0F, 1.0F));
        int sx = Math.round(at.x());
        int sy = Math.round(at.y());
        boolean visible = true;
        int[] clip = scissors.peekLast();
        if (clip != null) {
            visible = sx < clip[2] && sy < clip[3] && sy + 8 > clip[1] && sx + Font.CHAR_WIDTH * text.length() > clip[0];
        }
        texts.add(new DrawnText(text, x, y, sx, sy, color, visible));
    }

    private int[] screenRect(int x1, int y1, int x2, int y2) {
        Vector4f a = pose.m_85850_().m_252922_().transform(new Vector4f(x1, y1, 0.0F, 1.0F));
        Vector4f b = pose.m_85850_().m_252922_().transform(new Vector4f(x2, y2, 0.0F, 1.0F));
        return new int[]{Math.round(Math.min(a.x(), b.x())), Math.round(Math.min(a.y(), b.y())),
                Math.round(Math.max(a.x(), b.x())), Math.round(Math.max(a.y(), b.y()))};
    }
}
