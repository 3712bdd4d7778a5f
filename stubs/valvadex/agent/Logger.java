package valvadex.agent;

/** Stand-in for the agent's logger: prints every line, ignoring the interval. */
public class Logger {

    public static void println(String message) {
        System.out.println("[valvadex] " + message);
    }

    public static void println(String id, int interval, Throwable t) {
        println(id + " " + t);
    }
}
