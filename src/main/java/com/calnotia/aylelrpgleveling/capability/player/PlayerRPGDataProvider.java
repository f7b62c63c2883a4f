/*
 * Gives each player one PlayerRPGDataImpl as a Forge capability. It is handed out through a
 * LazyOptional only for the PLAYER_RPG_DATA key, and NBT save and load go through
 * PlayerRPGDataSerializer on that same instance. Calling invalidate only expires the current
 * optional, and the next lookup builds a new one over the same data.
 */
package com.calnotia.aylelrpgleveling.capability.player;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forge ICapabilitySerializable provider for PlayerRPGData.
 */
public class PlayerRPGDataProvider implements ICapabilitySerializable<CompoundTag> {

    /**
     * getCapability compares against this single instance by identity.
     */
    public static final Capability<PlayerRPGData> PLAYER_RPG_DATA =
            CapabilityManager.get(new CapabilityToken<>() {});

    private final PlayerRPGDataImpl data = new PlayerRPGDataImpl();
    private LazyOptional<PlayerRPGData> lazyOptional = LazyOptional.of(() -> data);

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == PLAYER_RPG_DATA) {
            // Recreate the optional if it was invalidated, so the same data stays reachable.
            if (!lazyOptional.isPresent()) {
                lazyOptional = LazyOptional.of(() -> data);
            }
            return lazyOptional.cast();
        }
        // Any other capability key gets an empty optional, and the side is ignored.
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return PlayerRPGDataSerializer.serialize(data);
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Loads into the existing final data object instead of replacing it, so optionals already
        // handed out see the loaded values.
        PlayerRPGDataSerializer.deserialize(data, nbt);
    }

    public void invalidate() {
        lazyOptional.invalidate();
    }
}
