package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the agent's registry of running transactions: by thread and by txid. */
public class TraceContextManager {

    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
    public static final Map<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return running.get(txid);
    }

    public static void start(TraceContext ctx) {
        local.set(ctx);
        running.put(ctx.txid, ctx);
    }

    public static void end(TraceContext ctx) {
        if (local.get() == ctx) {
            local.remove();
        }
        running.remove(ctx.txid);
    }
}
