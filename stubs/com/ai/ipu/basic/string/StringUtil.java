package com.ai.ipu.basic.string;

/**
 * 替身（stub）：外部字符串工具。
 */
public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
