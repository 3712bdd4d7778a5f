package valvadex.agent.api.trace;

/** Stand-in for the agent API: describes an outbound HTTP call. */
public class HttpCallSpec {
    public String host, url, driver;
    public int port;
    public long stepId;
}
