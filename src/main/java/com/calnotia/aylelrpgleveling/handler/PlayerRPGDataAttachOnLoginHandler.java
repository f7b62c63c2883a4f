package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncBossBarAndRankDisplay;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncStatsConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Attache la capability RPG à chaque joueur et l'initialise à la connexion.
 *
 * Rôles :
 * 1. [onAttachCapabilities] : injecte [PlayerRPGDataProvider] sur chaque [Player]
 * 2. [onPlayerLoggedIn] : initialise les données du joueur et synchronise le client
 */
@Mod.EventBusSubscriber
public class PlayerRPGDataAttachOnLoginHandler {

    /**
     * Capability key. It is also used to detect a provider that is already attached, so the same
     * entity never gets two.
     */
    private static final ResourceLocation CAPABILITY_ID =
        new ResourceLocation("aylelrpgleveling", "player_rpg_data");

    /**
     * Sent unchanged as a chat message, and only when the config option is on.
     */
    private static final String XAERO_FAIR_PLAY_CODE = "\u00a7f\u00a7a\u00a7i\u00a7r\u00a7x\u00a7a\u00a7e\u00a7r\u00a7o";

    /**
     * Attache [PlayerRPGDataProvider] à chaque [Player].
     * Événement déclenché pour Entity — on filtre sur Player uniquement.
     */
    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Ignorer les non-joueurs
        if (!(event.getObject() instanceof Player)) return;
        // Éviter les doublons si l'événement se déclenche plusieurs fois pour la même entité
        if (event.getCapabilities().containsKey(CAPABILITY_ID)) return;

