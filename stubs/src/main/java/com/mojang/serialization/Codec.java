// Stand-in for DataFixerUpper's Codec: only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    /**
     * Host-only (not one of DataFixerUpper's members): decodes a value from its JSON, the way Forge
     * reads a global loot modifier file through its registered codec.
     */
    A parse(JsonElement json);

    /** A codec that always decodes to the given value, whatever the JSON holds. */
    static <A> Codec<A> unit(A value) {
        return json -> value;
    }
}
