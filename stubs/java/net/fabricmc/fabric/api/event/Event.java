// Stand-in for Fabric API's Event (the game is not available here): only what the mod calls, plus the
// host member clear().
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners in registration order; the invoker calls each of them in that order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** @param invokerFactory makes the invoker from the live listener list */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        // Null is accepted here; Fabric API rejects it.
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Host: drops every listener. */
    public void clear() {
        listeners.clear();
    }
}
