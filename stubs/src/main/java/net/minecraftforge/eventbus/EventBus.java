// Stand-in for Forge's EventBus: a plain in-process event bus behind IEventBus.
package net.minecraftforge.eventbus;

import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorts each event class's listeners by priority, then by registration order, and rebuilds that
 * list after any add. Unlike Forge, it filters generic events only for AttachCapabilitiesEvent,
 * and addListener without a class calls the listener once to learn its event type.
 */
public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to (?:class )?([\\w.$]+)");

    /** One registered listener. genericFilter, when set, must accept the object of a generic event. */
    private record Listener(Class<?> eventType, Class<?> genericFilter, EventPriority priority,
                            boolean receiveCanceled, Consumer<Event> call, long order) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();
    private long nextOrder;

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(params[0], genericFilterOf(method.getGenericParameterTypes()[0]), subscribe.priority(),
                        subscribe.receiveCanceled(), event -> invoke(method, receiver, event));
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        add(eventType, null, priority, receiveCancelled, event -> ((Consumer<Event>) consumer).accept(event));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listenersFor(event.getClass())) {
            if (!acceptsGeneric(listener, event) || (event.isCanceled() && !listener.receiveCanceled())) {
                continue;
            }
            listener.call().accept(event);
        }
        return event.isCanceled();
    }

    /** The listeners of an event class in call order, worked out once per class until a listener is added. */
    private List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> cached = byEventClass.get(eventClass);
        if (cached != null) {
            return cached;
        }
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.eventType().isAssignableFrom(eventClass)) {
                matching.add(listener);
            }
        }
        matching.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        List<Listener> result = List.copyOf(matching);
        byEventClass.put(eventClass, result);
        return result;
    }

    private synchronized void add(Class<?> eventType, Class<?> genericFilter, EventPriority priority,
                                  boolean receiveCanceled, Consumer<Event> call) {
        listeners.add(new Listener(eventType, genericFilter, priority, receiveCanceled, call, nextOrder++));
        byEventClass.clear();
    }

    /** A listener declared on AttachCapabilitiesEvent<X> only hears the events made for kind X. */
    private static boolean acceptsGeneric(Listener listener, Event event) {
        if (listener.genericFilter() == null) {
            return true;
        }
        // Forge filters every generic event by its type argument. This stub checks the argument
        // only for AttachCapabilitiesEvent, and any other event never reaches a listener that has
        // a filter.
        return event instanceof AttachCapabilitiesEvent<?> attach && listener.genericFilter() == attach.getGenericType();
    }

    private static Class<?> genericFilterOf(Type parameter) {
        if (parameter instanceof ParameterizedType p && p.getRawType() == AttachCapabilitiesEvent.class) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof Class<?> c) {
                return c;
            }
            if (arg instanceof ParameterizedType pa && pa.getRawType() instanceof Class<?> c) {
                return c;
            }
        }
        return null;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A lambda or method reference keeps its parameter type only in the cast it makes on entry.
     * Handing it an object of no event type makes that cast fail before any of the listener's
     * own code runs, and the failure names the type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Consumer<T> consumer) {
        // Forge works out this type from the lambda without calling it, but this stub does call
        // the listener once, with a plain Object.
        try {
            ((Consumer<Object>) (Consumer<?>) consumer).accept(new Object());
        } catch (ClassCastException e) {
            Matcher m = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
            if (m.find()) {
                try {
                    Class<?> type = Class.forName(m.group(1), false, consumer.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) {
                        return (Class<T>) type;
                    }
                } catch (ClassNotFoundException ignored) {
                    // fall through to the error below
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer);
    }
}
