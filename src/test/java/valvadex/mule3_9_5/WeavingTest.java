/*
 * Drives the woven Mule host over real HTTP and checks what the tracing hooks record. Setup writes
 * the settings and starts the listener on a free port kept in port. Tests send requests through
 * request and read the results from static queues of ended transactions and ended outbound calls.
 * All tests share those queues, so ended skips entries for other paths.
 */
package valvadex.mule3_9_5;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.mule.api.MessagingException;
import org.mule.module.http.internal.listener.grizzly.MuleHost;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.api.trace.*;
import valvadex.agent.trace.*;

/** The plug-in woven into the Mule host by the agent stand-in (see the surefire argLine). */
public class WeavingTest {

    static int port;

    @BeforeClass
    public static void start() throws Exception {
        settings(false);
        port = MuleHost.start(0);
    }

    static void settings(boolean flowLog) throws Exception {
        Files.write(Paths.get("target/test.conf"), ("mtrace_enabled=true\nstat_mtrace_enabled=true\nmtid_mtrace_enabled=true\n"
                + "debug_mule_processor_enabled=" + flowLog).getBytes());
        Thread.sleep(1500); // re-read every 500 ms
    }

    static int request(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes());
        }
        // For a status of 400 or more getInputStream throws, so the body is read from the error
        // stream. Draining it to the end lets the connection be kept alive for the next request.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            while (in.read() >= 0);
        }
        return c.getResponseCode();
    }

    /**
     * Polls up to 5 s per entry and drops ended transactions of other paths. So ended("/post"),
     * called after /post, /first and /second were sent, returns /post and leaves the other two
     * queued. If nothing ends within 5 s, poll gives null and the loop throws
     * NullPointerException, failing the test.
     */
    static TraceContext ended(String uri) throws InterruptedException {
        TraceContext tx;
        while (!(tx = TxTrace.ended.poll(5, SECONDS)).uri.equals(uri));
        return tx;
    }

    @Test
    public void inboundRequestGivesOneTransaction() throws Exception {
        assertEquals(200, request("/get?a=1", null));
        // uri holds the path only; the query a=1 is kept apart in query.
        TraceContext tx = ended("/get");
        assertEquals("GET a=1 200", tx.method + " " + tx.query + " " + tx.status);
        // a body read in several parts, then two requests on the kept-alive connection
        assertEquals(200, request("/post", new String(new char[300000])));
        request("/first", null);
        request("/second", null);
        assertEquals("POST", ended("/post").method);
        ended("/first");
        ended("/second");
        // An empty registry after all four requests shows that every started transaction was also
        // ended.
        assertEquals(Collections.emptyMap(), TraceContextManager.running);
    }

    @Test
    public void outboundCallsAreTraced() throws Exception {
        Map<String, List<String>> seen = new HashMap<String, List<String>>();
        HttpServer called = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        called.createContext("/", e -> {
            seen.putAll(e.getRequestHeaders());
            e.sendResponseHeaders(204, -1);
        });
        called.start();
        assertEquals(204, request("/caller?call=http://127.0.0.1:" + called.getAddress().getPort() + "/called", null));
        // Stopping the server frees its port, so the /refused call below finds no listener and
        // fails with ConnectException.
        called.stop(0);
        TraceContext caller = ended("/caller");
        HttpcContext call = TxHttpC.ended.poll(5, SECONDS);
        assertEquals("204 No Content /called", call.status + " " + call.reason + " " + call.spec.url);
        // the request's own header stays beside the trace headers
        assertEquals("[*/*] [" + TraceContext.transferPOID() + "] [GET /caller] [" + caller.mtid + "," + caller.txid + "," + call.spec.stepId + "]",
                seen.get("Accept") + " " + seen.get("X-valvadex-poid") + " " + seen.get("X-valvadex-spec") + " " + seen.get("X-valvadex-caller"));

        assertEquals(500, request("/refused?call=http://127.0.0.1:" + called.getAddress().getPort() + "/x", null));
        call = TxHttpC.ended.poll(5, SECONDS);
        assertEquals("0 null", call.status + " " + call.reason);
        assertTrue(call.error instanceof ConnectException);
        assertEquals(500, request("/malformed?call=nohost", null));
        call = TxHttpC.ended.poll(5, SECONDS);
        // With call=nohost the call is still recorded, with an empty host, port 0 and the raw
        // string as url.
        assertEquals(" 0 nohost 0", call.spec.host + " " + call.spec.port + " " + call.spec.url + " " + call.status);
        assertNotNull(call.error);
    }

    @Test
    public void failingStepEndsTransactionWithItsError() throws Exception {
        assertEquals(500, request("/fail", null));
        // The IllegalStateException thrown by the /fail step reaches the transaction as a
        // MessagingException.
        assertTrue(ended("/fail").error instanceof MessagingException);
    }

    @Test
    public void flowLogFollowsSettings() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        request("/quiet", null);
        settings(true);
        request("/logged", null);
        settings(false);
        request("/quiet", null);
        System.setOut(stdout);
        // /quiet is requested both before logging is switched on and after it is switched off
        // again, so neither state may leave a Flow=/quiet line.
        assertFalse(out.toString().contains("Flow=/quiet"));
        assertTrue(out.toString().contains("Flow=/logged"));
    }
}
