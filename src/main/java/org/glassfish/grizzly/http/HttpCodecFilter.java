package org.glassfish.grizzly.http;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.mule3_9_5.WeaveConf;

/**
 * Weaving class: its method bodies wrap the same-named methods of the target filter, and
 * OriginMethod calls stand for the original body.
 */
@Weaving
public abstract class HttpCodecFilter {

    /**
     * Runs the original read and then starts an HTTP transaction for a request header,
     * unless one is already bound to the filter chain context.
     *
     * @param ctx Request processing context
     * @throws java.io.IOException if an error occurs processing the event
     */
    @SuppressWarnings("unchecked")
    public final NextAction handleRead(FilterChainContext ctx, HttpHeader httpHeader) throws IOException {

        try {
            return (NextAction) OriginMethod.callIOException();
        } finally {
            // The attribute marks a chain context and a request whose transaction is already
            // started, so a later read on the same context or of the same request's body does not
            // start another one.
            Object wtpId = ctx.getAttributes().getAttribute(WeaveConf.WTP_MULE_EXCHANGE);
            if (wtpId == null && httpHeader instanceof HttpRequestPacket
                    && ((HttpRequestPacket) httpHeader).getAttribute(WeaveConf.WTP_MULE_EXCHANGE) == null) {
                HttpRequestPacket request = (HttpRequestPacket) httpHeader;
                HttpResponsePacket response = request.getResponse();

                WMuleRequest req = new WMuleRequest(request);
                WMuleResponse res = new WMuleResponse(response);

                TraceContext wCtx = TxTrace.startHttpTx(req, res);
                // startHttpTx may return null, in which case nothing is stored and handleWrite
                // will not end a transaction.
                if (wCtx != null) {
                    ctx.getAttributes().setAttribute(WeaveConf.WTP_MULE_EXCHANGE, new Long(wCtx.txid));
                    request.setAttribute(WeaveConf.WTP_MULE_EXCHANGE, new Long(wCtx.txid));
                }
            }
        }
    }

    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        Throwable thr = null;
        try {
            return (NextAction) OriginMethod.callIOException();
        } catch (Throwable t) {
            thr = t;
            throw t;
        } finally {
            // Only a Long id stored by a read hook is expected here; with no id nothing was
            // started, so nothing is ended.
            Long txid = (Long) ctx.getAttributes().getAttribute(WeaveConf.WTP_MULE_EXCHANGE);
            if (txid != null) {
                TraceContext wCtx = TraceContextManager.getContext(txid);
                // thr is non-null only when the original write threw, so the transaction ends with
                // that error.
                TxTrace.endHttpTx(wCtx, thr);
            }
        }
    }

}
