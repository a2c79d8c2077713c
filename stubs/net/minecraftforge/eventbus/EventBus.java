// Plain stand-in for the host's (Forge's) EventBus: keeps listeners by event type and priority and calls them on post.
package net.minecraftforge.eventbus;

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
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final Comparator<Listener> ORDER =
            Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.sequence);

    private final List<Listener> listeners = new ArrayList<>();
    private volatile Listener[] sorted = new Listener[0];
    private long nextSequence;

    @Override
    public synchronized void register(Object target) {
        for (Listener listener : listeners) {
            if (listener.owner == target) {
                return;
            }
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (isStatic != isClass) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + (isClass
                        ? " must be static to be registered by its class" : " must not be static to be registered by an instance"));
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event parameter");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(new Listener(target, params[0], subscribe.priority(), subscribe.receiveCanceled(), nextSequence++,
                    event -> invoke(method, receiver, event), null));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        if (listeners.removeIf(listener -> listener.owner == target)) {
            resort();
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // Forge resolves the event type of any consumer, lambdas included, when the listener is
        // added. Here a lambda gets null and is sorted out only at post time by callUntyped.
        Class<?> type = declaredEventType(consumer);
        add(new Listener(consumer, type, priority, false, nextSequence++, event -> ((Consumer<Event>) consumer).accept(event), consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, eventType, priority, receiveCancelled, nextSequence++,
                event -> ((Consumer<Event>) consumer).accept(event), consumer));
    }

    /** The T of a Consumer<T> class when it is written down in the class; null for lambdas. */
    private static Class<?> declaredEventType(Object consumer) {
        for (Type type : consumer.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Consumer.class
                    && parameterized.getActualTypeArguments()[0] instanceof Class<?> eventType) {
                return eventType;
            }
        }
        return null;
    }

    private void add(Listener listener) {
        listeners.add(listener);
        resort();
    }

    private void resort() {
        Listener[] array = listeners.toArray(new Listener[0]);
        java.util.Arrays.sort(array, ORDER);
        sorted = array;
    }

    @Override
    public boolean post(Event event) {
        // Exceptions from listeners pass straight out here, while Forge's bus first reports them
        // to its exception handler and then rethrows.
        for (Listener listener : sorted) {
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            if (listener.eventType != null) {
                if (listener.eventType.isInstance(event)) {
                    listener.call.accept(event);
                }
            } else {
                callUntyped(listener, event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /**
     * A lambda's event type is erased, so it is learnt per event class: the lambda's own cast of
     * its argument fails with a ClassCastException raised right here (the lambda frame is hidden)
     * or in the lambda class itself when the event is not of its type.
     */
    private void callUntyped(Listener listener, Event event) {
        Boolean accepts = listener.accepts.get(event.getClass());
        if (Boolean.FALSE.equals(accepts)) {
            return;
        }
        if (accepts != null) {
            listener.call.accept(event);
            return;
        }
        // Forge only calls a listener with events of its type, but this stub runs an untyped
        // listener on trial. For example, a Consumer<LivingHurtEvent> lambda given a
        // LevelEvent.Load fails its own cast, so Load is cached as FALSE and skipped from then on.
        // A ClassCastException thrown from deeper code caches TRUE instead and is rethrown.
        try {
            listener.call.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            StackTraceElement top = trace.length == 0 ? null : trace[0];
            boolean ownCast = top != null && ((top.getClassName().equals(EventBus.class.getName())
                    && top.getMethodName().startsWith("lambda$"))
                    || top.getClassName().equals(listener.consumer.getClass().getName()));
            if (!ownCast) {
                listener.accepts.put(event.getClass(), Boolean.TRUE);
                throw e;
            }
            listener.accepts.put(event.getClass(), Boolean.FALSE);
            return;
        }
        listener.accepts.put(event.getClass(), Boolean.TRUE);
    }

    private static final class Listener {
        final Object owner;
        final Class<?> eventType;
        final EventPriority priority;
        final boolean receiveCanceled;
        final long sequence;
        final Consumer<Event> call;
        final Object consumer;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Object owner, Class<?> eventType, EventPriority priority, boolean receiveCanceled, long sequence,
                 Consumer<Event> call, Object consumer) {
            this.owner = owner;
            this.eventType = eventType;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.sequence = sequence;
            this.call = call;
            this.consumer = consumer;
        }
    }
}
