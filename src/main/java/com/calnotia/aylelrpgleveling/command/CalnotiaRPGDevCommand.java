/*
 * Registers one operator-only command tree rooted at "CalnotiaRPG" and implements each subcommand
 * as a static handler. Player branches take the target from the command source or from an explicit
 * player argument, write to the player's RPG capability, then push the new level, resources or
 * skill slots to that client over the mod's network channel. Other branches inspect the living
 * entity the player is looking at, put RPG data on held or newly created items, edit world feat
 * rankings, and force a site export. Most handlers return 1 on success and 0 after an error
 * message; mob inspection returns 1 in every case.
 */
package com.calnotia.aylelrpgleveling.command;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.config.SiteExportConfigLoader;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;
import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;
import com.calnotia.aylelrpgleveling.handler.PlayerRPGDataAttachOnLoginHandler;
import com.calnotia.aylelrpgleveling.item.rpg.RPGConfiguredItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestWorldFeatPage;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerResources;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncSkillSlots;
import com.calnotia.aylelrpgleveling.site.SiteRankingExporter;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber
public class CalnotiaRPGDevCommand {

    /**
     * Offers every MobRarity constant by its enum name. That is the spelling executeGiveItem
     * resolves after upper-casing, so any suggestion taken as typed parses. The array is rebuilt
     * on each suggestion request.
     */
    private static final SuggestionProvider<CommandSourceStack> RARITY_SUGGESTIONS = (ctx, builder) -> {
        String[] names = new String[MobRarity.values().length];
        for (int i = 0; i < names.length; i++) names[i] = MobRarity.values()[i].name();
        return SharedSuggestionProvider.m_82967_(names, builder);
    };

    /** Mot-clé de {@code /CalnotiaRPG feats reset} qui vise tous les hauts faits. */
    private static final String FEATS_ALL = "all";

    /** Suggestions pour {@code /CalnotiaRPG feats reset <HautFait|all>} (« all » puis les noms exacts). */
    private static final SuggestionProvider<CommandSourceStack> FEAT_SUGGESTIONS = (ctx, builder) -> {
        // The array is one longer than RANKED_FEATS because index 0 holds the "all" keyword. For
        // example, with three ranked feats it holds all followed by the three feat names in list
        // order.
        String[] names = new String[PacketClientToServerRequestWorldFeatPage.RANKED_FEATS.size() + 1];
        names[0] = FEATS_ALL;
        for (int i = 0; i < PacketClientToServerRequestWorldFeatPage.RANKED_FEATS.size(); i++) {
            names[i + 1] = PacketClientToServerRequestWorldFeatPage.RANKED_FEATS.get(i);
        }
        return SharedSuggestionProvider.m_82967_(names, builder);
    };

    /** Suggestions pour {@code /CalnotiaRPG feats remove <HautFait>} (pas « all »). */
    private static final SuggestionProvider<CommandSourceStack> RANKED_FEAT_SUGGESTIONS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(PacketClientToServerRequestWorldFeatPage.RANKED_FEATS, builder);

    /** Suggere les noms des detenteurs du haut fait choisi (UUID si le nom est inconnu). */
    private static final SuggestionProvider<CommandSourceStack> FEAT_HOLDER_SUGGESTIONS = (ctx, builder) -> {
        // Reads the "record" argument already typed, so holders can only be listed once a feat
        // name comes before the player slot.
        MinecraftServer server = ctx.getSource().m_81377_();
        String record = StringArgumentType.getString(ctx, "record");
        List<String> names = new ArrayList<>();
        PlayerNameDirectoryData directory = PlayerNameDirectoryData.get(server);
        for (UUID holder : WorldFeatSavedData.get(server).getHolders(record)) {
            // A holder is shown by the name the directory stores for it, or by its UUID string
            // when that name is null or empty. executeFeatsRemove accepts both forms, ignoring
            // case.
            String name = directory.getPlayerName(holder);
            names.add(name != null && !name.isEmpty() ? name : holder.toString());
        }
        return SharedSuggestionProvider.m_82970_(names, builder);
    };

