package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the agent's observers of configuration changes, one a name. */
public class ConfObserver {

    private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
