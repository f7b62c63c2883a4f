package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registre, par PROPRIETAIRE, des zones d'effet temporaires de pluie magique. Une entite est "en pluie
 * magique" quand elle se trouve dans le rayon horizontal et l'ecart vertical d'un joueur proprietaire present
 * dans son monde, avant expiration de la zone et, si la zone l'exige, sous le ciel ouvert. Un registre
 * separe est tenu cote client et cote serveur, vide a l'arret du serveur ou a la deconnexion du client.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class MagicRainZoneRegistry {

    /**
     * Mutable: set overwrites the fields of an existing owner's zone in place.
     */
    private static final class Zone {
        double radiusSq;
        /** Ecart vertical max HAUT/BAS entre l'entite et le proprietaire (le rayon reste horizontal). */
        double verticalRange;
        /** L'entite doit voir le ciel (evalue a chaque appel d'isInMagicRain). */
        boolean requiresOpenSky;
        long expiresAt;
    }

    // Zones keyees par UUID du proprietaire (une par proprietaire), separees selon le cote logique.
    private static final Map<UUID, Zone> SERVER_ZONES = new HashMap<>();
    /**
     * Client and server zones stay apart, so each logical side reads only the zones it set.
     */
    private static final Map<UUID, Zone> CLIENT_ZONES = new HashMap<>();

    private MagicRainZoneRegistry() {
    }

    private static Map<UUID, Zone> zonesOf(Level level) {
        // The side comes from the entity's level, so set, clear and isInMagicRain each act on that
        // side's map only.
        return level.m_5776_() ? CLIENT_ZONES : SERVER_ZONES;
    }

    /** Pose/rafraichit la zone du {@code owner}. */
    public static void set(Entity owner, double radius, double verticalRange, boolean requiresOpenSky,
                           int durationTicks) {
        // A non-positive radius or duration is ignored and leaves any existing zone untouched.
        if (owner == null || radius <= 0.0 || durationTicks <= 0) {
            return;
        }
        // One zone per owner. A new call replaces every field and can shorten the expiry as well
        // as extend it.
        Zone zone = zonesOf(owner.m_9236_()).computeIfAbsent(owner.m_20148_(), key -> new Zone());
        zone.radiusSq = radius * radius;
        // The vertical range is floored at 1 block.
        zone.verticalRange = Math.max(1.0, verticalRange);
        zone.requiresOpenSky = requiresOpenSky;
        // Level ticks: time 1000 plus 200 expires at 1200. The zone is still active at tick 1200,
        // since removal needs now > expiresAt.
        zone.expiresAt = owner.m_9236_().m_46467_() + durationTicks;
    }

    /** Retire la zone du {@code owner}. */
    public static void clear(Entity owner) {
        if (owner != null) {
            zonesOf(owner.m_9236_()).remove(owner.m_20148_());
        }
    }

    /**
     * Vrai si {@code entity} est dans une zone non expiree de son monde, centree sur son proprietaire, et
     * voit le ciel si la zone l'exige. Les zones expirees sont purgees au passage.
     */
    public static boolean isInMagicRain(Entity entity) {
        if (entity == null) {
            return false;
        }
        Level level = entity.m_9236_();
        Map<UUID, Zone> zones = zonesOf(level);
        if (zones.isEmpty()) {
            return false;
        }
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, Zone>> iterator = zones.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Zone> entry = iterator.next();
            Zone zone = entry.getValue();
            // Expired zones are only purged here, during lookups.
            if (now > zone.expiresAt) {
                iterator.remove();
                continue;
            }
            // La zone suit la position courante du proprietaire; absent du monde -> zone ignoree.
            Player owner = level.m_46003_(entry.getKey());
            // The zone is kept while its owner is absent. Only expiry, clear or the end of the session
            // removes it.
            if (owner == null) {
                continue;
            }
            double dx = entity.m_20185_() - owner.m_20185_();
            double dz = entity.m_20189_() - owner.m_20189_();
            // Squares are compared to avoid a square root. Radius 4 gives 16, so dx = dz = 3 (sum
            // 18) is outside.
            if (dx * dx + dz * dz > zone.radiusSq) {
                continue;
            }
            // Ecart vertical au proprietaire.
            if (Math.abs(entity.m_20186_() - owner.m_20186_()) > zone.verticalRange) {
                continue;
            }
            // The open-sky test comes last, after the distance checks. The first zone that passes
            // returns true.
            if (!zone.requiresOpenSky || seesSky(entity)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Zones hold another world's game time, so none outlives its server.
        SERVER_ZONES.clear();
    }

    @Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
    static final class ClientEvents {
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            CLIENT_ZONES.clear();
        }
    }

    /**
     * Vrai si l'entite voit le ciel, depuis le haut de sa boite ou depuis sa position de bloc.
     */
    public static boolean seesSky(Entity entity) {
        Level level = entity.m_9236_();
        return level.m_45527_(BlockPos.m_274561_(entity.m_20185_(),
                entity.m_20191_().f_82292_, entity.m_20189_()))
                || level.m_45527_(entity.m_20183_());
    }
}
