package com.oracle.truffle.regex.tregex.nodes.input;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.regex.tregex.string.Encodings;

/**
 * Gives the length of an input string in code units of its encoding: bytes for UTF-8, chars for
 * UTF-16 and code points for UTF-32.
 */
public abstract class InputLengthNode extends Node {

    public abstract int execute(Node node, TruffleString string, Encodings.Encoding encoding);

    protected static int doTString(TruffleString string, Encodings.Encoding encoding) {
        return string.byteLength() >> encoding.getStride();
    }

}
