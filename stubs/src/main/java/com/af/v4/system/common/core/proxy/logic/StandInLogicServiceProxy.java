// Stand-in for the host application's logic engine, which is not served: logics are registered
// as Java functions by name.
package com.af.v4.system.common.core.proxy.logic;

import com.af.v4.system.common.core.exception.LogicException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class StandInLogicServiceProxy implements ILogicServiceProxy {

    private final Map<String, Function<JSONObject, Object>> logics = new ConcurrentHashMap<>();

    public void register(String logicName, Function<JSONObject, Object> logic) {
        logics.put(logicName, logic);
    }

    @Override
    public Object run(String logicName, JSONObject params) {
        Function<JSONObject, Object> logic = logics.get(logicName);
        if (logic == null) {
            throw new LogicException("logic不存在：" + logicName, "at " + logicName);
        }
        return logic.apply(params);
    }
}
