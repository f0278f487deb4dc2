package lib.common.core.event;

/**
 * Receives the events sent through EventDispatcher, always on the main thread.
 */
public interface EventListener {

    void onEvent(int what, int arg1, int arg2, Object obj);
}
