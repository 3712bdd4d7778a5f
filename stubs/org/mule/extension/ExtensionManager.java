package org.mule.extension;

/** Stand-in for Mule's extension API, whose jar is not served: MuleContext names it. */
public interface ExtensionManager {
}
