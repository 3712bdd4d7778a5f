package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/** Stand-in for the agent's multi-transaction tracing options, read from Configure and on each change. */
public class ConfMTrace {

    public static boolean mtrace_enabled, stat_mtrace_enabled, mtid_mtrace_enabled;
    public static String _trace_mtrace_poid_key, _trace_mtrace_spec_key1, _trace_mtrace_caller_key;

    static {
        apply();
        ConfObserver.add(ConfMTrace.class.getName(), ConfMTrace::apply);
    }

    private static void apply() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", false);
        _trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-valvadex-poid");
        _trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-valvadex-spec");
        _trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-valvadex-caller");
    }
}
