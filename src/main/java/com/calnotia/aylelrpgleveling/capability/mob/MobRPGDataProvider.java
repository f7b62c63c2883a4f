/*
 * Gives each mob one MobRPGDataImpl, built for its entity type, through the Forge capability
 * system. Lookups for MOB_RPG_DATA return a LazyOptional over that instance, and NBT save and load
 * pass straight to it. After invalidate(), a later lookup wraps the same data in a new optional,
 * so stored values survive.
 */
package com.calnotia.aylelrpgleveling.capability.mob;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forge ICapabilitySerializable provider for MobRPGData.
 */
public class MobRPGDataProvider implements ICapabilitySerializable<CompoundTag> {

    /**
     * Resolved by Forge from the token's generic type; getCapability matches it by reference
     * identity.
     */
    public static final Capability<MobRPGData> MOB_RPG_DATA =
            CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * One data instance per provider, built for the entity type it is attached to.
     */
    private final MobRPGDataImpl data;
    private LazyOptional<MobRPGData> lazyOptional;

    public MobRPGDataProvider(EntityType<?> entityType) {
        this.data = new MobRPGDataImpl(entityType);
        this.lazyOptional = LazyOptional.of(() -> data);
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Any other capability, or a null one, gets an empty optional.
        if (cap == MOB_RPG_DATA) {
            // Recreate the optional if it was invalidated, so the same data stays reachable.
            if (!lazyOptional.isPresent()) {
                lazyOptional = LazyOptional.of(() -> data);
            }
            return lazyOptional.cast();
        }
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Loads into the existing instance rather than replacing it, so optionals already handed
        // out still see the loaded values.
        data.deserializeNBT(nbt);
    }

    /**
     * Holders of the current optional lose access; the data itself is kept.
     */
    public void invalidate() {
        lazyOptional.invalidate();
    }
}
