package com.velnenor.miscta;

/**
 * Stub class; every member throws {@link UnsupportedOperationException}.
 */
public final class MiscTA {
    /**
     * No instance can ever be created, and the static read and write calls throw as well.
     */
    private MiscTA() {
        throw new UnsupportedOperationException("This object is stub class.");
    }

    public static byte[] read(int input) {
        throw new UnsupportedOperationException("This object is stub class.");
    }

    public static void write(int input, byte[] data) {
        throw new UnsupportedOperationException("This object is stub class.");
    }
}
