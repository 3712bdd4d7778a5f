package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.api.trace.Response;

/** Stand-in for the agent's context of an inbound HTTP transaction, and the ids that it passes to calls. */
public class TraceContext {

    private static final AtomicLong lastTxid = new AtomicLong(), lastStepId = new AtomicLong();

    public long txid = lastTxid.incrementAndGet(), mtid;
    public String method, uri, query, remoteAddr;
    public Response res;
    public int status;
    public Throwable error;

    public void handleEndTxErrorStack(Throwable t) {
        error = t;
    }

    public static String transferPOID() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public String transferSPEC_URL1() {
        return method + " " + uri;
    }

    public static long getNextCallerStepId() {
        return lastStepId.incrementAndGet();
    }

    /** The caller header: mtid,txid,stepId. */
    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public String toString() {
        return "txid=" + txid + " " + method + " " + uri + " status=" + status + " error=" + error + " mtid=" + mtid;
    }
}
