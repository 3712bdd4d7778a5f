/*
 * After putContext builds its MessagingException through OriginMethod.call, hands it to the
 * current thread's trace context so the transaction records it as its error. The same exception is
 * returned either way.
 */
package org.mule.execution;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class ExceptionToMessagingExceptionExecutionInterceptor {

    private MessagingException putContext(MessagingException messagingException,
            MessageProcessor failingMessageProcessor, MuleEvent event) {
        MessagingException out = (MessagingException) OriginMethod.call();
        // Any failure while recording is swallowed, so the caller still gets the exception.
        try {
            TraceContext wCtx = TraceContextManager.getLocalContext();
            if (wCtx != null) {
                wCtx.handleEndTxErrorStack(out);
            }
        } catch (Throwable e) {
        }
        return out;
    }

}
