package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.config.NpcNotorietyCommonConfigLoader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the NPC Notoriety menu page needs on open: the point-earning lines, the per-rarity
 * weights and the unlock rows, sent from the server to the client.
 *
 * <p>Text is sent as a key plus positional args, stringified for the wire and translated on the
 * client.
 */
public record NpcNotorietyPageSpec(
    List<Line> earnLines,
    int[] rarityWeights,
    String unlocksTitleKey,
    List<Unlock> unlocks) {

    /**
     * Caps on encoded and decoded collection sizes, so a packet cannot claim a huge list and force
     * allocation.
     */
    private static final int MAX_LINES = 32;
    /**
     * Args past this count are dropped on encode and ignored on decode.
     */
    private static final int MAX_ARGS = 8;

    /** One translated line: a lang key and its positional format args, stringified for the wire. */
    public record Line(String key, List<String> args) {
        /**
         * Every arg goes through String.valueOf, so a null arg becomes the text "null".
         */
        public static Line of(String key, Object... args) {
            List<String> list = new ArrayList<>(args.length);
            for (Object arg : args) list.add(String.valueOf(arg));
            return new Line(key, List.copyOf(list));
        }
    }

    /** One earnable reward: a title line and the text it grants, both translatable. */
    public record Unlock(Line label, Line condition, int requiredLevel) {}

    /**
     * Builds a spec with one milestone unlock row per entry of {@code milestones}, each labelled
     * with its level and the shared milestone text.
     */
    public static NpcNotorietyPageSpec withGreetingMilestones(
        List<Line> earnLines, int[] rarityWeights, int[] milestones) {
        // One row per milestone, in the given order; a repeated level gives a repeated row.
        List<Unlock> unlocks = new ArrayList<>();
        for (int lvl : milestones) {
            unlocks.add(new Unlock(
                Line.of("gui.aylelrpgleveling.notoriety_page.milestone", lvl),
                Line.of("gui.aylelrpgleveling.notoriety_page.milestone_text"),
                lvl));
        }
        // List.copyOf rejects null elements, and the returned lists are unmodifiable.
        return new NpcNotorietyPageSpec(List.copyOf(earnLines), rarityWeights,
            "gui.aylelrpgleveling.notoriety_page.milestones_title", List.copyOf(unlocks));
    }

    /** The core's per-rarity point values, capped to int for the page packet. */
    public static int[] commonRarityPoints() {
        // out[i] holds the points for RARITIES[i], so the page relies on that order.
        String[] rarities = NpcNotorietyCommonConfigLoader.RARITIES;
        int[] out = new int[rarities.length];
        for (int i = 0; i < rarities.length; i++) {
            // Values above Integer.MAX_VALUE are capped there rather than wrapped by the int cast.
            out[i] = (int) Math.min(Integer.MAX_VALUE, NpcNotorietyCommonConfigLoader.getRarityPoints(rarities[i]));
        }
        return out;
    }

    /**
     * A fusion earn line whose args are filled from the core's fusion config: the card count and
     * the failure chance in percent.
     */
    public static Line fusionEarnLine(String key) {
        // The fraction becomes a whole percent; 0.125 gives 13, since Math.round rounds half up.
        return Line.of(key,
            NpcNotorietyCommonConfigLoader.getFusionCardCount(),
            Math.round(NpcNotorietyCommonConfigLoader.getFusionFailureFraction() * 100.0));
    }

    public void encode(FriendlyByteBuf buf) {
        // The written count and the loop bound use the same cap, so lines past MAX_LINES are
        // dropped without error.
        buf.m_130130_(Math.min(earnLines.size(), MAX_LINES));
        for (int i = 0; i < Math.min(earnLines.size(), MAX_LINES); i++) writeLine(buf, earnLines.get(i));
        // decode reads this array with a limit of 16 entries, so weights must stay within that.
        buf.m_130089_(rarityWeights);
        // The field order here must match decode exactly; strings are capped at 128 on both sides.
        buf.m_130072_(unlocksTitleKey, 128);
        buf.m_130130_(Math.min(unlocks.size(), MAX_LINES));
        for (int i = 0; i < Math.min(unlocks.size(), MAX_LINES); i++) {
            Unlock u = unlocks.get(i);
            writeLine(buf, u.label());
            writeLine(buf, u.condition());
            buf.m_130130_(u.requiredLevel());
        }
    }

    public static NpcNotorietyPageSpec decode(FriendlyByteBuf buf) {
        // The claimed count is capped before allocating.
        int lines = Math.min(buf.m_130242_(), MAX_LINES);
        List<Line> earn = new ArrayList<>(lines);
        for (int i = 0; i < lines; i++) earn.add(readLine(buf));
        // The 16-entry limit must cover every weights array encode sends.
        int[] weights = buf.m_130116_(16);
        String title = buf.m_130136_(128);
        int count = Math.min(buf.m_130242_(), MAX_LINES);
        List<Unlock> unlocks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Line label = readLine(buf);
            Line condition = readLine(buf);
            unlocks.add(new Unlock(label, condition, buf.m_130242_()));
        }
        return new NpcNotorietyPageSpec(List.copyOf(earn), weights, title, List.copyOf(unlocks));
    }

    public static void writeLine(FriendlyByteBuf buf, Line line) {
        buf.m_130072_(line.key(), 128);
        // readLine caps arg count and string lengths the same way: the key at 128 characters and
        // each arg at 64.
        int n = Math.min(line.args().size(), MAX_ARGS);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(line.args().get(i), 64);
    }

    public static Line readLine(FriendlyByteBuf buf) {
        String key = buf.m_130136_(128);
        int n = Math.min(buf.m_130242_(), MAX_ARGS);
        List<String> args = new ArrayList<>(n);
        for (int i = 0; i < n; i++) args.add(buf.m_130136_(64));
        return new Line(key, List.copyOf(args));
    }
}
