/*
 * Stand-in for the node framework's strings, written for the input nodes: the bytes of a string in
 * one encoding, sets of code points, masks, and the two search nodes over byte indices.
 */
package com.oracle.truffle.api.strings;

import com.oracle.truffle.api.nodes.Node;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TruffleString {

    private final byte[] bytes;

    private TruffleString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static TruffleString fromJavaStringUncached(String value, Encoding encoding) {
        return new TruffleString(value.getBytes(encoding.charset));
    }

    public int byteLength() {
        return bytes.length;
    }

    /**
     * UTF-16 and UTF-32 are little-endian.
     */
    public enum Encoding {
        UTF_8(StandardCharsets.UTF_8),
        UTF_16(StandardCharsets.UTF_16LE),
        UTF_32(Charset.forName("UTF-32LE"));

        private final Charset charset;

        Encoding(Charset charset) {
            this.charset = charset;
        }

        /**
         * The length in bytes of the code point that starts at byte index i.
         */
        int codePointLength(byte[] b, int i) {
            switch (this) {
                case UTF_8:
                    int lead = b[i] & 0xff;
                    return lead >= 0xf0 ? 4 : lead >= 0xe0 ? 3 : lead >= 0xc0 ? 2 : 1;
                case UTF_16:
                    return Character.isHighSurrogate((char) (b[i] & 0xff | b[i + 1] << 8)) ? 4 : 2;
                default:
                    return 4;
            }
        }

        int codePointAt(byte[] b, int i, int length) {
            return new String(b, i, length, charset).codePointAt(0);
        }
    }

    /**
     * A set of code points, given as inclusive pairs lo, hi in ascending order.
     */
    public static final class CodePointSet {

        private final int[] ranges;
        private final Encoding encoding;

        private CodePointSet(int[] ranges, Encoding encoding) {
            this.ranges = ranges;
            this.encoding = encoding;
        }

        public static CodePointSet fromRanges(int[] ranges, Encoding encoding) {
            return new CodePointSet(ranges, encoding);
        }

        boolean contains(int codePoint) {
            for (int i = 0; i < ranges.length && ranges[i] <= codePoint; i += 2) {
                if (codePoint <= ranges[i + 1]) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * A search string with one mask byte per byte: an input byte OR-ed with its mask byte must equal
     * the string's byte.
     */
    public static final class WithMask {

        private final TruffleString string;
        private final byte[] mask;

        private WithMask(TruffleString string, byte[] mask) {
            this.string = string;
            this.mask = mask;
        }

        public static WithMask create(TruffleString string, byte[] mask) {
            return new WithMask(string, mask);
        }

    }

    /**
     * Finds the first code point of a set, decoded in the set's encoding.
     */
    public static final class ByteIndexOfCodePointSetNode extends Node {

        public static ByteIndexOfCodePointSetNode create() {
            return new ByteIndexOfCodePointSetNode();
        }

        /**
         * Returns the byte index of the first code point of set lying whole within
         * [fromByteIndex, toByteIndex) of a, or -1.
         */
        public int execute(TruffleString a, int fromByteIndex, int toByteIndex, CodePointSet set) {
            Encoding encoding = set.encoding;
            for (int i = fromByteIndex; i < toByteIndex;) {
                int length = encoding.codePointLength(a.bytes, i);
                if (i + length > toByteIndex) {
                    break;
                }
                if (set.contains(encoding.codePointAt(a.bytes, i, length))) {
                    return i;
                }
                i += length;
            }
            return -1;
        }

    }

    /**
     * Finds the first occurrence of a string, exactly or under a mask, trying each code point of the
     * input as its start.
     */
    public static final class ByteIndexOfStringNode extends Node {

        public static ByteIndexOfStringNode create() {
            return new ByteIndexOfStringNode();
        }

        /**
         * Returns the byte index of the first occurrence of b lying whole within
         * [fromByteIndex, toByteIndex) of a, or -1.
         */
        public int execute(TruffleString a, TruffleString b, int fromByteIndex, int toByteIndex, Encoding encoding) {
            return indexOf(a.bytes, b.bytes, new byte[b.bytes.length], fromByteIndex, toByteIndex, encoding);
        }

        public int execute(TruffleString a, WithMask b, int fromByteIndex, int toByteIndex, Encoding encoding) {
            return indexOf(a.bytes, b.string.bytes, b.mask, fromByteIndex, toByteIndex, encoding);
        }

        private static int indexOf(byte[] a, byte[] b, byte[] mask, int from, int to, Encoding encoding) {
            for (int i = from; i + b.length <= to; i += encoding.codePointLength(a, i)) {
                int j = 0;
                while (j < b.length && (byte) (a[i + j] | mask[j]) == b[j]) {
                    j++;
                }
                if (j == b.length) {
                    return i;
                }
            }
            return -1;
        }

    }

}
