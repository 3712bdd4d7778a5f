package valvadex.agent.api;

import valvadex.util.StringKeyLinkedMap;

/** Stand-in for the agent API: a shared map that plug-ins may set up. */
public class Ref {
    public static StringKeyLinkedMap o;
}
