package valvadex.agent.api.weaving;

/** Stand-in for the agent API: in a template method, the original body. The weaver replaces these calls. */
public class OriginMethod {

    public static Object call() {
        return null;
    }

    public static Object callIOException() throws java.io.IOException {
        return null;
    }
}
