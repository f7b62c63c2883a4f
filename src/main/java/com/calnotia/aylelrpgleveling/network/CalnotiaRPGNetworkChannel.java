/*
 * Creates the mod's single Forge SimpleChannel when the class loads. Through registerPackets, it
 * binds each packet class to a numeric id, an encoder, a decoder and a handler. Ids come from the
 * static packetId counter, which starts at 0 and rises by one per registration, so a packet's id
 * is its position in the list: the 62 calls here use ids 0 to 61. Other code sends through the
 * public CHANNEL. registerPackets must run before any packet is sent or received. Client and
 * server must register the same classes in the same order, because only the numeric id travels
 * with each message to say which decoder to use.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.economy.network.PacketClientToServerRequestOpenMarket;
import com.calnotia.aylelrpgleveling.economy.network.PacketServerToClientSyncVanillaPrices;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Every member is static, so the channel and the id counter are shared by all code in the process
 * that touches this class.
 */
public class CalnotiaRPGNetworkChannel {
    /**
     * This string is exchanged during the connection handshake and compared for exact equality on
     * both sides, so a client and server holding different strings are refused. Because ids are
     * positional, any change to the registration list changes the wire format, and this string is
     * the only thing here that lets two builds with different lists be told apart.
     */
    private static final String PROTOCOL_VERSION = "40";
    /**
     * This is assigned once in the static block when the class is first used, so it already exists
     * before registerPackets or any sender reads it.
     */
    public static final SimpleChannel CHANNEL;
    /**
     * This is the next id to hand out. It is post-incremented in each call, so the first packet
     * gets 0 and the counter ends at 62. It is never reset, so a second run of registerPackets
     * would continue from 62 rather than reuse 0 to 61.
     */
    private static int packetId = 0;

    static {
        // The two strings form the channel id aylelrpgleveling:main. The supplier gives the local
        // version, and the two predicates judge the version reported by the remote client and the
        // remote server. String.equals accepts only the identical string, so a peer without this
        // channel also fails, since Forge reports that case with its own marker strings. As a
        // result the mod is required on both sides.
        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("aylelrpgleveling", "main"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals
        );
    }

