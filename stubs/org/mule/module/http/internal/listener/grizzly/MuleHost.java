package org.mule.module.http.internal.listener.grizzly;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.glassfish.grizzly.filterchain.*;
import org.glassfish.grizzly.http.*;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.glassfish.grizzly.nio.transport.*;
import org.mule.api.*;
import org.mule.api.processor.MessageProcessor;
import org.mule.execution.*;
import org.mule.module.http.internal.*;
import org.mule.module.http.internal.domain.ByteArrayHttpEntity;
import org.mule.module.http.internal.domain.request.*;
import org.mule.module.http.internal.domain.response.HttpResponseBuilder;
import org.mule.module.http.internal.listener.async.*;
import org.mule.module.http.internal.request.HttpClientConfiguration;
import org.mule.module.http.internal.request.grizzly.GrizzlyHttpClient;

import valvadex.agent.Logger;

/**
 * Stand-in for the Mule runtime: an HTTP listener on 127.0.0.1 made of Mule's own classes. Each request runs as the
 * flow of its path: /fail fails (500); ?call=URL GETs the URL and answers with its status; any other answers 200.
 */
public class MuleHost {

    private static MuleMessageProcessingManager manager = new MuleMessageProcessingManager();
    private static GrizzlyHttpClient client = new GrizzlyHttpClient(new HttpClientConfiguration.Builder().setMaxConnections(-1).setThreadNamePrefix("host").build());

    public static void main(String[] args) throws Exception {
        Logger.println("Mule host listening on 127.0.0.1:" + start(Integer.parseInt(args[0])));
        Thread.currentThread().join(); // the listener's threads are daemons
    }

    /** Starts the listener on the port (0: a free one) and returns the port. */
    public static int start(int port) throws Exception {
        manager.setMuleContext(proxy(MuleContext.class, null));
        manager.initialise();
        client.start();
        TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setProcessor(FilterChainBuilder.stateless().add(new TransportFilter())
                .add(new HttpServerFilter(true, HttpServerFilter.DEFAULT_MAX_HTTP_PACKET_HEADER_SIZE, new KeepAlive(), null))
                .add(new GrizzlyRequestDispatcherFilter((ip, localPort, request) -> MuleHost::handle)).build());
        TCPNIOServerConnection server = transport.bind("127.0.0.1", port);
        transport.start();
        return ((InetSocketAddress) server.getLocalAddress()).getPort();
    }

    private static void handle(HttpRequestContext context, HttpResponseReadyCallback callback) {
        HttpRequest request = context.getRequest();
        String flow = request.getPath();
        String call = HttpParser.decodeQueryString(HttpParser.extractQueryParams(request.getUri())).get("call");
        manager.processMessage(proxy(MessageProcessTemplate.class, flow), proxy(MessageProcessContext.class, flow));
        int[] status = {200};
        String body = "flow " + flow;
        // Every path gets this one hardcoded processor, whereas a Mule flow runs the processors
        // its configuration lists. Here /fail throws and a call parameter makes one outbound GET.
        MessageProcessor processor = event -> {
            if (flow.equals("/fail")) {
                throw new IllegalStateException("failing step of flow " + flow);
            }
            if (call != null) {
                ParameterMap headers = new ParameterMap();
                headers.put("Accept", "*/*");
                try {
                    status[0] = client.send(new DefaultHttpRequest(call, call, "GET", headers, new ParameterMap(), null), 10000, false, null)
                            .getStatusCode();
                } catch (Exception e) {
                    throw new IllegalStateException("call of " + call + " failed", e);
                }
            }
            return event;
        };
        try {
            new ExceptionToMessagingExceptionExecutionInterceptor().execute(processor, proxy(MuleEvent.class, flow));
        } catch (MessagingException e) {
            status[0] = 500;
            body = e.getMessage();
        }
        byte[] bytes = (body + "\n").getBytes();
        callback.responseReady(new HttpResponseBuilder().setStatusCode(status[0]).setReasonPhrase(HttpStatus.getHttpStatus(status[0]).getReasonPhrase())
                .addHeader("Content-Length", String.valueOf(bytes.length)).setEntity(new ByteArrayHttpEntity(bytes)).build(),
                proxy(ResponseStatusCallback.class, flow));
    }

    /** A Mule object of the flow: its name, context and registry, no exception context providers; else null. */
    private static <T> T proxy(Class<T> type, String flow) {
        // Apart from getName (the flow path), the context, registry and flow-construct getters
        // (further proxies) and getExceptionContextProviders (an empty list), every method of
        // these objects gives null. Mule's own event or context returns its message or
        // configuration instead.
        return type.cast(Proxy.newProxyInstance(MuleHost.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            String name = method.getName();
            if (name.equals("getName")) {
                return flow;
            }
            if (name.equals("getMuleContext") || name.equals("getRegistry") || name.equals("getFlowConstruct")) {
                return proxy(method.getReturnType(), flow);
            }
            return name.equals("getExceptionContextProviders") ? Collections.emptyList() : null;
        }));
    }
}
