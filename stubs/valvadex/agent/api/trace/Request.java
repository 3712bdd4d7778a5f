package valvadex.agent.api.trace;

/** Stand-in for the agent API: the inbound HTTP request as the agent reads it. */
public interface Request {
    String getHeader(String key);
    String getRequestURI();
    String getMethod();
    String getQueryString();
    String getRemoteAddr();
}