    /**
     * Runs on each command registration event and rebuilds and re-registers the whole tree each
     * time. The build context is passed on because the item argument of giveitem is built from it.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(buildCommand(event.getBuildContext()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildCommand(CommandBuildContext buildContext) {
        // The level-2 permission check sits on the root node, so it covers every branch beneath
        // it. Integer bounds are enforced by the argument types before any handler runs: setlevel
        // and addxp need at least 1, and skillslot accepts 0 to 4 inclusive, which matches the
        // five slots synced below. Each branch with an optional player argument has two executors:
        // one takes the player from the command source, and one takes the named player.
        return Commands.m_82127_("CalnotiaRPG")
            .requires(source -> source.m_6761_(2)) // niveau OP 2 minimum

            // ── /CalnotiaRPG setlevel <level> [player] ──────────────────────
            .then(Commands.m_82127_("setlevel")
                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        int targetLevel = IntegerArgumentType.getInteger(ctx, "level");
                        ServerPlayer player = ctx.getSource().m_81375_();
                        return executeSetLevel(ctx.getSource(), player, targetLevel);
                    })
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            int targetLevel = IntegerArgumentType.getInteger(ctx, "level");
                            ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                            return executeSetLevel(ctx.getSource(), player, targetLevel);
                        })
                    )
                )
            )

            // ── /CalnotiaRPG addxp <amount> [player] ────────────────────────
            .then(Commands.m_82127_("addxp")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        int amount = IntegerArgumentType.getInteger(ctx, "amount");
                        ServerPlayer player = ctx.getSource().m_81375_();
                        return executeAddXP(ctx.getSource(), player, amount);
                    })
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                            return executeAddXP(ctx.getSource(), player, amount);
                        })
                    )
                )
            )

            // ── /CalnotiaRPG mobinfo ─────────────────────────────────────────
            .then(Commands.m_82127_("mobinfo")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    return executeMobInfo(ctx.getSource(), player);
                })
            )

            // ── /CalnotiaRPG reset [player] ──────────────────────────────────
            .then(Commands.m_82127_("reset")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    return executeReset(ctx.getSource(), player);
                })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                        return executeReset(ctx.getSource(), player);
                    })
                )
            )

            // ── /CalnotiaRPG skillslot <slot> <skillId> ─────────────────────
            .then(Commands.m_82127_("skillslot")
                .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0, 4))
                    .then(Commands.m_82129_("skillId", StringArgumentType.string())
                        .executes(ctx -> {
                            // The skill id uses a string argument, so an id containing spaces can
                            // be given in quotes. The literal "clear" is stored as null to empty
                            // the slot, and any other text is stored as given.
                            int slot     = IntegerArgumentType.getInteger(ctx, "slot");
                            String id    = StringArgumentType.getString(ctx, "skillId");
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // « clear » vide le slot
                            player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data ->
                                    data.setSkillSlot(slot, id.equals("clear") ? null : id));
                            // Sync client
                            String[] slots = new String[5];
                            // All five slots are read back after the write, so the client receives
                            // the whole bar rather than only the edited slot. The array reference
                            // is never reassigned, which lets the lambda fill its cells. If the
                            // capability is absent, the packet carries five nulls.
                            player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
                                for (int i = 0; i < 5; i++) slots[i] = data.getSkillSlot(i);
                            });
                            CalnotiaRPGNetworkChannel.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new PacketServerToClientSyncSkillSlots(slots));
                            // The confirmation echoes the raw id, so clearing a slot reports
                            // "clear" even though null was stored.
                            ctx.getSource().m_288197_(() ->
                                    Component.m_237113_("[CalnotiaRPG] Slot " + slot + " → " + id), true);
                            return 1;
                        })
                    )
                )
            )

            // ── /CalnotiaRPG inititem ────────────────────────────────────────
            // Initialise l'item en main comme un objet de rang BASIQUE.
            // Garde-fou : refuse si l'item a deja ses stats RPG.
            .then(Commands.m_82127_("inititem")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    return executeInitItem(ctx.getSource(), player);
                })
            )

            // ── /CalnotiaRPG giveitem <item> <rarete> [player] ──────────────
            .then(Commands.m_82127_("giveitem")
                .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                    .then(Commands.m_82129_("rarete", StringArgumentType.word())
                        .suggests(RARITY_SUGGESTIONS)
                        .executes(ctx -> executeGiveItem(
                            ctx.getSource(), ctx.getSource().m_81375_(),
                            ItemArgument.m_120963_(ctx, "item"),
                            StringArgumentType.getString(ctx, "rarete")))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> executeGiveItem(
                                ctx.getSource(), EntityArgument.m_91474_(ctx, "player"),
                                ItemArgument.m_120963_(ctx, "item"),
                                StringArgumentType.getString(ctx, "rarete"))))
                    )
                )
            )

            // ── /CalnotiaRPG feats reset <HautFait|all> | feats remove <HautFait> <joueur> ──
            .then(Commands.m_82127_("feats")
                .then(Commands.m_82127_("reset")
                    .then(Commands.m_82129_("record", StringArgumentType.word())
                        .suggests(FEAT_SUGGESTIONS)
                        .executes(ctx -> executeFeatsReset(ctx.getSource(), StringArgumentType.getString(ctx, "record")))))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("record", StringArgumentType.word())
                        .suggests(RANKED_FEAT_SUGGESTIONS)
                        .then(Commands.m_82129_("joueur", StringArgumentType.word())
                            .suggests(FEAT_HOLDER_SUGGESTIONS)
                            .executes(ctx -> executeFeatsRemove(ctx.getSource(), StringArgumentType.getString(ctx, "record"),
                                    StringArgumentType.getString(ctx, "joueur")))))))

            // ── /CalnotiaRPG site export ─────────────────────────────────────
            // Force une ecriture immediate du classement pour le site
            // (cree ou complete d'abord la config d'export par defaut).
            .then(Commands.m_82127_("site")
                .then(Commands.m_82127_("export")
                    .executes(ctx -> executeSiteExport(ctx.getSource()))));
    }

    /** Force l'export immediat vers le site et annonce le resultat. */
    private static int executeSiteExport(CommandSourceStack source) {
        // Each message the exporter hands to the callback is broadcast back through the command
        // source. The handler returns 1 whatever the exporter reports.
        SiteExportConfigLoader.createOrMergeDefaultConfig();
        SiteRankingExporter.exportNow(source.m_81377_(), true,
                message -> source.m_288197_(() -> message, true));
        return 1;
    }

