package com.ai.ipu.basic.util.serial;

/**
 * 替身（stub）：外部序列化接口。
 */
public interface ISerializable {
    byte[] encode(Object value) throws Exception;

    Object decode(byte[] bytes) throws Exception;
}
