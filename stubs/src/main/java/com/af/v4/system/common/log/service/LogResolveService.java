// Stand-in for the host application's operation log service, which is not served: it writes each
// operation log as one log line.
package com.af.v4.system.common.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogResolveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogResolveService.class);

    public void resolveLog(String className, String methodName, String businessType, String title,
                           String operatorType, String operParams, long costTime, Throwable e) {
        LOGGER.info("操作日志: {}.{}, {}, {}, {}, 参数:{}, 耗时:{}ms, 异常:{}", className, methodName, businessType,
                title, operatorType, operParams, costTime, e == null ? "-" : e.getMessage());
    }
}
