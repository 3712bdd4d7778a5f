/*
 * Processes the message as usual through OriginMethod.call. Afterwards, when the Mule processor
 * debug flag is on, it logs the name of the flow that handled the message.
 */
package org.mule.execution;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContextManager;
import valvadex.mule3_9_5.WeaveConf;

@Weaving
public class MuleMessageProcessingManager {

  public void processMessage(MessageProcessTemplate messageProcessTemplate, MessageProcessContext messageProcessContext) {
    TraceContextManager.getLocalContext();

    OriginMethod.call();

    // Checks the context and the flow construct for null first. Any error while logging is
    // swallowed so it cannot fail processing.
    try {
      if (WeaveConf.debug_mule_processor_enabled) {
        if (messageProcessContext != null) {
          if (messageProcessContext.getFlowConstruct() != null) {
            Logger.println("Flow=" + messageProcessContext.getFlowConstruct().getName());
          }
        }
      }
    } catch (Throwable t) {
    }

  }

}
