/*
 * Tracks a per-player stack count, keyed by UUID in STATES, that raises outgoing damage.
 * applyAndStack returns a multiplier from the stacks held before the current hit and then adds a
 * stack. stackOnly adds a stack without computing a multiplier, and grantExtraStacks adds several
 * at once. Each entry point first clears stacks that have outlived the configured duration, then
 * sends the new count, duration and cap to the player's client. Stacks are cleared only when one
 * of these methods next runs, on death or on logout; nothing here decays them on a timer.
 */
package com.calnotia.aylelrpgleveling.classes.skill.archer;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.classes.tier.ArcherSkillTierTable;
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
 * Archer Oeil du Chasseur - stackable outgoing damage bonus.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class ArcherOeilDuChasseurSkill implements IPassiveSkill {

    public static final ArcherOeilDuChasseurSkill INSTANCE = new ArcherOeilDuChasseurSkill();
    public static final String ID = "archer.oeil_du_chasseur";
    private static final String NAME = "skill.aylelrpgleveling.archer.oeil_du_chasseur.name";

    /**
     * lastStackTick starts at Integer.MIN_VALUE so the first hit can always stack. lastHitTick is
     * read only once stacks are above zero, and every path that raises stacks sets it first.
     */
    private static final class HunterEyeState {
        int stacks;
        int lastHitTick = Integer.MIN_VALUE;
        int lastStackTick = Integer.MIN_VALUE;
    }

    /**
     * An entry is created on a player's first stacking call and removed on death or logout.
     */
    private static final Map<UUID, HunterEyeState> STATES = new HashMap<>();

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return ArcherSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return ArcherSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /**
     * The multiplier is read before the hit is registered, so the current hit benefits only from
     * earlier stacks. With 3 stacks at 5 percent each it returns 1.15, and stacks then become 4.
     * If the equipped card lacks the skill, it returns 1.0 and leaves the state untouched.
     */
    public static double applyAndStack(ServerPlayer player) {
        int skillLevel = skillLevelOf(player);
        if (skillLevel <= 0) return 1.0;
        int now = player.f_8924_.m_129921_();
        HunterEyeState state = STATES.computeIfAbsent(player.m_20148_(), id -> new HunterEyeState());
        expireIfNeeded(state, now);
        double multiplier = 1.0 + state.stacks * ArcherConfigLoader.getEyePercentPerStack(skillLevel) / 100.0;
        registerHit(player, state, now);
        return multiplier;
    }

    /**
     * Applies the same expiry and stacking as applyAndStack but computes no multiplier.
     */
    public static void stackOnly(ServerPlayer player) {
        if (skillLevelOf(player) <= 0) return;
        int now = player.f_8924_.m_129921_();
        HunterEyeState state = STATES.computeIfAbsent(player.m_20148_(), id -> new HunterEyeState());
        expireIfNeeded(state, now);
        registerHit(player, state, now);
    }

    /**
     * Adds count stacks at once, capped at the maximum, and ignores the one-per-tick limit. It
     * leaves lastStackTick alone, so a registerHit in the same tick can still add one more. For
     * example, 2 stacks plus 3 with a cap of 4 gives 4.
     */
    public static void grantExtraStacks(ServerPlayer player, int count) {
        if (count <= 0 || skillLevelOf(player) <= 0) return;
        int now = player.f_8924_.m_129921_();
        HunterEyeState state = STATES.computeIfAbsent(player.m_20148_(), id -> new HunterEyeState());
        expireIfNeeded(state, now);
        state.lastHitTick = now;
        state.stacks = Math.min(ArcherConfigLoader.getEyeMaxStacks(), state.stacks + count);
        send(player, state.stacks);
    }

    /**
     * lastHitTick is refreshed and the count is sent on every hit, even at the cap, so the
     * duration restarts each time.
     */
    private static void registerHit(ServerPlayer player, HunterEyeState state, int now) {
        int max = ArcherConfigLoader.getEyeMaxStacks();
        state.lastHitTick = now;
        // At most one stack is gained per server tick
        if (state.lastStackTick != now && state.stacks < max) {
            state.stacks++;
            state.lastStackTick = now;
        }
        send(player, state.stacks);
    }

    /**
     * With a 100-tick duration and the last hit at 1000, any call at 1100 or later resets stacks
     * to 0. The stacks > 0 test runs first, so the subtraction is never done against the initial
     * lastHitTick.
     */
    private static void expireIfNeeded(HunterEyeState state, int now) {
        if (state.stacks > 0 && now - state.lastHitTick >= ArcherConfigLoader.getEyeDurationTicks()) {
            state.stacks = 0;
        }
    }

    /**
     * The level comes from the equipped card stack through ClassCardItem, not from the tier table.
     * Missing data or an empty card gives 0, which turns every entry point into a no-op.
     */
    private static int skillLevelOf(ServerPlayer player) {
        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (data == null) return 0;
        ItemStack card = data.getEquippedCardStack();
        if (card == null || card.m_41619_()) return 0;
        return ClassCardItem.getSkillLevel(card, ID);
    }

    private static void send(ServerPlayer player, int stacks) {
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientArcherHunterEyeStacks(stacks,
                        ArcherConfigLoader.getEyeDurationTicks(), ArcherConfigLoader.getEyeMaxStacks()));
    }

    /**
     * Clears the state when any server player dies, and sends 0 only if stacks were held.
     */
    @SubscribeEvent
    public static void onPlayerDeathClearStacks(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        HunterEyeState state = STATES.remove(player.m_20148_());
        if (state != null && state.stacks > 0) send(player, 0);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOutForgetStacks(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        // The duration is shown in seconds by dividing the tick count by 20.
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.archer.oeil_du_chasseur.desc",
                new Object[]{
                        MageEauFaveurDesFlotsSkill.format(ArcherConfigLoader.getEyePercentPerStack(skillLevel)),
                        ArcherConfigLoader.getEyeMaxStacks(),
                        MageEauFaveurDesFlotsSkill.format(ArcherConfigLoader.getEyeDurationTicks() / 20.0)
                }
        ));
    }

    /**
     * onEvent below does nothing, so this skill acts only through the static methods above.
     */
    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) { }
}
