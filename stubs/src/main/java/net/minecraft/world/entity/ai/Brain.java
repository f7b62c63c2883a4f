// Stand-in for Minecraft's Brain (returned by LivingEntity.getBrain): only the members this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    // Each memory with the number of ticks it was set to last.
    private final Map<MemoryModuleType<?>, Memory<?>> memories = new HashMap<>();

    public Brain() {
    }

    // setMemoryWithExpiry
    public <U> void m_21882_(MemoryModuleType<U> type, U value, long ticksToLive) {
        memories.put(type, new Memory<>(value, ticksToLive));
    }

    private record Memory<U>(U value, long ticksToLive) {
    }
}
