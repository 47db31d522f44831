package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * 替身（stub）：外部日志工厂，转交java.util.logging。
 */
public class IpuLoggerFactory {
    private IpuLoggerFactory() {
    }

    public static ILogger createLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName())::info;
    }
}
