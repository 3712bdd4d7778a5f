package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/** Stand-in for the agent's context of an outbound HTTP call. */
public class HttpcContext {

    public HttpCallSpec spec;
    public int status;
    public String reason;
    public Throwable error;

    public String toString() {
        return spec.host + ":" + spec.port + " " + spec.url + " status=" + status + " reason=" + reason + " error=" + error + " stepId=" + spec.stepId;
    }
}
