package com.ai.ipu.basic.log;

/**
 * 替身（stub）：外部日志接口，只有本库调用的方法。
 */
public interface ILogger {
    void info(String message);
}
