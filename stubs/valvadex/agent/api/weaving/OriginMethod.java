package valvadex.agent.api.weaving;

import java.io.IOException;

/**
 * Stand-in for the agent API: in a template method, stands for the original body of the woven method. The
 * weaver replaces each call with a call of the original, so these bodies never run.
 */
public class OriginMethod {

    public static Object call() {
        throw new IllegalStateException("not woven");
    }

    public static Object callIOException() throws IOException {
        throw new IllegalStateException("not woven");
    }
}
