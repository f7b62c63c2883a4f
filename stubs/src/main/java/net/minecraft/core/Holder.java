// Stand-in for Minecraft's Holder: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A reference to a registered value. */
public interface Holder<T> {
    /** unwrapKey: the key the value is registered under, if known */
    Optional<ResourceKey<T>> m_203543_();
}
