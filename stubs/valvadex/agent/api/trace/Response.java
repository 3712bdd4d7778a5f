package valvadex.agent.api.trace;

/** Stand-in for the agent API: the view of an HTTP response that the agent reads. */
public interface Response {

    int getStatus();
}