    /** Retire la ligne d'un joueur (nom ou UUID) du classement d'un haut fait. */
    private static int executeFeatsRemove(CommandSourceStack source, String record, String playerName) {
        MinecraftServer server = source.m_81377_();
        // Feat names are checked against RANKED_FEATS with equals, so the check is case-sensitive,
        // unlike the player match below. "all" is not accepted here because removal targets one
        // ranking.
        if (!PacketClientToServerRequestWorldFeatPage.RANKED_FEATS.contains(record)) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] Haut fait inconnu : " + record
                    + " (attendu : " + String.join(", ", PacketClientToServerRequestWorldFeatPage.RANKED_FEATS) + ")"));
            return 0;
        }
        WorldFeatSavedData feats = WorldFeatSavedData.get(server);
        PlayerNameDirectoryData directory = PlayerNameDirectoryData.get(server);
        UUID target = null;
        // Holders are scanned in the order getHolders gives them, and the first match wins. The
        // typed text is compared to the stored name and to the UUID string, ignoring case. A
        // holder with no stored name can still be matched by UUID, because equalsIgnoreCase
        // returns false for a null argument.
        for (UUID holder : feats.getHolders(record)) {
            String name = directory.getPlayerName(holder);
            if (playerName.equalsIgnoreCase(name) || playerName.equalsIgnoreCase(holder.toString())) {
                target = holder;
                break;
            }
        }
        // A player who is not among the holders and a removal that returns false end the same way:
        // return 0 and the same message.
        if (target == null || !feats.removeRecord(record, target)) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] " + playerName + " n'est pas classé pour " + record + "."));
            return 0;
        }
        // The message echoes the text the operator typed, which may be a UUID rather than the
        // player's name.
        source.m_288197_(() -> Component.m_237113_("[CalnotiaRPG] Ligne de " + playerName
                + " retirée du classement " + record + "."), true);
        return 1;
    }

    /**
     * Wipes either one ranked feat or, with the keyword, every feat, then reports how many entries
     * went. The keyword is matched ignoring case, so "ALL" also wipes everything, whereas a feat
     * name must match RANKED_FEATS exactly.
     */
    private static int executeFeatsReset(CommandSourceStack source, String record) {
        MinecraftServer server = source.m_81377_();
        boolean all = FEATS_ALL.equalsIgnoreCase(record);
        if (!all && !PacketClientToServerRequestWorldFeatPage.RANKED_FEATS.contains(record)) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] Haut fait inconnu : " + record
                    + " (attendu : all ou " + String.join(", ", PacketClientToServerRequestWorldFeatPage.RANKED_FEATS) + ")"));
            return 0;
        }
        // null = tous les hauts faits
        int removed = WorldFeatSavedData.get(server).clearRecords(all ? null : record);
        final String cible = all ? "tous les hauts faits" : record;
        source.m_288197_(() -> Component.m_237113_("[CalnotiaRPG] Exploits du monde effacés — "
                + cible + " : " + removed + " entrée(s) retirée(s)."), true);
        return 1;
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static int executeSetLevel(CommandSourceStack source, ServerPlayer player, int targetLevel) {
        // Forcing a level also zeroes current XP. For example, setlevel 10 leaves the player at
        // level 10 with 0 XP, and the active class, if there is one, is also set to level 10 with
        // 0 class XP. Classes other than the active one keep their progression.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            data.setLevel(targetLevel);
            data.setCurrentXP(0L);
            // Aligne aussi la progression de la classe active sur le niveau force.
            String classId = data.getActiveClassId();
            // A null or empty active class id skips the class update, so only the global level
            // changes for a player without a class.
            if (classId != null && !classId.isEmpty()) {
                data.setClassLevel(classId, targetLevel);
                data.setClassXP(classId, 0L);
            }
            // Attribute modifiers are reapplied inside the same lambda after the level fields are
            // written, so they read the updated data.
            PlayerStatPointSpender.applyAttributeModifiers(player, data);
        });
        // Apres la capability : sync niveau + ressources vers le client.
        PlayerRPGLevelManager.syncPlayerDataToClient(player);
        syncResources(player);
        source.m_288197_(() -> Component.m_237113_("[CalnotiaRPG] " + player.m_7755_().getString()
                + " → Niveau " + targetLevel), true);
        return 1;
    }

    private static int executeAddXP(CommandSourceStack source, ServerPlayer player, int amount) {
        // All XP and level-up handling is left to PlayerRPGLevelManager.addXP. This handler only
        // announces the requested amount; for example, addxp 150 reports "+150 XP" whatever levels
        // result.
        PlayerRPGLevelManager.addXP(player, amount);
        source.m_288197_(() -> Component.m_237113_("[CalnotiaRPG] +" + amount + " XP → "
                + player.m_7755_().getString()), true);
        return 1;
    }

    private static int executeReset(CommandSourceStack source, ServerPlayer player) {
        // The active class id is read once, before anything is reset, and drives both the
        // spent-stat loop and the class level reset. Only the active class loses its spent points
        // and level; other classes keep theirs.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            String classId = data.getActiveClassId();

            // ── Niveau global + points depenses ──
            data.setLevel(1);
            data.setCurrentXP(0L);
            // In one pass over every MajorStatType, the global spent points and the active class's
            // spent points for that stat are both set to 0.
            for (MajorStatType stat : MajorStatType.values()) {
                data.setSpentStat(stat, 0);
                if (classId != null && !classId.isEmpty()) {
                    data.setClassSpentStat(classId, stat, 0);
                }
            }

            // ── Niveau de la classe active ──
            if (classId != null && !classId.isEmpty()) {
                data.setClassLevel(classId, 1);
                data.setClassXP(classId, 0L);
            }

            // ── Ressources vitales ──
            // Remet mana/endurance a leur valeur de base.
            data.setCurrentMana(LevelingConfigLoader.getBaseMana());
            data.setCurrentEndurance(LevelingConfigLoader.getBaseEndurance());

            // Modifiers are reapplied only after level and spent points are cleared, so they are
            // computed from the reset data.
            PlayerStatPointSpender.applyAttributeModifiers(player, data);

            // Synchronise la progression de classe avec le client.
            PlayerClassChangeHandler.syncClassProgressionToClient(player);
        });
        // Sync niveau + stats apres la capability.
        PlayerRPGLevelManager.syncPlayerDataToClient(player);
        // Sync mana/endurance + maxes recalcules.
        syncResources(player);
        source.m_288197_(() -> Component.m_237113_("[CalnotiaRPG] Profil de "
                + player.m_7755_().getString() + " réinitialisé."), true);
        return 1;
    }

    // ── Raycast AABB vers le mob le plus proche ─────────────────────────────

    /**
     * Raycast depuis les yeux du joueur (20 blocs) via les AABB des entites vivantes,
     * puis affiche les donnees RPG du mob touche le plus proche.
     */
    private static int executeMobInfo(CommandSourceStack source, ServerPlayer player) {
        Vec3 eyePos  = player.m_146892_();
        Vec3 lookVec = player.m_20154_();
        // endPos lies at the eye position plus the look vector scaled by 20. The search box is
        // built from the player's box, that same scaled vector and a 2.0 margin, and it limits
        // which entities are tested one by one below.
        Vec3 endPos  = eyePos.m_82549_(lookVec.m_82490_(20.0));
        AABB searchBox = player.m_20191_().m_82369_(lookVec.m_82490_(20.0)).m_82400_(2.0);

        Entity found = null;
        double closestDist = 400.0; // 20² en distance carrée

        // The predicate keeps only living entities. Each candidate's box is widened by 0.3 and
        // tested against the segment from eyePos to endPos, and a present result is the hit point
        // whose squared distance from the eyes is compared.
        for (Entity entity : player.m_9236_().m_6249_(player,
                searchBox, e -> e instanceof LivingEntity)) {
            AABB entityBox = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBox.m_82371_(eyePos, endPos);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                // The comparison is strict, so on a tie the first entity found stays. Starting
                // from 400 means a hit must lie closer than 20 blocks. For example, a hit 5 blocks
                // away has squared distance 25 and replaces an earlier hit at 64.
                if (dist < closestDist) {
                    closestDist = dist;
                    found = entity;
                }
            }
        }

        // found only ever holds living entities, so this test fails only when nothing was hit.
        if (found instanceof LivingEntity mob) {
            mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).ifPresent(data -> {
                // These lines are sent only to the command source, with broadcasting off, unlike
                // the confirmations of the other subcommands.
                source.m_288197_(() -> Component.m_237113_("§6[MobInfo] §f" + mob.m_6095_().m_20676_().getString()), false);
                source.m_288197_(() -> Component.m_237113_("§7Initialisé : §f" + data.isInitialized()), false);
                source.m_288197_(() -> Component.m_237113_("§7Niveau : §f" + data.getLevel()), false);
                source.m_288197_(() -> Component.m_237113_("§7Rareté : §f" + data.getRarity().name()), false);
                source.m_288197_(() -> Component.m_237113_("§7Primal : §f" + data.isPrimal()), false);
                source.m_288197_(() -> Component.m_237113_("§7HP max réel : §f" + mob.m_21233_()), false);
                
                // Major stats at 0 or below are left out, so a mob with no positive major stat
                // prints only the label.
                StringBuilder sb = new StringBuilder("§7Stats majeures : §f");
                for (MajorStatType stat : MajorStatType.values()) {
                    int val = data.getMajorStat(stat);
                    if (val > 0) sb.append(stat.name()).append(":").append(val).append(" ");
                }
                String statsLine = sb.toString();
                source.m_288197_(() -> Component.m_237113_(statsLine), false);

                // Derived stats are looked up by these fixed keys, and only positive values are
                // printed. A value of 12.5 is shown with two decimals as 12.50.
                String[] combatStats = {
                    "physical_damage", "magic_damage", "ranged_damage", "hp_max", "mana_max", "endurance",
                    "physical_dodge", "magic_dodge", "physical_precision", "magic_precision",
                    "crit_rate", "crit_power", "physical_armor", "magic_armor",
                    "armor_pen_physical", "armor_pen_magical", "attack_speed", "movement_speed",
                    "alteration_resistance", "alteration_power", "block_chance", "block_score",
                    "perfect_block_chance", "guard_break", "auto_attack_ratio"
                };

                for (String stat : combatStats) {
                    double val = data.getDerivedStat(stat);
                    if (val > 0) {
                        // String.format without a Locale uses the JVM default locale, so the
                        // decimal separator depends on that locale; under French it would read
                        // 12,50.
                        String line = "§7" + stat + " : §f" + String.format("%.2f", val);
                        source.m_288197_(() -> Component.m_237113_(line), false);
                    }
                }
            });
            // The capability is checked again after ifPresent so that its absence gets an error
            // line. When it is present, this check adds nothing.
            if (!mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA).isPresent()) {
                source.m_81352_(Component.m_237113_("§cCapability absente sur ce mob !"));
            }
        } else {
            source.m_81352_(Component.m_237113_("§cAucun mob hostile trouvé dans un rayon de 20 blocs."));
        }
        return 1;
    }

    // ── Sync ressources (mana/endurance) au client ──────────────────────────────

    /**
     * Recalcule les maxes de mana/endurance du joueur et les envoie au client
     * avec les valeurs courantes.
     */
    private static void syncResources(ServerPlayer player) {
        // Maximums are recomputed from the derived stats on each call, while mana and endurance
        // are sent exactly as stored. Nothing is sent when the capability is absent.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(player, data);
            float manaMax = PlayerResourceFullRestorer.maxMana(derived);
            float enduranceMax = PlayerResourceFullRestorer.maxEndurance(derived);
            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientSyncPlayerResources(
                            data.getCurrentMana(), data.getCurrentEndurance(), manaMax, enduranceMax));
        });
    }

    // ── Initialisation d'un item en RPG ─────────────────────────────────────────

    /**
     * Initialise l'item en main : rareté BASIQUE + durabilité roulée égale à la durabilité max.
     * Garde-fou : refuse si l'item a déjà ses stats RPG.
     */
    private static int executeInitItem(CommandSourceStack source, ServerPlayer player) {
        // Both an empty stack and a stack that already has RPG stats are refused before anything
        // is written, so running the command again cannot overwrite stats already on the item.
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] Aucun item en main."));
            return 0;
        }
        if (RPGItemNBTHelper.hasRPGStats(held)) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] Item déjà initialisé."));
            return 0;
        }
        // The stack is written to directly, so the item stays where it is and no copy is given.
        // For example, an item with a max durability of 250 gets 250 stored as its rolled
        // durability.
        RPGItemNBTHelper.setRarity(held, MobRarity.BASIQUE);
        int maxDur = held.m_41776_();
        int rolledDur = maxDur;  // La durabilité roulée vaut la durabilité max, sans tenir compte de la rareté
        RPGItemNBTHelper.setRolledDurability(held, rolledDur);
        source.m_288197_(() -> Component.m_237113_("[CalnotiaRPG] Item initialisé → BASIQUE | Durabilité : " + rolledDur), true);
        return 1;
    }

    // ── Roulage d'un item neuf (base ou nominatif) à une rareté ─────────────────

    /**
     * Roule un objet neuf à la rareté choisie et le donne au joueur :
     * <ul>
     *   <li>objet <b>nominatif</b> (config existante) → {@link RPGItemStatRoller#rollItemWithRarity} ;</li>
     *   <li>objet <b>non configuré</b> (armure/arme de base) → barème générique
     *       {@link RPGItemStatRoller#rollGenericItem}.</li>
     * </ul>
     * L'objet roulé est remis via {@link PlayerRPGDataAttachOnLoginHandler#giveOrDrop}.
     */
    private static int executeGiveItem(CommandSourceStack source, ServerPlayer player,
                                       ItemInput itemInput, String rarityName) {
        // The rarity text is upper-cased with the root locale before valueOf, so "basique"
        // resolves to BASIQUE whatever the server's locale. An unknown name throws
        // IllegalArgumentException, and the command ends with 0 before any item is created.
        MobRarity rarity;
        try {
            rarity = MobRarity.valueOf(rarityName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] Rareté inconnue : " + rarityName));
            return 0;
        }

        ItemStack stack;
        try {
            // Building the stack from the item argument can throw CommandSyntaxException. That
            // stops the command with 0, and nothing is given.
            stack = itemInput.m_120980_(1, false);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_("[CalnotiaRPG] Objet invalide."));
            return 0;
        }

        String bareme;
        // An item that is an RPGConfiguredItem is rolled from its own configuration id. Any other
        // item must be armour or a weapon to use the generic table.
        if (stack.m_41720_() instanceof RPGConfiguredItem configured) {
            RPGItemStatRoller.rollItemWithRarity(stack, configured.getItemConfigId(), rarity);
            bareme = "nominatif";
        } else {
            // Non configuré : barème générique selon le slot (armure) ou « arme » (slot null).
            ItemStatsConfigLoader.GenericArmorSlot slot = RPGItemClassifier.getArmorSlot(stack);
            if (slot == null && !RPGItemClassifier.isWeapon(stack)) {
                source.m_81352_(Component.m_237113_("[CalnotiaRPG] Ni arme ni armure — aucun barème ne s'applique."));
                return 0;
            }
            RPGItemStatRoller.rollGenericItem(stack, rarity, slot);
            bareme = "générique";
        }

        // The display name is read before giveOrDrop receives the stack, so the announcement uses
        // the name the rolled stack had at that point.
        String nom = stack.m_41786_().getString();
        PlayerRPGDataAttachOnLoginHandler.giveOrDrop(player, stack);
        final String rarete = rarity.name();
        final String barèmeFn = bareme;
        // The announcement names the rarity, which table was used and the receiving player. For
        // example: "Sword → EPIQUE (barème générique) → Alex".
        source.m_288197_(() -> Component.m_237113_(
                "[CalnotiaRPG] " + nom + " → " + rarete + " (barème " + barèmeFn + ") → " + player.m_7755_().getString()), true);
        return 1;
    }
}
