/*
 * After the dispatcher filter handles a read, starts an HTTP trace transaction for the request if
 * the filter chain context has none yet. The transaction id is stored under WTP_MULE_EXCHANGE on
 * that context. HttpCodecFilter.handleRead checks the same attribute, so whichever of the two runs
 * first starts the transaction, and HttpCodecFilter.handleWrite later reads it to end the
 * transaction.
 */
package org.mule.module.http.internal.listener.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.http.WMuleRequest;
import org.glassfish.grizzly.http.WMuleResponse;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.mule3_9_5.WeaveConf;

@Weaving
public class GrizzlyRequestDispatcherFilter {
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        try {
            return (NextAction) OriginMethod.callIOException();
        } finally {
            // Runs after the read returns or throws. Any failure here, such as a message that is
            // not HttpContent, is swallowed so the read result is unaffected.
            try {
                Object wtpId = ctx.getAttributes().getAttribute(WeaveConf.WTP_MULE_EXCHANGE);
                if (wtpId == null) {
                    HttpContent httpContent = ctx.getMessage();
                    HttpRequestPacket request = (HttpRequestPacket) httpContent.getHttpHeader();
                    if (request instanceof HttpRequestPacket) {

                        HttpResponsePacket response = request.getResponse();

                        WMuleRequest req = new WMuleRequest(request);
                        WMuleResponse res = new WMuleResponse(response);

                        TraceContext wCtx = TxTrace.startHttpTx(req, res);
                        // No id is stored when no context was started, so a later read on this
                        // context tries again.
                        if (wCtx != null) {
                            ctx.getAttributes().setAttribute(WeaveConf.WTP_MULE_EXCHANGE, new Long(wCtx.txid));
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }
}
