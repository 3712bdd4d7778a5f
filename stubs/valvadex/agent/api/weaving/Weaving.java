package valvadex.agent.api.weaving;

/** Stand-in for the agent API: marks a template class that the agent's weaver merges into the class of the same name. */
public @interface Weaving {
}
