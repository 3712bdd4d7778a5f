package valvadex.agent.api.util;

import java.util.Iterator;

/** Stand-in for the agent API: an enumeration over an iterator. */
public class IteratorEnumeration extends org.apache.commons.collections.iterators.IteratorEnumeration {

    public IteratorEnumeration(Iterator iterator) {
        super(iterator);
    }
}
