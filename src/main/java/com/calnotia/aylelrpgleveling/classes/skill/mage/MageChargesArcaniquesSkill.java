package com.calnotia.aylelrpgleveling.classes.skill.mage;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.MageConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.classes.tier.MageSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientArcherHunterEyeStacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Mage skill — <b>Charges Arcaniques</b> (passive).
 *
 * <p>Charges are granted through {@link #addCharges} (capped at the configured maximum). Each
 * charge <b>raises your spell damage</b> while <b>increasing the mana cost</b> of further spells.
 * The charges <b>fade</b> once no spell has been cast for the configured duration.</p>
 *
 * <p>State is kept <b>server-side</b> per player; the charge count, duration and cap are sent to
 * the player's client whenever they change.</p>
 *
 * <p>Per-charge values scale with the skill level and come from {@link MageConfigLoader}.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class MageChargesArcaniquesSkill implements IPassiveSkill {

    public static final MageChargesArcaniquesSkill INSTANCE = new MageChargesArcaniquesSkill();

    public static final String ID = "mage.charges_arcaniques";
    private static final String NAME = "skill.aylelrpgleveling.mage.charges_arcaniques.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return MageSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return MageSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Server-side charge state of one player. */
    private static final class ChargeState {
        /**
         * Never negative. It rises only in addCharges, capped at getChargesMax there, and drops to
         * 0 on expiry or consume.
         */
        int charges;
        /**
         * Tick of the mage's <b>last spell</b> (or charge grant). The charges expire once it is
         * older than the decay duration.
         * <p>Always a server tick count value.</p>
         */
        int lastSpellTick = Integer.MIN_VALUE;
    }

    /** Per-player (server-side) charges. */
    private static final Map<UUID, ChargeState> STATES = new HashMap<>();

    /**
     * Damage multiplier to apply to the mage's spell: {@code 1 + charges *
     * getChargesDamagePercentPerCharge(skillLevel) / 100}, {@code 1.0} with no charges or no skill.
     * <b>Side effect:</b> resets the decay clock, and resyncs the client once per tick while
     * charges are held.
     */
    public static double spellDamageMultiplier(ServerPlayer mage) {
        int skillLevel = skillLevelOf(mage);
        if (skillLevel <= 0) return 1.0;
        // The current server tick, the same clock stored in lastSpellTick.
        int now = mage.f_8924_.m_129921_();
        ChargeState st = STATES.get(mage.m_20148_());
        // A player who was never granted a charge has no entry, and reading does not create one.
        if (st == null) return 1.0;
        // Expire first so stale charges do not boost this spell.
        expireIfNeeded(st, now);
        // Example: 3 charges at 10% per charge give 1.30. Expiry runs first, so faded charges add
        // nothing.
        double mult = 1.0 + st.charges * MageConfigLoader.getChargesDamagePercentPerCharge(skillLevel) / 100.0;
        // Resync the client only when charges are held and this is the first spell in this tick.
        // The spell then resets the decay clock.
        boolean add = st.charges > 0 && st.lastSpellTick != now;
        // Set even with zero charges; expiry only acts on held charges, so this has no effect
        // then.
        st.lastSpellTick = now;
        if (add) syncAndMarkForHunter(mage, st.charges);
        return mult;
    }

    /**
     * Grants {@code +n} charges (capped at the configured maximum) and refreshes the decay timer.
     * Returns the <b>new total</b>; when the mage has no skill or {@code n <= 0}, nothing is granted
     * and the current count is returned.
     */
    public static int addCharges(ServerPlayer mage, int n) {
        // Nothing is created or synced for a non-positive grant.
        if (n <= 0) return getCharges(mage);
        int skillLevel = skillLevelOf(mage);
        if (skillLevel <= 0) return getCharges(mage);
        int now = mage.f_8924_.m_129921_();
        // State is created only here, when a grant actually happens.
        ChargeState st = STATES.computeIfAbsent(mage.m_20148_(), u -> new ChargeState());
        expireIfNeeded(st, now); // settle any stale charges first
        // Example: cap 5, 4 held, +3 gives 5.
        st.charges = Math.min(MageConfigLoader.getChargesMax(), st.charges + n);
        st.lastSpellTick = now; // every grant restarts the decay clock
        // Synced on every grant, even when the cap leaves the count unchanged.
        syncAndMarkForHunter(mage, st.charges);
        return st.charges;
    }

    /** Current charge count for {@code mage}, after applying fade-out. */
    public static int getCharges(ServerPlayer mage) {
        ChargeState st = STATES.get(mage.m_20148_());
        if (st == null) return 0;
        // May zero expired charges as a side effect; expiry alone never sends a packet.
        expireIfNeeded(st, mage.f_8924_.m_129921_());
        return st.charges;
    }

    /**
     * <b>Resets</b> every charge and returns how many were held (0 if none). The client is only
     * synced when charges were actually held.
     */
    public static int consumeCharges(ServerPlayer mage) {
        ChargeState st = STATES.get(mage.m_20148_());
        if (st == null) return 0;
        // Charges that already faded count as not held: 0 is returned and no packet is sent.
        expireIfNeeded(st, mage.f_8924_.m_129921_());
        int held = st.charges;
        if (held > 0) {
            // lastSpellTick is left as is. It only matters again after a grant, which sets it.
            st.charges = 0;
            syncAndMarkForHunter(mage, 0);
        }
        return held;
    }

    /**
     * Mana-cost multiplier for the next spell, rising per charge. Reads the current stack without
     * changing it.
     *
     * @param mage the casting player (server side)
     * @return {@code 1.0} + per-charge bonus; {@code 1.0} with no charges/no skill
     */
    public static double manaCostMultiplier(ServerPlayer mage) {
        int skillLevel = skillLevelOf(mage);
        if (skillLevel <= 0) return 1.0;
        // Goes through getCharges so faded charges do not raise the cost. Example: 2 charges at
        // 15% give 1.30.
        int charges = getCharges(mage);
        return 1.0 + charges * MageConfigLoader.getChargesManaCostPercentPerCharge(skillLevel) / 100.0;
    }

    /**
     * charges > 0 is tested first. Charges only become positive in addCharges, which also sets
     * lastSpellTick, so the Integer.MIN_VALUE start value never enters the subtraction, where it
     * would overflow.
     */
    private static void expireIfNeeded(ChargeState st, int now) {
        // Fade-out rule: if the mage has not cast for the configured duration, the charges
        // dissipate. Measured from the last spell so it is refreshed on every cast.
        if (st.charges > 0 && now - st.lastSpellTick >= MageConfigLoader.getChargesDurationTicks()) {
            // Inclusive bound: with a 100-tick duration and a last spell at tick 1000, charges are
            // gone from tick 1100.
            st.charges = 0;
        }
    }

    /**
     * Package-private so other mage skills can read this skill's level from the equipped card.
     */
    static int skillLevelOf(ServerPlayer player) {
        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (data == null) return 0;
        ItemStack card = data.getEquippedCardStack();
        if (card == null || card.m_41619_()) return 0;
        return ClassCardItem.getSkillLevel(card, ID);
    }

    /** Sends the charge count, decay duration and cap to the mage's client. */
    private static void syncAndMarkForHunter(ServerPlayer mage, int charges) {
        // Sent only to this player; other clients never receive the state.
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> mage),
                new PacketServerToClientArcherHunterEyeStacks(
                        (byte) 1, charges,
                        MageConfigLoader.getChargesDurationTicks(),
                        MageConfigLoader.getChargesMax()));
    }

    /** Drop a player's charge state on death (no charges after a respawn). */
    @SubscribeEvent
    public static void onPlayerDeathClearCharges(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The entry is removed either way. The client is told about zero only when charges were
        // held.
        ChargeState st = STATES.remove(player.m_20148_());
        if (st != null && st.charges > 0) {
            syncAndMarkForHunter(player, 0);
        }
    }

    /** Drop a player's charge state on disconnect so {@code STATES} does not keep one entry per player. */
    @SubscribeEvent
    public static void onPlayerLoggedOutForgetCharges(PlayerEvent.PlayerLoggedOutEvent event) {
        // No packet here, since the player is leaving.
        STATES.remove(event.getEntity().m_20148_());
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        return List.of(
                Component.m_237110_("skill.aylelrpgleveling.mage.charges_arcaniques.desc",
                        MageConfigLoader.getChargesMax(),
                        MageEauFaveurDesFlotsSkill.format(MageConfigLoader.getChargesDamagePercentPerCharge(skillLevel)),
                        MageEauFaveurDesFlotsSkill.format(MageConfigLoader.getChargesManaCostPercentPerCharge(skillLevel)),
                        MageEauFaveurDesFlotsSkill.format(MageConfigLoader.getChargesDurationTicks() / 20.0))
        );
    }

    @Override public Class<? extends Event> getTriggerEventClass() { return Event.class; }
    @Override public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {}
}
