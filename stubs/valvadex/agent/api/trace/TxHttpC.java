package valvadex.agent.api.trace;

import java.util.concurrent.*;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpcContext;

/** Stand-in for the agent API: starts and ends outbound HTTP calls. */
public class TxHttpC {

    /** The last 1000 ended calls. */
    public static final BlockingQueue<HttpcContext> ended = new ArrayBlockingQueue<HttpcContext>(1000);

    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        HttpcContext ctx = new HttpcContext();
        ctx.spec = spec;
        return ctx;
    }

    public static void endHttpc(HttpcContext ctx, int status, String reason, Throwable thr) {
        if (ctx != null) {
            ctx.status = status;
            ctx.reason = reason;
            ctx.error = thr;
            Logger.println("HTTPC " + ctx);
            TxTrace.keep(ended, ctx);
        }
    }
}
