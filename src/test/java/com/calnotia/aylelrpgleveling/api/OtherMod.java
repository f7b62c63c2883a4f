package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IActiveSkill;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassChange;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;

/**
 * Plays another mod built on this one's API: its class card (registered in ClassCardRegistry, with
 * its own card item) offering an active skill of its own, as such a mod would ship them.
 */
public final class OtherMod {
    public static final String CARD_ID = "othermod_pyromancer";
    public static final String SKILL_ID = "othermod_fireburst";
    public static final FireBurst SKILL = new FireBurst();
    public static final Card CARD = new Card();
    private static CardItem cardItem;

    private OtherMod() {
    }

    /** The other mod's active skill: 5 mana, a 3-tick cast, 40 ticks of cooldown; counts what it completed. */
    public static final class FireBurst implements IActiveSkill {
        public final Map<UUID, Integer> completed = new ConcurrentHashMap<>();

        @Override public String getId() { return SKILL_ID; }
        @Override public String getNameKey() { return "othermod.skill.fireburst"; }
        @Override public int getRequiredTier() { return 1; }
        @Override public List<Component> getDescription(int skillLevel, PlayerRPGData data) {
            return List.of(Component.m_237113_("Burst of fire"));
        }
        @Override public int getManaCost() { return 5; }
        @Override public int getCastDurationTicks() { return 3; }
        @Override public int getMaxActiveInstances(int skillLevel) { return 1; }
        @Override public void onCastComplete(ServerPlayer player) { completed.merge(player.m_20148_(), 1, Integer::sum); }
        @Override public int getCooldownTicks() { return 40; }
    }

    public static final class Card implements IClassCard {
        @Override public String getCardId() { return CARD_ID; }
        @Override public String getTranslationKey() { return "othermod.card.pyromancer"; }
        @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.RARE; }
        @Override public Map<MajorStatType, Integer> getStatBonuses(int classLevel) { return Map.of(MajorStatType.INTELLIGENCE, 2); }
        @Override public int getMaxClassLevel(int classLevel) { return classLevel * 10; }
        @Override public List<IClassSkill> getSkillsForTier(int classLevel) { return List.of(SKILL); }
    }

    public static final class CardItem extends ClassCardItem {
        @Override public String getCardId() { return CARD_ID; }
    }

    /** Registers the card and its item once per JVM, as the other mod's setup would. */
    public static synchronized CardItem register() {
        if (cardItem == null) {
            ClassCardRegistry.register(CARD);
            cardItem = new CardItem();
            ForgeRegistries.ITEMS.register(new ResourceLocation("othermod", "pyromancer_card"), cardItem);
        }
        return cardItem;
    }

    /**
     * Runs {@code play} with the in-process client playing as {@code player} (its packets sent as
     * that player and the server's replies delivered to it), then gives the client back to the
     * host's player and resyncs it.
     */
    public static void asClient(Launcher host, ServerPlayer player, Runnable play) {
        SimpleChannel.localClientPlayer = () -> player;
        try {
            play.run();
        } finally {
            SimpleChannel.localClientPlayer = () -> host.player;
            PlayerRPGLevelManager.syncFullPlayerStateToClient(host.player);
        }
    }

    /** The player takes the card in inventory slot 20 and equips it through the Grimoire's class-change packet. */
    public static void equipCard(ServerPlayer player) {
        player.m_150109_().f_35974_.set(20, register().createCard(1));
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestClassChange(20));
    }
}
