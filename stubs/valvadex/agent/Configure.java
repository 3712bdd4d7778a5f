package valvadex.agent;

import java.io.*;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the agent's configuration: the properties file named by the system property valvadex.config.
 * A watcher re-reads it when it changes and then runs the ConfObserver observers.
 */
public class Configure {

    private static final Configure instance = new Configure();

    private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
    private long loaded = -1;
    private volatile Properties props;

    private Configure() {
        reload();
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                if (reload()) {
                    ConfObserver.run();
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    public static Configure getInstance() {
        return instance;
    }

    private boolean reload() {
        long modified = file.lastModified();
        if (modified == loaded) {
            return false;
        }
        loaded = modified;
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            read.load(in);
        } catch (IOException e) {
            // no file: each key has its default
        }
        props = read;
        return true;
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }

    public String getValue(String key, String def) {
        return props.getProperty(key, def).trim();
    }
}
