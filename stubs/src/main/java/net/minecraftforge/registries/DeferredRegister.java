// Stand-in for Forge's DeferredRegister: only the members this mod calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    /** Entries in the order they were declared, with the supplier that makes each object. */
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>((ForgeRegistry<B>) registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistry.named(key.m_135782_()), modid);
    }

    /**
     * Unlike Forge, which refuses new entries only after RegisterEvent has fired and rejects a
     * repeated name here, this stub refuses them once attached to a bus, and a repeated name fails
     * only later, in ForgeRegistry.register.
     */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (attached) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after it was attached to the event bus");
        }
        RegistryObject<I> holder = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put(holder, sup);
        return holder;
    }

    /** The holders of every entry, in the order they were declared. */
    @SuppressWarnings("unchecked")
    public Collection<RegistryObject<T>> getEntries() {
        List<RegistryObject<T>> holders = new ArrayList<>();
        for (RegistryObject<? extends T> holder : entries.keySet()) {
            holders.add((RegistryObject<T>) holder);
        }
        return Collections.unmodifiableList(holders);
    }

    /** Attaches to the mod bus: when this register's registry is filled, each supplier runs and its object is registered. */
    public void register(IEventBus bus) {
        // Forge throws when a register is attached to a second bus; this stub just adds another
        // listener.
        attached = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (event.registry() != registry) {
            return;
        }
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            RegistryObject<T> holder = (RegistryObject<T>) e.getKey();
            T value = e.getValue().get();
            registry.register(holder.name(), value);
            holder.bind(value);
        }
    }
}
