// Stand-in for Forge's IEventBus: only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * Registers the @SubscribeEvent methods of a target: the static ones when the target is a
     * Class, the instance ones when it is an object.
     */
    void register(Object target);

    /** The event type is the listener's parameter type. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                       Consumer<T> consumer);

    /** Calls the listeners of the event's type; returns true when the event ended up cancelled. */
    boolean post(Event event);
}
