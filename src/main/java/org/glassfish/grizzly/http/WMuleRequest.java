/*
 * Adapts a Grizzly HttpRequestPacket to the tracing Request interface, so TxTrace.startHttpTx can
 * read headers, URI, method, query, content type and remote address. Attributes and character
 * encoding pass straight through to the packet, while request parameters are not exposed.
 */
package org.glassfish.grizzly.http;

import java.util.Enumeration;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

public class WMuleRequest implements Request {

    HttpRequestPacket req;

    public WMuleRequest(HttpRequestPacket req) {
        this.req = req;
    }

    public Enumeration getHeaderNames() {
        return new IteratorEnumeration(req.getHeaders().names().iterator());
    }

    /**
     * Parameters are never read from the body or the query, so the names are always empty.
     */
    public Enumeration getParameterNames() {
        return new EmptyEnumeration();
    }

    public String getHeader(String key) {
        return req.getHeader(key);
    }

    /**
     * Always null, which matches the empty parameter names.
     */
    public String getParameter(String key) {
        return null;
    }

    public String getRequestURI() {
        return req.getRequestURI();
    }

    /**
     * Built from the request URI alone, with no scheme or host added; null when the packet has no
     * URI.
     */
    public StringBuffer getRequestURL() {

        if (req.getRequestURI() == null)
            return null;
        return new StringBuffer(req.getRequestURI());
    }

    /**
     * Uses the method's string form, such as GET.
     */
    public String getMethod() {
        return req.getMethod().getMethodString();
    }

    public String getQueryString() {
        return req.getQueryString();
    }

    public String getContentType() {
        return req.getContentType();
    }

    public String getRemoteAddr() {
        return req.getRemoteAddress();
    }

    public void setCharacterEncoding(String enc) {
        req.setCharacterEncoding(enc);
    }

    public boolean isSupportAttr() {
        return false;
    }

    public Object getAttribute(String key) {
        return req.getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        req.setAttribute(key, value);
    }
}
