// Stand-in for Forge's CapabilityToken: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclassed anonymously so that its type argument names the capability's type. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    String typeName() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType p) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType pa) {
                arg = pa.getRawType();
            }
            if (arg instanceof Class<?> c) {
                return c.getName();
            }
        }
        throw new IllegalStateException("CapabilityToken " + getClass().getName() + " has no concrete type argument");
    }
}
