/*
 * Registers the party commands when the command-registration event fires. The /groupe tree holds
 * the inviting, answering, leaving, kicking, promoting, disbanding, loot-roll and loot-mode
 * subcommands, /party redirects to that same node, and /g sends party chat. Each executor resolves
 * the calling player and hands off to PartyManager or PartyLootManager. It returns 1 once the call
 * is made and 0 only when an argument cannot be resolved here. withInviter and withMember turn the
 * typed string into a UUID before calling the manager method passed to them.
 */
package com.calnotia.aylelrpgleveling.command;

import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.party.PartyLootManager;
import com.calnotia.aylelrpgleveling.party.PartyManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Slash commands for parties: {@code /groupe inviter|accepter|refuser|quitter|expulser|chef|dissoudre|besoin|passer|butin}
 * plus the {@code /party} alias and {@code /g <msg>} for party chat.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PartyCommand {

    /**
     * Tab-completes the names of the caller's fellow party members for expulser and chef. A source
     * that yields no player (null) gets an empty suggestion list instead of a lookup.
     */
    private static final SuggestionProvider<CommandSourceStack> MEMBER_SUGGESTIONS = (ctx, b) -> {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) {
            return b.buildFuture();
        }
        return SharedSuggestionProvider.m_82970_(PartyManager.getOtherMemberNames(p), b);
    };

    /**
     * Offers the id of every PartyLootMode, which are the same strings that PartyLootMode.fromId
     * accepts in the butin executor.
     */
    private static final SuggestionProvider<CommandSourceStack> LOOT_MODE_SUGGESTIONS =
            (ctx, b) -> SharedSuggestionProvider.m_82981_(
                    Arrays.stream(PartyLootMode.values()).map(PartyLootMode::getId), b);

    private PartyCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // The registered /groupe node is kept so the /party alias below can redirect into it.
        LiteralCommandNode<CommandSourceStack> root = d.register(
                Commands.m_82127_("groupe")
                        .then(Commands.m_82127_("inviter")
                                .then(Commands.m_82129_("joueur", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            // The entity argument resolves to one online player,
                                            // and invite gets both the caller and that target.
                                            PartyManager.invite(ctx.getSource().m_81375_(),
                                                    EntityArgument.m_91474_(ctx, "joueur"));
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("accepter")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> withInviter(ctx, PartyManager::accept))))
                        .then(Commands.m_82127_("refuser")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> withInviter(ctx, PartyManager::decline))))
                        .then(Commands.m_82127_("quitter")
                                .executes(ctx -> {
                                    PartyManager.leave(ctx.getSource().m_81375_());
                                    return 1;
                                }))
                        .then(Commands.m_82127_("expulser")
                                .then(Commands.m_82129_("joueur", StringArgumentType.word())
                                        .suggests(MEMBER_SUGGESTIONS)
                                        .executes(ctx -> withMember(ctx, PartyManager::kick))))
                        .then(Commands.m_82127_("chef")
                                .then(Commands.m_82129_("joueur", StringArgumentType.word())
                                        .suggests(MEMBER_SUGGESTIONS)
                                        .executes(ctx -> withMember(ctx, PartyManager::promote))))
                        .then(Commands.m_82127_("dissoudre")
                                .executes(ctx -> {
                                    PartyManager.disband(ctx.getSource().m_81375_());
                                    return 1;
                                }))
                        .then(Commands.m_82127_("besoin")
                                .then(Commands.m_82129_("jet", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            // The boolean is true here, marking a need answer.
                                            // passer sends the same roll number with false.
                                            PartyLootManager.answer(ctx.getSource().m_81375_(),
                                                    IntegerArgumentType.getInteger(ctx, "jet"), true);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("passer")
                                .then(Commands.m_82129_("jet", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            PartyLootManager.answer(ctx.getSource().m_81375_(),
                                                    IntegerArgumentType.getInteger(ctx, "jet"), false);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("butin")
                                .then(Commands.m_82129_("mode", StringArgumentType.word())
                                        .suggests(LOOT_MODE_SUGGESTIONS)
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            // A null default lets an unknown id be detected. For
                                            // example, /groupe butin xyz gives null, a red error
                                            // message and result 0, and the loot mode stays as it
                                            // was.
                                            PartyLootMode mode = PartyLootMode.fromId(
                                                    StringArgumentType.getString(ctx, "mode"), null);
                                            if (mode == null) {
                                                p.m_213846_(Component
                                                        .m_237115_("chat.aylelrpgleveling.party.error.unknown_loot_mode")
                                                        .m_130940_(ChatFormatting.RED));
                                                return 0;
                                            }
                                            PartyManager.setLootMode(p, mode);
                                            return 1;
                                        }))));

        // A redirect makes /party <sub> parse and run exactly like /groupe <sub>, so the
        // subcommands are defined only once.
        d.register(Commands.m_82127_("party").redirect(root));

        // A greedy string takes the rest of the input, spaces included, so /g hello all sends
        // "hello all".
        d.register(Commands.m_82127_("g")
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            PartyManager.sendPartyChat(ctx.getSource().m_81375_(),
                                    StringArgumentType.getString(ctx, "message"));
                            return 1;
                        })));
    }

    /**
     * Parses the "id" argument as a UUID for accept and decline. A malformed string such as "abc"
     * throws IllegalArgumentException, which is caught, and null is passed to the action instead.
     * The result is 1 whichever way the parse went.
     */
    private static int withInviter(CommandContext<CommandSourceStack> ctx, BiConsumer<ServerPlayer, UUID> action)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        UUID inviter;
        try {
            inviter = UUID.fromString(StringArgumentType.getString(ctx, "id"));
        } catch (IllegalArgumentException e) {
            inviter = null;
        }
        action.accept(p, inviter);
        return 1;
    }

    /**
     * Resolves a typed name to a member UUID within the actor's party for kick and promote. If no
     * member matches, the actor gets a red not_member message quoting the name, the result is 0,
     * and the action is never called.
     */
    private static int withMember(CommandContext<CommandSourceStack> ctx, BiConsumer<ServerPlayer, UUID> action)
            throws CommandSyntaxException {
        ServerPlayer actor = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "joueur");
        UUID target = PartyManager.findMemberByName(actor, name);
        if (target == null) {
            actor.m_213846_(Component
                    .m_237110_("chat.aylelrpgleveling.party.error.not_member", name)
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        action.accept(actor, target);
        return 1;
    }
}
