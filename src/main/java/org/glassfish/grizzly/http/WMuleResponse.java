/*
 * Adapts a Grizzly HttpResponsePacket to the tracing Response interface and exposes only headers
 * and status. Every action, such as setting a cookie, redirecting or sending a message, returns
 * false and leaves the response untouched.
 */
package org.glassfish.grizzly.http;

import valvadex.agent.api.trace.Response;

public class WMuleResponse implements Response {

    HttpResponsePacket res;

    public WMuleResponse(HttpResponsePacket res) {
        this.res = res;
    }

    public String getHeader(String key) {
        return res.getHeader(key);
    }

    public int getStatus() {
        return res.getStatus();
    }

    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

    public boolean sendRedirect(String url) {
        return false;
    }

    public boolean sendMessage(String message) {

        return false;
    }

    public boolean sendHtml(String html) {
        return false;
    }
}
