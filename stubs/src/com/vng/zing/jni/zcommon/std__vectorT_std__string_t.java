package com.vng.zing.jni.zcommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside native common library, in pure Java: a list of strings.
 */
public class std__vectorT_std__string_t {

    private final List<String> items = new ArrayList<String>();

    public boolean is_empty() {
        return items.isEmpty();
    }

    public long size() {
        return items.size();
    }

    public String get(int i) {
        return items.get(i);
    }

    public void add(String item) {
        items.add(item);
    }
}
