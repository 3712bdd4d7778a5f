/*
 * Loads the Mule processor debug flag when the class is first used and reloads it through a
 * configuration observer registered under the plugin title.
 */
package valvadex.mule3_9_5;

import valvadex.agent.Configure;
import valvadex.agent.api.Ref;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.StringKeyLinkedMap;

public class WeaveConf {
	
	public static String weaving_plugin_title = "weaving@mule-3.9.5";
	public static final String WTP_MULE_EXCHANGE = "WTP-MULE-EXCHANGE";
	
	public static boolean debug_mule_processor_enabled = false;


	static {
		config();

		// Created only when still null, so any existing instance is kept; it is capped at 2000
		// entries.
		if (Ref.o == null)
			Ref.o = new StringKeyLinkedMap().setMax(2000);

		//Configuration 이 변경되었을 때 Plugin 의 속성 값을 즉시 반영
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	/**
	 * Runs at class load and again on each configuration change, passing false as the default.
	 */
	protected static void config() {
		Configure conf = Configure.getInstance();
		/*custom config option*/ 
		debug_mule_processor_enabled = conf.getBoolean("debug_mule_processor_enabled", false);
		
	}

}
