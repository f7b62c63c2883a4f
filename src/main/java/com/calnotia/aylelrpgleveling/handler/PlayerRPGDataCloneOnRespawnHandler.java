package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataImpl;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataSerializer;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Migre la capability {@link PlayerRPGData} lors d'un clonage Forge.
 *
 * <p>Cet événement couvre deux cas distincts :</p>
 * <ul>
 *   <li><strong>Mort ({@code wasDeath = true})</strong> : le joueur réapparaît avec ses niveaux
 *       de classe, son XP et son état préservés.</li>
 *   <li><strong>Retour de l'End ({@code wasDeath = false})</strong> : la capability
 *       est également copiée, et la vie de l'ancienne entité est mémorisée pour être restaurée.</li>
 * </ul>
 *
 * <p>{@code reviveCaps()} doit précéder la lecture de la capability de l'ancienne entité,
 * puis {@code invalidateCaps()} la referme.</p>
 *
 * @see PlayerRPGDataRespawnHandler
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class PlayerRPGDataCloneOnRespawnHandler {

    /**
     * Copie les données de l'ancienne entité joueur vers la nouvelle via NBT en mémoire.
     *
     * @param event événement de clonage Forge, fournissant l'ancien et le nouveau joueur
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {

        // Les capabilities de l'ancienne entité sont invalidées avant cet événement :
        // reviveCaps() les rend à nouveau lisibles.
        // invalidateCaps() est appelé en fin de méthode pour libérer les références
        // de l'ancienne entité.
        event.getOriginal().reviveCaps();

        // If the old entity has no capability or it is not a PlayerRPGDataImpl, the new entity
        // keeps its freshly attached default data.
        event.getOriginal().getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(originalData -> {

            // Le serializer travaille sur l'implémentation concrète.
            if (originalData instanceof PlayerRPGDataImpl originalImpl) {

                // The old data goes through a tag because the serializer works only on the
                // concrete implementation, on both sides.
                CompoundTag tag = PlayerRPGDataSerializer.serialize(originalImpl);

                // Désérialisation directe sur la nouvelle entité joueur.
                event.getEntity().getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(newData -> {
                    // If the new entity's data is not a PlayerRPGDataImpl, the tag is discarded
                    // and nothing is copied.
                    if (newData instanceof PlayerRPGDataImpl newImpl) {
                        PlayerRPGDataSerializer.deserialize(newImpl, tag);
                    }
                });
            }
        });

        // Libère les références résiduelles de l'ancienne entité.
        event.getOriginal().invalidateCaps();

        // Hors mort (retour de l'End), mémorise la vie de l'ancienne entité pour la restaurer au respawn.
        if (!event.isWasDeath() && event.getEntity() instanceof ServerPlayer newPlayer) {
            // This is read after invalidateCaps(), which does not affect the entity's health. On
            // death nothing is remembered, so the respawn restore has no value from this clone.
            PlayerStatPointSpender.rememberHealthToRestore(newPlayer, event.getOriginal().m_21223_());
        }
    }
}
