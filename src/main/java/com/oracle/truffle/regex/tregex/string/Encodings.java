package com.oracle.truffle.regex.tregex.string;

import com.oracle.truffle.api.strings.TruffleString;

/**
 * The encodings an input string may have. Input nodes take and return indices in code units of the
 * encoding, and shift them by its stride to reach byte indices.
 */
public final class Encodings {

    public static final Encoding UTF_8 = new Encoding(TruffleString.Encoding.UTF_8, 0);
    public static final Encoding UTF_16 = new Encoding(TruffleString.Encoding.UTF_16, 1);
    public static final Encoding UTF_32 = new Encoding(TruffleString.Encoding.UTF_32, 2);

    private Encodings() {
    }

    public static final class Encoding {

        private final TruffleString.Encoding tStringEncoding;
        /**
         * Log2 of the code unit's size in bytes: 0 for UTF-8, 1 for UTF-16 and 2 for UTF-32.
         */
        private final int stride;

        private Encoding(TruffleString.Encoding tStringEncoding, int stride) {
            this.tStringEncoding = tStringEncoding;
            this.stride = stride;
        }

        public TruffleString.Encoding getTStringEncoding() {
            return tStringEncoding;
        }

        public int getStride() {
            return stride;
        }

    }

}
