/*
 * Traces each outgoing Mule HTTP request as an HTTP call. send describes the target in an
 * HttpCallSpec and adds trace propagation headers through sendMuleHeader and
 * DefaultHttpRequest.updateMap. It then starts the call, runs the request, and ends the call with
 * the response status or the thrown error.
 */
package org.mule.module.http.internal.request.grizzly;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.mule.module.http.internal.domain.request.DefaultHttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequestAuthentication;
import org.mule.module.http.internal.domain.response.HttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class GrizzlyHttpClient {

  public HttpResponse send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpRequestAuthentication authentication)
      throws IOException, TimeoutException {
    HttpcContext httpCtx = null;
    Throwable thr = null;
    HttpResponse res = null;
    // Setup errors are swallowed, so the request still runs and httpCtx stays null.
    try {

      HttpCallSpec spec = new HttpCallSpec();
      try {
        URL url = new URL(request.getUri());
        spec.host = url.getHost();
        spec.port = url.getPort();
        spec.driver = "Mule";
        spec.url = url.getPath();
      } catch (MalformedURLException e) {
        // A URI that cannot be parsed is recorded whole, with an empty host and port 0.
        spec.host = "";
        spec.port = 0;
        spec.driver = "Mule";
        spec.url = request.getUri();
      }

      // propagate the multi-transaction trace headers into the outgoing request
      if (request instanceof DefaultHttpRequest) {
        DefaultHttpRequest req = (DefaultHttpRequest) request;
        Map<String, String> map = new HashMap<String, String>();
        // The returned step id ties this call to the caller step sent in the headers.
        spec.stepId = sendMuleHeader(map);
        req.updateMap(map);
      }
      httpCtx = TxHttpC.startHttpCall(spec);

    } catch (Throwable e) {
    }

    try {
      res = (HttpResponse) OriginMethod.call();
      return res;
    } catch (Throwable t) {
      thr = t;
      throw t;
    } finally {
      // Status and reason come from the response. When the call threw, 0 and null are recorded
      // along with the error.
      if (res != null) {
        TxHttpC.endHttpc(httpCtx, res.getStatusCode(), res.getReasonPhrase(), thr);
      } else {
        TxHttpC.endHttpc(httpCtx, 0, null, thr);
      }

    }

  }

  /**
   * Adds the trace propagation values to headers only when multi-transaction tracing is on and the
   * thread has a trace context. The returned caller step id stays 0 unless the mtid option is
   * enabled and the context's mtid is nonzero. Errors are logged, not thrown.
   */
  public static long sendMuleHeader(Map<String, String> headers) {

    long stepId = 0;
    try {
      if (ConfMTrace.mtrace_enabled) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
          headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

          if (ConfMTrace.stat_mtrace_enabled) {
            headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
          }
          if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
            stepId = TraceContext.getNextCallerStepId();
            headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
          }
        }
      }
    } catch (Throwable e) {
      Logger.println("Mule-Http", 10, e);
    }
    return stepId;
  }

}
