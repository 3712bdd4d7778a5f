package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Stand-in for the agent API: an enumeration of nothing. */
public class EmptyEnumeration implements Enumeration {

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException();
    }
}
