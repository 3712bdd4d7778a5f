package valvadex.util;

import java.util.*;

/** Stand-in for the agent's utility: a map in insertion order that drops its eldest entries beyond setMax. */
public class StringKeyLinkedMap<V> extends LinkedHashMap<String, V> {

    private int max = Integer.MAX_VALUE;

    public StringKeyLinkedMap<V> setMax(int max) {
        this.max = max;
        return this;
    }

    protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
        return size() > max;
    }
}
