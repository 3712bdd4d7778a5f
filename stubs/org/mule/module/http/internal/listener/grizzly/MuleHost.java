package org.mule.module.http.internal.listener.grizzly;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.http.HttpServerFilter;
import org.glassfish.grizzly.http.KeepAlive;
import org.glassfish.grizzly.nio.transport.TCPNIOServerConnection;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.execution.ExceptionToMessagingExceptionExecutionInterceptor;
import org.mule.execution.MessageProcessContext;
import org.mule.execution.MessageProcessTemplate;
import org.mule.execution.MuleMessageProcessingManager;
import org.mule.module.http.internal.HttpParser;
import org.mule.module.http.internal.ParameterMap;
import org.mule.module.http.internal.domain.ByteArrayHttpEntity;
import org.mule.module.http.internal.domain.request.DefaultHttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequestContext;
import org.mule.module.http.internal.domain.response.HttpResponseBuilder;
import org.mule.module.http.internal.listener.async.HttpResponseReadyCallback;
import org.mule.module.http.internal.listener.async.ResponseStatusCallback;
import org.mule.module.http.internal.request.HttpClientConfiguration;
import org.mule.module.http.internal.request.grizzly.GrizzlyHttpClient;

import valvadex.agent.Logger;

/**
 * Stand-in for the Mule runtime: an HTTP listener on 127.0.0.1 built from Mule's own listener classes. Each
 * request runs as a flow named after its path: Mule's message processing manager, then the flow's processor
 * through Mule's exception interceptor. The processor of /fail throws (500); ?call=URL makes it GET that URL with
 * Mule's HTTP client, and the flow answers with the status it got; any other answers 200.
 */
public class MuleHost {

    private static final ExceptionToMessagingExceptionExecutionInterceptor interceptor = new ExceptionToMessagingExceptionExecutionInterceptor();
    private static MuleMessageProcessingManager manager;
    private static GrizzlyHttpClient client;

    public static void main(String[] args) throws Exception {
        Logger.println("Mule host listening on 127.0.0.1:" + start(Integer.parseInt(args[0])));
        Thread.currentThread().join(); // the listener's threads are daemons
    }

    /** Starts the listener on the port (0: a free one) and returns the port. */
    public static int start(int port) throws Exception {
        manager = new MuleMessageProcessingManager();
        manager.setMuleContext(proxy(MuleContext.class, null));
        manager.initialise();
        client = new GrizzlyHttpClient(new HttpClientConfiguration.Builder().setThreadNamePrefix("host-client").build());
        client.start();
        TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setProcessor(FilterChainBuilder.stateless().add(new TransportFilter()).add(new HttpServerFilter(true, HttpServerFilter.DEFAULT_MAX_HTTP_PACKET_HEADER_SIZE, new KeepAlive(), null))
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
            interceptor.execute(processor, proxy(MuleEvent.class, flow));
        } catch (MessagingException e) {
            status[0] = 500;
            body = e.getMessage();
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        callback.responseReady(new HttpResponseBuilder().setStatusCode(status[0]).addHeader("Content-Length", String.valueOf(bytes.length))
                .setEntity(new ByteArrayHttpEntity(bytes)).build(), proxy(ResponseStatusCallback.class, flow));
    }

    /** A Mule object of the flow: its name, its context and registry, no exception context providers, else null. */
    private static <T> T proxy(Class<T> type, String flow) {
        return type.cast(Proxy.newProxyInstance(MuleHost.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return flow;
                case "getMuleContext":
                case "getRegistry":
                case "getFlowConstruct":
                    return proxy(method.getReturnType(), flow);
                case "getExceptionContextProviders":
                    return Collections.emptyList();
                default:
                    return null;
            }
        }));
    }
}
