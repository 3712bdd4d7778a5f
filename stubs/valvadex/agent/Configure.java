package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the agent's configuration: the properties file named by the system property valvadex.config
 * (valvadex.conf by default). A watcher re-reads it when it changes and then runs the ConfObserver observers.
 */
public class Configure {

    private static Configure instance;

    private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
    private long loaded = -1;
    private volatile Properties props = new Properties();

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            instance.reload();
            Thread watcher = new Thread(instance::watch, "valvadex-conf");
            watcher.setDaemon(true);
            watcher.start();
        }
        return instance;
    }

    private void watch() {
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
            // no file: every key takes its default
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
