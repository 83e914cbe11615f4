/*
 * Thin wrapper over MMKV's default instance that turns a missing string into "", so callers can
 * compare without null checks.
 */
package com.fenlalor.player.tool.MMKV;

import com.tencent.mmkv.MMKV;

/**
 * Key-value settings over the default MMKV; a missing string reads as "".
 */
public class UaoanMMKV {
    /**
     * Looked up on each call; MMKV must already be initialized, as App.onCreate does.
     */
    private MMKV kv() {
        return MMKV.defaultMMKV();
    }

    public boolean isContainsMMKVKey(String key) {
        return kv().containsKey(key);
    }

    public void setMMKV(String key, String value) {
        kv().encode(key, value);
    }

    public void setMMKV(String key, boolean value) {
        kv().encode(key, value);
    }

    public void setMMKV(String key, int value) {
        kv().encode(key, value);
    }

    public String getMMKVString(String key) {
        String s = kv().decodeString(key);
        return s == null ? "" : s;
    }

    public boolean getMMKVBoolean(String key) {
        // Missing keys read as MMKV's defaults: false here, 0 in getMMKVInt.
        return kv().decodeBool(key);
    }

    public int getMMKVInt(String key) {
        return kv().decodeInt(key);
    }

    public void setDeleMMKV(String key) {
        kv().removeValueForKey(key);
    }
}