        // One provider per player. Its invalidate is registered as a listener, so the capability
        // is released along with the entity.
        PlayerRPGDataProvider provider = new PlayerRPGDataProvider();
        event.addCapability(CAPABILITY_ID, provider);
        // L'invalidateur est enregistré pour être appelé si l'entité est invalidée
        event.addListener(provider::invalidate);
    }

    /**
     * Initialise le joueur qui vient de rejoindre (kit du premier login, ressources,
     * modificateurs d'attributs) puis synchronise la configuration et toutes ses données RPG
     * vers son client.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are set up; nothing below runs for other entity types.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            // Au tout premier login : carte d'aventurier, parchemins et kit de départ
            if (!data.isInitialPointsGranted()) {
                // Carte d'aventurier
                giveOrDrop(player, ((com.calnotia.aylelrpgleveling.item.AdventurerCardItem)
                    com.calnotia.aylelrpgleveling.item.ModItems.ADVENTURER_CARD.get()).createCard(1));

                // Parchemins de Changement de Classe — nombre configurable.
                int starterScrolls = com.calnotia.aylelrpgleveling.config.LevelingConfigLoader.getStarterClassChangeScrolls();
                // A config count of zero or below gives no scrolls.
                if (starterScrolls > 0) {
                    giveOrDrop(player, new net.minecraft.world.item.ItemStack(
                        com.calnotia.aylelrpgleveling.item.ModItems.CLASS_CHANGE_SCROLL.get(), starterScrolls));
                }

                // Kit de départ — armes RPG rarity BASIQUE + flèches vanilla.
                grantStarterKit(player);

                // Set only after the card, scrolls and kit have been given. Later logins skip this
                // whole block.
                data.setInitialPointsGranted(true);
                player.m_213846_(net.minecraft.network.chat.Component
                    .m_237115_("aylelrpgleveling.class.first_card_received")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }

            // ── Resources RPG : init on login ──────────────────────────
            // Une valeur négative signifie que la ressource n'a jamais été initialisée :
            // on la remplit au max calculé à partir des stats dérivées.
            java.util.Map<String, Double> derived =
                com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer.buildDerivedStats(player, data);
            // Max values are computed on every login but written only to resources that are still
            // negative. Resources that already have a value are left as they are.
            float maxMana      = com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer.maxMana(derived);
            float maxEndurance = com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer.maxEndurance(derived);
            if (data.getCurrentMana() < 0)      data.setCurrentMana(maxMana);
            if (data.getCurrentEndurance() < 0) data.setCurrentEndurance(maxEndurance);

            // Retire l'ancien modificateur de vitesse d'attaque persistant.
            com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender
                .cleanupLegacyAttackSpeedModifier(player);

            // Refresh du seuil Soul Harvest au login pour le Nécromancien.
            if ("necromancer".equals(data.getActiveClassId())) {
                net.minecraft.world.item.ItemStack card = data.getEquippedCardStack();
                // The tier falls back to 1 when the m_41619_ check holds for the equipped stack.
                int tier = !card.m_41619_() ? com.calnotia.aylelrpgleveling.item.ClassCardItem.getCardLevel(card) : 1;
                int harvestLevel = com.calnotia.aylelrpgleveling.classes.skill.necromancer
                    .NecromancerSoulHarvestSkill.INSTANCE.getSkillLevel(tier);
                data.setSoulHarvestThreshold(
                    com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader
                        .getSoulHarvestThreshold(harvestLevel));
            }

            // Runs before the remembered health is restored below, so that value is applied after
            // the attribute modifiers are in place.
            com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender.applyAttributeModifiers(player, data);

            // Restaurer la santé sauvegardée au logout
            com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender.restoreRememberedHealth(player);
        });

        // Envoyer les données de configuration des stats
        CalnotiaRPGNetworkChannel.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            PacketServerToClientSyncStatsConfig.fromConfig()
        );

        // Envoyer la config d'affichage de la boss bar et du classement
        CalnotiaRPGNetworkChannel.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            PacketServerToClientSyncBossBarAndRankDisplay.fromConfig()
        );

        // Envoyer la config de prix des items vanilla
        CalnotiaRPGNetworkChannel.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            com.calnotia.aylelrpgleveling.economy.network.PacketServerToClientSyncVanillaPrices.fromConfig()
        );

        // Synchroniser toutes les données RPG du joueur vers son client
        PlayerRPGLevelManager.syncFullPlayerStateToClient(player);

        // Code fair-play Xaero envoyé au login si activé dans la config.
        if (LevelingConfigLoader.isXaeroFairPlayOnLogin()) {
            // Sent as a literal component, so the text is not translated.
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_(XAERO_FAIR_PLAY_CODE));
        }

        // Enregistre le dernier pseudo connu du joueur.
        net.minecraft.server.MinecraftServer loginServer = player.m_20194_();
        // When no server is returned, the name directory is left unchanged.
        if (loginServer != null) {
            com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData
                .get(loginServer).recordPlayerName(player.m_20148_(), player.m_7755_().getString());
        }

        // Alimenter le classement de classes avec les niveaux de classe actuels du joueur.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            net.minecraft.server.MinecraftServer server = player.m_20194_();
            // When no server is returned, the ranking is not updated for this login.
            if (server == null) return;

            com.calnotia.aylelrpgleveling.data.ClassRankingData rankingData =
                com.calnotia.aylelrpgleveling.data.ClassRankingData.get(server);

            // Pour chaque carte de classe qu'il possède, (re)inscrire son niveau au classement.
            long gameTime = server.m_129783_().m_46467_();
            // The name and game time are read once and shared by every ranking entry written for
            // this login.
            String playerName = player.m_7755_().getString();
            for (com.calnotia.aylelrpgleveling.api.card.IClassCard card :
                 com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry.getAll()) {
                int lvl = data.getClassLevel(card.getCardId());
                // Only classes above level 0 are recorded, so classes never played stay off the
                // ranking.
                if (lvl > 0) {
                    rankingData.recordClassLevel(
                        player.m_20148_(), playerName, card.getCardId(), lvl, gameTime);
                }
            }
        });
    }

    /**
     * Distribue un item au joueur, ou le dépose à ses pieds si son inventaire est plein.
     */
    public static void giveOrDrop(ServerPlayer player, net.minecraft.world.item.ItemStack stack) {
        // Stacks for which m_41619_ holds are skipped.
        if (stack.m_41619_()) return;
        // When the inventory add returns false, the stack goes to m_36176_ instead, so the item is
        // not lost.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Donne le kit de départ (premier login uniquement) :
     *   1. 1× Sword RPG rarity BASIQUE
     *   2. 1× Bow RPG rarity BASIQUE
     *   3. 1× Mage Advanced Staff RPG rarity BASIQUE
     *   4. Flèches vanilla — quantité configurable.
     *
     * Désactivable via la configuration.
     *
     * Les flèches sont découpées en stacks de taille maximale.
     */
    private static void grantStarterKit(ServerPlayer player) {
        // When this is off, no weapons or arrows are given. The card and scrolls are still handed
        // out by the caller.
        if (!com.calnotia.aylelrpgleveling.config.LevelingConfigLoader.isStarterKitEnabled()) return;

        giveOrDrop(player, buildStarterWeapon(com.calnotia.aylelrpgleveling.item.ModItems.WOOD_SWORD_RPG.get()));
        giveOrDrop(player, buildStarterWeapon(com.calnotia.aylelrpgleveling.item.ModItems.BOW_RPG.get()));
        giveOrDrop(player, buildStarterWeapon(com.calnotia.aylelrpgleveling.item.ModItems.MAGE_STAFF_ADVANCED.get()));

        // Flèches vanilla, découpées en stacks de taille maximale.
        int totalArrows = com.calnotia.aylelrpgleveling.config.LevelingConfigLoader.getStarterKitArrows();
        int remaining = totalArrows;
        // For example, 100 arrows with a max stack size of 64 give one stack of 64 and one of 36.
        // A config value of zero or below gives no arrows.
        while (remaining > 0) {
            net.minecraft.world.item.ItemStack arrows = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42412_);
            int chunk = Math.min(remaining, arrows.m_41741_());
            arrows.m_41764_(chunk);
            giveOrDrop(player, arrows);
            remaining -= chunk;
        }
    }

    /**
     * Construit un item de départ ; les items RPG configurés sont générés en rarity BASIQUE.
     */
    private static net.minecraft.world.item.ItemStack buildStarterWeapon(net.minecraft.world.item.Item item) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
        // Items that are not RPG-configured are returned as a plain stack with no rolled stats.
        if (item instanceof com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem configured) {
            com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller.rollItemWithRarity(
                stack, configured.getItemConfigId(),
                com.calnotia.aylelrpgleveling.api.type.MobRarity.BASIQUE);
        }
        return stack;
    }

}
