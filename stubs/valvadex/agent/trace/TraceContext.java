package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.api.trace.Response;

/** Stand-in for the agent's context of one inbound HTTP transaction, and the trace ids that it passes on. */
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

    /** The id of this process: pid@host. */
    public static String transferPOID() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public String transferSPEC_URL1() {
        return method + " " + uri;
    }

    public static long getNextCallerStepId() {
        return lastStepId.incrementAndGet();
    }

    /** mtid,txid,stepId of the caller, read back by TxTrace.startHttpTx on the called side. */
    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public String toString() {
        return "txid=" + txid + " " + method + " " + uri + " status=" + status + " error=" + error + " mtid=" + mtid;
    }
}
