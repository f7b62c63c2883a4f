// Stand-in for Forge's CapabilityManager: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new HashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return byName(type.typeName());
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> byName(String name) {
        // Unlike Forge, this stub never records whether a capability was registered.
        return (Capability<T>) CAPABILITIES.computeIfAbsent(name, Capability::new);
    }
}
