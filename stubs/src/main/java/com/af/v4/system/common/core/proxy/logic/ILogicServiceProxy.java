// Stand-in for the host application's logic service interface, which is not served.
package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

/**
 * 按名称调用 logic
 */
public interface ILogicServiceProxy {

    Object run(String logicName, JSONObject params);
}