    /**
     * No call passes a NetworkDirection, so Forge does not limit which side a packet may arrive
     * on; handlers must check that themselves, as the party-action handler does with its
     * null-sender test. Registration order is the wire contract: inserting, removing or reordering
     * a call shifts the id of every call after it.
     */
    public static void registerPackets() {
        // This call takes id 0. Each registerMessage call ties a class to its static encode,
        // decode and handle methods, and each class's decode must read back exactly what its
        // encode writes, in the same order.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncPlayerData.class,
                PacketServerToClientSyncPlayerData::encode,
                PacketServerToClientSyncPlayerData::decode,
                PacketServerToClientSyncPlayerData::handle
        );
        // Takes id 1; packetId is now 2.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestStatSpend.class,
                PacketClientToServerRequestStatSpend::encode,
                PacketClientToServerRequestStatSpend::decode,
                PacketClientToServerRequestStatSpend::handle
        );
        // Takes id 2.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncPlayerResources.class,
                PacketServerToClientSyncPlayerResources::encode,
                PacketServerToClientSyncPlayerResources::decode,
                PacketServerToClientSyncPlayerResources::handle
        );
        // Takes id 3.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncMobData.class,
                PacketServerToClientSyncMobData::encode,
                PacketServerToClientSyncMobData::decode,
                PacketServerToClientSyncMobData::handle
        );
        // Takes id 4.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncClassProgression.class,
                PacketServerToClientSyncClassProgression::encode,
                PacketServerToClientSyncClassProgression::decode,
                PacketServerToClientSyncClassProgression::handle
        );
        // Takes id 5.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestClassChange.class,
                PacketClientToServerRequestClassChange::encode,
                PacketClientToServerRequestClassChange::decode,
                PacketClientToServerRequestClassChange::handle
        );
        // Takes id 6.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncEquippedCard.class,
                PacketServerToClientSyncEquippedCard::encode,
                PacketServerToClientSyncEquippedCard::decode,
                PacketServerToClientSyncEquippedCard::handle
        );
        // Takes id 7.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestSync.class,
                PacketClientToServerRequestSync::encode,
                PacketClientToServerRequestSync::decode,
                PacketClientToServerRequestSync::handle
        );
        // Takes id 8.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncStatsConfig.class,
                PacketServerToClientSyncStatsConfig::encode,
                PacketServerToClientSyncStatsConfig::decode,
                PacketServerToClientSyncStatsConfig::handle
        );
        // Takes id 9.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestFusion.class,
                PacketClientToServerRequestFusion::encode,
                PacketClientToServerRequestFusion::decode,
                PacketClientToServerRequestFusion::handle
        );
        // Takes id 10.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestCastSkill.class,
                PacketClientToServerRequestCastSkill::encode,
                PacketClientToServerRequestCastSkill::decode,
                PacketClientToServerRequestCastSkill::handle
        );
        // Takes id 11.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerAssignSkillToSlot.class,
                PacketClientToServerAssignSkillToSlot::encode,
                PacketClientToServerAssignSkillToSlot::decode,
                PacketClientToServerAssignSkillToSlot::handle
        );
        // Takes id 12.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncSkillSlots.class,
                PacketServerToClientSyncSkillSlots::encode,
                PacketServerToClientSyncSkillSlots::decode,
                PacketServerToClientSyncSkillSlots::handle
        );
        // Takes id 13.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestSellItem.class,
                PacketClientToServerRequestSellItem::encode,
                PacketClientToServerRequestSellItem::decode,
                PacketClientToServerRequestSellItem::handle
        );
        // Takes id 14.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestTopCustomers.class,
                PacketClientToServerRequestTopCustomers::encode,
                PacketClientToServerRequestTopCustomers::decode,
                PacketClientToServerRequestTopCustomers::handle
        );
        // Takes id 15, directly after the request registered at 14.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncTopCustomers.class,
                PacketServerToClientSyncTopCustomers::encode,
                PacketServerToClientSyncTopCustomers::decode,
                PacketServerToClientSyncTopCustomers::handle
        );
        // Takes id 16.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestClassRanking.class,
                PacketClientToServerRequestClassRanking::encode,
                PacketClientToServerRequestClassRanking::decode,
                PacketClientToServerRequestClassRanking::handle
        );
        // Takes id 17.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncClassRanking.class,
                PacketServerToClientSyncClassRanking::encode,
                PacketServerToClientSyncClassRanking::decode,
                PacketServerToClientSyncClassRanking::handle
        );
        // Takes id 18. This class and the next come from the economy network package through this
        // file's imports, while the rest resolve within this package. The package a class lives in
        // plays no part in its id; only its place in this list does.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncVanillaPrices.class,
                PacketServerToClientSyncVanillaPrices::encode,
                PacketServerToClientSyncVanillaPrices::decode,
                PacketServerToClientSyncVanillaPrices::handle
        );
        // Takes id 19.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestOpenMarket.class,
                PacketClientToServerRequestOpenMarket::encode,
                PacketClientToServerRequestOpenMarket::decode,
                PacketClientToServerRequestOpenMarket::handle
        );
        // Takes id 20.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestWorldFeatPage.class,
                PacketClientToServerRequestWorldFeatPage::encode,
                PacketClientToServerRequestWorldFeatPage::decode,
                PacketClientToServerRequestWorldFeatPage::handle
        );
        // Takes id 21.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncWorldFeatPage.class,
                PacketServerToClientSyncWorldFeatPage::encode,
                PacketServerToClientSyncWorldFeatPage::decode,
                PacketServerToClientSyncWorldFeatPage::handle
        );
        // Takes id 22.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientPaladinAngelicProtectionEffect.class,
                PacketServerToClientPaladinAngelicProtectionEffect::encode,
                PacketServerToClientPaladinAngelicProtectionEffect::decode,
                PacketServerToClientPaladinAngelicProtectionEffect::handle
        );
        // Takes id 23.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncEquipmentSetDefinitions.class,
                PacketServerToClientSyncEquipmentSetDefinitions::encode,
                PacketServerToClientSyncEquipmentSetDefinitions::decode,
                PacketServerToClientSyncEquipmentSetDefinitions::handle
        );
        // Takes id 24.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSpellBeamEffect.class,
                PacketServerToClientSpellBeamEffect::encode,
                PacketServerToClientSpellBeamEffect::decode,
                PacketServerToClientSpellBeamEffect::handle
        );
        // Takes id 25.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientMageEauDefensiveWaveEffect.class,
                PacketServerToClientMageEauDefensiveWaveEffect::encode,
                PacketServerToClientMageEauDefensiveWaveEffect::decode,
                PacketServerToClientMageEauDefensiveWaveEffect::handle
        );
        // Takes id 26.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerStaffAutoAttack.class,
                PacketClientToServerStaffAutoAttack::encode,
                PacketClientToServerStaffAutoAttack::decode,
                PacketClientToServerStaffAutoAttack::handle
        );
        // Takes id 27, the last before the party block. The section comments that follow are only
        // labels and do not affect numbering.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncActivePotionPotencies.class,
                PacketServerToClientSyncActivePotionPotencies::encode,
                PacketServerToClientSyncActivePotionPotencies::decode,
                PacketServerToClientSyncActivePotionPotencies::handle
        );
        // ── Party system ──────────────────────────────────────────────────────
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncParty.class,
                PacketServerToClientSyncParty::encode,
                PacketServerToClientSyncParty::decode,
                PacketServerToClientSyncParty::handle
        );
        // Takes id 29, since the call just above took 28. The encode, decode and handle methods
        // used here are those of PacketClientToServerPartyAction.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerPartyAction.class,
                PacketClientToServerPartyAction::encode,
                PacketClientToServerPartyAction::decode,
                PacketClientToServerPartyAction::handle
        );
        // Takes id 30. The fear, shield, aura and first kill-ranking calls that follow take 31 to
        // 34.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncPartyMemberStatus.class,
                PacketServerToClientSyncPartyMemberStatus::encode,
                PacketServerToClientSyncPartyMemberStatus::decode,
                PacketServerToClientSyncPartyMemberStatus::handle
        );
        // ── Fear effect ───────────────────────────────────────────────────────
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientFearState.class,
                PacketServerToClientFearState::encode,
                PacketServerToClientFearState::decode,
                PacketServerToClientFearState::handle
        );
        // ── Barrier / shield sync ─────────────────────────────────────────────
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncEntityShield.class,
                PacketServerToClientSyncEntityShield::encode,
                PacketServerToClientSyncEntityShield::decode,
                PacketServerToClientSyncEntityShield::handle
        );
        // ── Bard aura pulse VFX ───────────────────────────────────────────────
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientBardAuraPulseEffect.class,
                PacketServerToClientBardAuraPulseEffect::encode,
                PacketServerToClientBardAuraPulseEffect::decode,
                PacketServerToClientBardAuraPulseEffect::handle
        );
        // ── Class kill rankings ────────────────────────────────────────────────
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestClassKillRanking.class,
                PacketClientToServerRequestClassKillRanking::encode,
                PacketClientToServerRequestClassKillRanking::decode,
                PacketClientToServerRequestClassKillRanking::handle
        );
        // Takes id 35.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncClassKillRanking.class,
                PacketServerToClientSyncClassKillRanking::encode,
                PacketServerToClientSyncClassKillRanking::decode,
                PacketServerToClientSyncClassKillRanking::handle
        );
        // Takes id 36.
        CHANNEL.registerMessage(
                packetId++,
                PacketClientToServerRequestItemSourceContents.class,
                PacketClientToServerRequestItemSourceContents::encode,
                PacketClientToServerRequestItemSourceContents::decode,
                PacketClientToServerRequestItemSourceContents::handle
        );
        // Takes id 37.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientSyncItemSourceContents.class,
                PacketServerToClientSyncItemSourceContents::encode,
                PacketServerToClientSyncItemSourceContents::decode,
                PacketServerToClientSyncItemSourceContents::handle
        );
        // Takes id 38.
        CHANNEL.registerMessage(
                packetId++,
                PacketServerToClientArcherHunterEyeStacks.class,
                PacketServerToClientArcherHunterEyeStacks::encode,
                PacketServerToClientArcherHunterEyeStacks::decode,
                PacketServerToClientArcherHunterEyeStacks::handle
        );
        // Takes id 39. From here on the arguments are packed onto fewer lines, which is only
        // formatting; it is the same five-argument registerMessage call.
        CHANNEL.registerMessage(packetId++, PacketServerToClientSyncNpcNotoriety.class,
                PacketServerToClientSyncNpcNotoriety::encode,
                PacketServerToClientSyncNpcNotoriety::decode,
                PacketServerToClientSyncNpcNotoriety::handle);
        // Takes id 40.
        CHANNEL.registerMessage(packetId++, PacketClientToServerRequestAldricRumorData.class,
                PacketClientToServerRequestAldricRumorData::encode,
                PacketClientToServerRequestAldricRumorData::decode,
                PacketClientToServerRequestAldricRumorData::handle);
        // Takes id 41.
        CHANNEL.registerMessage(packetId++, PacketServerToClientAldricRumorData.class,
                PacketServerToClientAldricRumorData::encode,
                PacketServerToClientAldricRumorData::decode,
                PacketServerToClientAldricRumorData::handle);
        // Takes id 42.
        CHANNEL.registerMessage(packetId++, PacketServerToClientAldricSaleReaction.class,
                PacketServerToClientAldricSaleReaction::encode,
                PacketServerToClientAldricSaleReaction::decode,
                PacketServerToClientAldricSaleReaction::handle);
        // Takes id 43.
        CHANNEL.registerMessage(packetId++, PacketServerToClientTauntState.class,
                PacketServerToClientTauntState::encode,
                PacketServerToClientTauntState::decode,
                PacketServerToClientTauntState::handle);
        // Takes id 44.
        CHANNEL.registerMessage(packetId++, PacketClientToServerRequestDamageMeter.class,
                PacketClientToServerRequestDamageMeter::encode,
                PacketClientToServerRequestDamageMeter::decode,
                PacketClientToServerRequestDamageMeter::handle);
        // Takes id 45.
        CHANNEL.registerMessage(packetId++, PacketServerToClientDamageMeterData.class,
                PacketServerToClientDamageMeterData::encode,
                PacketServerToClientDamageMeterData::decode,
                PacketServerToClientDamageMeterData::handle);
        // Takes id 46. The shield-burst call after the next heading takes 47.
        CHANNEL.registerMessage(packetId++, PacketServerToClientDummyDamageNumber.class,
                PacketServerToClientDummyDamageNumber::encode,
                PacketServerToClientDummyDamageNumber::decode,
                PacketServerToClientDummyDamageNumber::handle);
        // ── Shield burst + charm ─────────────────────────────────────────────
        CHANNEL.registerMessage(packetId++, PacketServerToClientShieldBurstEffect.class,
                PacketServerToClientShieldBurstEffect::encode,
                PacketServerToClientShieldBurstEffect::decode,
                PacketServerToClientShieldBurstEffect::handle);
        // Takes id 48.
        CHANNEL.registerMessage(packetId++, PacketServerToClientCharmState.class,
                PacketServerToClientCharmState::encode,
                PacketServerToClientCharmState::decode,
                PacketServerToClientCharmState::handle);
        // ── Thief thread marks + riposte dagger ──────────────────────────────
        CHANNEL.registerMessage(packetId++, PacketServerToClientThiefThreadMarks.class,
                PacketServerToClientThiefThreadMarks::encode,
                PacketServerToClientThiefThreadMarks::decode,
                PacketServerToClientThiefThreadMarks::handle);
        // Takes id 50, since the thread-marks call just above took 49.
        CHANNEL.registerMessage(packetId++, PacketServerToClientThiefRiposteDagger.class,
                PacketServerToClientThiefRiposteDagger::encode,
                PacketServerToClientThiefRiposteDagger::decode,
                PacketServerToClientThiefRiposteDagger::handle);
        // ── Frost state ──────────────────────────────────────────────────────
        CHANNEL.registerMessage(packetId++, PacketServerToClientFrostState.class,
                PacketServerToClientFrostState::encode,
                PacketServerToClientFrostState::decode,
                PacketServerToClientFrostState::handle);
        // ── Angel wings state ────────────────────────────────────────────────
        CHANNEL.registerMessage(packetId++, PacketServerToClientAngelWingsState.class,
                PacketServerToClientAngelWingsState::encode,
                PacketServerToClientAngelWingsState::decode,
                PacketServerToClientAngelWingsState::handle);
        // Takes id 53, since the frost and angel-wings calls above took 51 and 52.
        CHANNEL.registerMessage(packetId++, PacketClientToServerRequestItemSourceSnapshot.class,
                PacketClientToServerRequestItemSourceSnapshot::encode,
                PacketClientToServerRequestItemSourceSnapshot::decode,
                PacketClientToServerRequestItemSourceSnapshot::handle);
        // Takes id 54.
        CHANNEL.registerMessage(packetId++, PacketServerToClientSyncItemSourceSnapshot.class,
                PacketServerToClientSyncItemSourceSnapshot::encode,
                PacketServerToClientSyncItemSourceSnapshot::decode,
                PacketServerToClientSyncItemSourceSnapshot::handle);
        // Takes id 55.
        CHANNEL.registerMessage(packetId++, PacketServerToClientCombatFloatingText.class,
                PacketServerToClientCombatFloatingText::encode,
                PacketServerToClientCombatFloatingText::decode,
                PacketServerToClientCombatFloatingText::handle);
        // Takes id 56.
        CHANNEL.registerMessage(packetId++, PacketServerToClientSyncBossBarAndRankDisplay.class,
                PacketServerToClientSyncBossBarAndRankDisplay::encode,
                PacketServerToClientSyncBossBarAndRankDisplay::decode,
                PacketServerToClientSyncBossBarAndRankDisplay::handle);
        // Takes id 57.
        CHANNEL.registerMessage(packetId++, PacketClientToServerRequestNpcNotorietyPage.class,
                PacketClientToServerRequestNpcNotorietyPage::encode,
                PacketClientToServerRequestNpcNotorietyPage::decode,
                PacketClientToServerRequestNpcNotorietyPage::handle);
        // Takes id 58.
        CHANNEL.registerMessage(packetId++, PacketServerToClientNpcNotorietyPage.class,
                PacketServerToClientNpcNotorietyPage::encode,
                PacketServerToClientNpcNotorietyPage::decode,
                PacketServerToClientNpcNotorietyPage::handle);
        // Takes id 59.
        CHANNEL.registerMessage(packetId++, PacketServerToClientShowXpGainLine.class,
                PacketServerToClientShowXpGainLine::encode,
                PacketServerToClientShowXpGainLine::decode,
                PacketServerToClientShowXpGainLine::handle);
        // Takes id 60.
        CHANNEL.registerMessage(packetId++, PacketClientToServerTargetLockAction.class,
                PacketClientToServerTargetLockAction::encode,
                PacketClientToServerTargetLockAction::decode,
                PacketClientToServerTargetLockAction::handle);
        // Takes id 61, the last. A packet appended after this one would get 62 and leave every
        // existing id unchanged, unlike an insertion earlier in the list.
        CHANNEL.registerMessage(packetId++, PacketServerToClientSyncLockedTargets.class,
                PacketServerToClientSyncLockedTargets::encode,
                PacketServerToClientSyncLockedTargets::decode,
                PacketServerToClientSyncLockedTargets::handle);
    }
}
