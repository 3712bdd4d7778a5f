package valvadex.agent.api.trace;

import java.util.concurrent.*;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Stand-in for the agent API: starts and ends inbound HTTP transactions. */
public class TxTrace {

    /** The last 1000 ended transactions. */
    public static final BlockingQueue<TraceContext> ended = new ArrayBlockingQueue<TraceContext>(1000);

    public static TraceContext startHttpTx(Request req, Response res) {
        TraceContext ctx = new TraceContext();
        ctx.method = req.getMethod();
        ctx.uri = req.getRequestURI();
        ctx.query = req.getQueryString();
        ctx.remoteAddr = req.getRemoteAddr();
        ctx.res = res;
        try {
            ctx.mtid = Long.parseLong(req.getHeader(ConfMTrace._trace_mtrace_caller_key).split(",")[0]);
        } catch (RuntimeException e) {
            ctx.mtid = ctx.txid; // no caller header, or a malformed one
        }
        TraceContextManager.start(ctx);
        return ctx;
    }

    public static void endHttpTx(TraceContext ctx, Throwable thr) {
        if (ctx != null) {
            ctx.status = ctx.res.getStatus();
            ctx.error = thr != null ? thr : ctx.error;
            TraceContextManager.end(ctx);
            Logger.println("TX " + ctx);
            keep(ended, ctx);
        }
    }

    static <T> void keep(BlockingQueue<T> queue, T item) {
        while (!queue.offer(item)) {
            queue.poll();
        }
    }
}
