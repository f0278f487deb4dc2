/*
 * Process-wide singleton that passes integer-coded events to all registered listeners on the main
 * thread.
 */
package lib.common.core.event;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide events. sendEvent may be called from any thread; every listener gets the event later
 * on the main thread, in the order listeners were added. An event sent while nobody listens is
 * dropped.
 */
public class EventDispatcher {

    private static EventDispatcher instance;

    /**
     * Copy-on-write, so listeners can be added or removed from any thread, even from inside
     * onEvent, while a delivery loop works over an unchanging snapshot.
     */
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EventDispatcher() {
    }

    /**
     * Starts a fresh dispatcher with no listeners.
     */
    public static synchronized void init() {
        // Replaces the singleton. Listeners on the old instance are no longer reached through
        // getInstance, though events the old instance already posted still go to them.
        instance = new EventDispatcher();
    }

    public static synchronized EventDispatcher getInstance() {
        // Created lazily when init was never called.
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * Adding the same listener twice keeps one entry.
     */
    public void addListener(EventListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts the event to the main thread. The listeners are the ones registered when it is
     * delivered, so one removed in between gets nothing.
     */
    public void sendEvent(final int what, final int arg1, final int arg2, final Object obj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken here, on the main thread, not when sendEvent ran.
                for (EventListener listener : listeners) {
                    listener.onEvent(what, arg1, arg2, obj);
                }
            }
        });
    }
}
