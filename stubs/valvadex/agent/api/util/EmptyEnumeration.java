package valvadex.agent.api.util;

/** Stand-in for the agent API: an enumeration of nothing. */
public class EmptyEnumeration extends IteratorEnumeration {

    public EmptyEnumeration() {
        super(java.util.Collections.emptyIterator());
    }
}
