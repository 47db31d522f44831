package com.ailk.org.apache.commons.lang3;

/**
 * 替身（stub）：外部重打包的commons-lang3，转交org.apache.commons.lang3。
 */
public class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(byte[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }
}
