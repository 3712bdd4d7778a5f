package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

/** Stand-in for the agent API: an enumeration over an iterator. */
public class IteratorEnumeration implements Enumeration {

    private final Iterator iterator;

    public IteratorEnumeration(Iterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public Object nextElement() {
        return iterator.next();
    }
}
