package valvadex.agent.api.trace;

/** Stand-in for the agent API: the view of an inbound HTTP request that the agent reads. */
public interface Request {

    String getHeader(String key);

    String getRequestURI();

    String getMethod();

    String getQueryString();

    String getRemoteAddr();
}
