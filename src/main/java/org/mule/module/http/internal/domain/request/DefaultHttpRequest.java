/*
 * Lets tracing code add headers to an outgoing request by rebuilding its header map.
 */
package org.mule.module.http.internal.domain.request;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.mule.module.http.internal.ParameterMap;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class DefaultHttpRequest {
  private ParameterMap headers;

  public void updateMap(Map<String, String> map) {
    // Null or empty input leaves the existing headers object untouched.
    if (map == null || map.size() == 0) {
      return;
    }

    Map newHeader = new HashMap();
    if (this.headers != null) {
      newHeader.putAll(this.headers.toListValuesMap());
    }
    // Each given key replaces any earlier values with a one-element list, so existing A=[x] plus
    // {A=y} gives A=[y].
    for (String s : map.keySet()) {
      LinkedList<String> val = new LinkedList<String>();
      val.add(map.get(s));
      newHeader.put(s, val);
    }
    this.headers = new ParameterMap(newHeader);
  }
}
