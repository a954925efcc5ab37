// Stand-in for the mod loader: an event bus. Listeners receive the events of their parameter type in
// the order they were added (an object's methods in the order reflection lists them), until an event
// is cancelled.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IEventBus {
    private record Listener(Class<?> type, Consumer<Object> target) {
    }

    /** A listener whose event type can be read back from the compiled lambda. */
    public interface EventListener<T extends Event> extends Consumer<T>, Serializable {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** Adds each method of target marked with @SubscribeEvent. */
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
            listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventListener<T> listener) {
        try {
            Method writeReplace = listener.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            String signature = ((SerializedLambda) writeReplace.invoke(listener)).getInstantiatedMethodType();
            Class<?> type = Class.forName(signature.substring(2, signature.indexOf(';')).replace('/', '.'),
                    false, listener.getClass().getClassLoader());
            listeners.add(new Listener(type, event -> listener.accept((T) event)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the event type of " + listener, e);
        }
    }

    /** Returns true when the event ended cancelled. */
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled()) break;
            if (listener.type().isInstance(event)) listener.target().accept(event);
        }
        return event.isCanceled();
    }
}
