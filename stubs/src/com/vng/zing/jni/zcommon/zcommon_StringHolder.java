package com.vng.zing.jni.zcommon;

/**
 * Stand-in for the outside native common library, in pure Java: holds one string.
 */
public class zcommon_StringHolder {

    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
