/*
 * Checks the Recommendation Letter, which draws a class card when used, and the name and tooltip
 * of a class card. The letter test uses one letter from a stack of two, then empties the letter's
 * card sources in the notoriety reward config, reloads it and uses a letter again, expecting the
 * letter to be kept and no card added; the file is restored and reloaded in finally. The card test
 * builds a tier 3 VOLEUR_CARD and assembles its tooltip as the client would, from the item's own
 * lines and the tooltip event, then compares the text with the card definition.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyRewardConfigLoader;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.client.Screens.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Recommendation Letter's draw and a class card's name and tooltip. */
class CardItemTest {

    @AfterEach
    void logout() {
        // Each test logs in through TestPlayers, so all of them are logged out afterwards.
        TestPlayers.logoutAll();
    }

    /**
     * Counts inventory slots whose item is a class card, not cards: a stack of two counts once.
     */
    private static int cardsIn(ServerPlayer player) {
        int cards = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_41720_() instanceof ClassCardItem) cards++;
        }
        return cards;
    }

    /** Puts two letters in the main hand and uses them once, as a right click does. */
    private static ItemStack useALetter(ServerPlayer player) {
        ItemStack letters = new ItemStack(ModItems.RECOMMENDATION_LETTER.get(), 2);
        player.m_8061_(EquipmentSlot.MAINHAND, letters);
        // The item's use method is called with the player's level, the player and the main hand,
        // as a right click would; the same stack is returned so the caller can count the letters
        // left.
        letters.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        return letters;
    }

    @Test
    void aLetterDrawsACardAndIsKeptWhenNoSourceOffersOne() throws Exception {
        TestHost.start();
        ServerPlayer player = TestPlayers.login("LetterReader");
        int from = player.messages().size();

        ItemStack letters = useALetter(player);

        // One of the two letters is spent and exactly one card is added.
        assertEquals(1, letters.m_41613_());
        assertEquals(1, cardsIn(player));
        assertTrue(TestHost.told(player, from).contains("chat.aylelrpgleveling.recommendation_letter.picked"));

        Path file = TestHost.configFile("npc_notoriety_rewards.json");
        String original = Files.readString(file);
        JsonObject edited = JsonParser.parseString(original).getAsJsonObject();
        // An empty card_sources array under strange_letter leaves the draw nothing to offer.
        edited.getAsJsonObject("strange_letter").add("card_sources", new JsonArray());
        Files.writeString(file, edited.toString());
        try {
            // Reloading after the write makes the edit take effect.
            NpcNotorietyRewardConfigLoader.createOrMergeDefaultConfig();
            from = player.messages().size();
            letters = useALetter(player);
            // With no source the letter is kept: the stack stays at 2 and the card count stays at
            // 1 from the first draw, with a no_cards message instead.
            assertEquals(2, letters.m_41613_());
            assertEquals(1, cardsIn(player));
            assertTrue(TestHost.told(player, from).contains("message.aylelrpgleveling.recommendation_letter.no_cards"));
        } finally {
            // Restoring and reloading means later tests see the original sources.
            Files.writeString(file, original);
            NpcNotorietyRewardConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void aCardShowsItsTierInItsNameAndItsRarityStatsConversionsAndSkillsInItsTooltip() {
        Launcher host = TestHost.start();
        ClassCardItem item = (ClassCardItem) ModItems.VOLEUR_CARD.get();
        // Makes a tier 3 card; the definition read back from the stack supplies every expected
        // value below.
        ItemStack card = item.createCard(3);
        IClassCard def = ClassCardItem.getClassCard(card);

        List<Component> lines = new ArrayList<>();
        lines.add(card.m_41786_());
        card.m_41720_().m_7373_(card, host.client.f_91073_, lines, () -> false);
        host.post(new ItemTooltipEvent(card, host.client.f_91074_, lines, () -> false));
        List<String> text = lines.stream().map(Component::getString).toList();

        // The name shows the tier as " +3" after the translated class name.
        assertEquals(tr(def.getTranslationKey()) + " +3", text.get(0));
        assertTrue(text.contains(tr("tooltip.aylelrpgleveling.rarity_label") + def.getRarity().getTranslatedName().getString()), text.toString());
        // The collection number is shown padded to three digits, 006 for this card.
        assertTrue(text.contains(tr("tooltip.aylelrpgleveling.card.collection_number") + "006"), text.toString());
        // The agility bonus at tier 3 must be positive and appear as an indented "  + N name"
        // line.
        int agility = def.getStatBonuses(3).getOrDefault(MajorStatType.AGILITE, 0);
        assertTrue(agility > 0);
        assertTrue(text.contains("  + " + agility + " " + tr(MajorStatType.AGILITE.getTranslationKey())), text.toString());
        assertTrue(text.contains(tr("tooltip.aylelrpgleveling.card.class_conversions")), text.toString());
        List<IClassSkill> skills = def.getSkillsForTier(3);
        assertFalse(skills.isEmpty());
        // Every skill unlocked at tier 3 must have its translated name on some tooltip line.
        for (IClassSkill skill : skills) {
            assertTrue(text.stream().anyMatch(l -> l.contains(tr(skill.getNameKey()))), skill.getNameKey() + " in " + text);
        }
    }
}
