package valvadex.agent;

/** Stand-in for the agent's logger: prints to standard output. */
public class Logger {

    public static void println(String message) {
        System.out.println("[valvadex] " + message);
    }

    /** The stand-in prints every error; the interval is not used. */
    public static void println(String id, int interval, Throwable t) {
        println(id + " " + t);
    }
}
