package com.velnenor.miscta;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's trim-area store: units are kept in memory. A unit that was never
 * written can't be read and throws {@link MiscTaException}.
 */
public final class MiscTA {
    private static final Map<Integer, byte[]> UNITS = new HashMap<>();

    /**
     * No instance can ever be created; the store is reached through the static calls.
     */
    private MiscTA() {
        throw new UnsupportedOperationException("No instance of MiscTA.");
    }

    public static synchronized byte[] read(int input) throws MiscTaException {
        byte[] data = UNITS.get(input);
        if (data == null) {
            throw new MiscTaException("Unit " + Integer.toHexString(input) + " is not written.");
        }
        return data.clone();
    }

    public static synchronized void write(int input, byte[] data) {
        UNITS.put(input, data.clone());
    }
}
