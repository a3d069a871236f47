/*
 * Java half of the stand-in for the game's native (C++) side. stubs/native/game.c implements every
 * native method of JNIBridge and FBManager by handing its name and arguments here: each call is
 * printed and kept, in order, for the start and the tests to read.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {
    private static final List<String[]> calls = new ArrayList<>();

    private NativeCalls() {}

    static synchronized void record(String name, String[] args) {
        String[] call = new String[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        System.out.println("native <- " + name + Arrays.toString(args));
    }

    /** Every call so far, in order: the method name, then its arguments as strings. */
    public static synchronized List<String[]> all() {
        return new ArrayList<>(calls);
    }

    /** The arguments of the last call to the named method, or null when there was none. */
    public static synchronized String[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
            }
        }
        return null;
    }

    public static synchronized int count(String name) {
        int n = 0;
        for (String[] call : calls) {
            if (call[0].equals(name)) n++;
        }
        return n;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
