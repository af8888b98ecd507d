package com.oracle.truffle.regex.tregex.nodes.input;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.regex.tregex.string.Encodings;

/**
 * Gives the index of the first occurrence of searchString lying whole within [fromIndex, toIndex)
 * of the input, or -1. doTString compares exactly, and doTStringMask compares under
 * searchStringMask. Indices are in code units of the encoding and are shifted by its stride to the
 * byte indices of the cached node, and back.
 */
public abstract class InputIndexOfStringNode extends Node {

    public abstract int execute(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding);

    protected static int doTString(TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding, TruffleString.ByteIndexOfStringNode indexOfStringNode) {
        int stride = encoding.getStride();
        return indexOfStringNode.execute(string, searchString, fromIndex << stride, toIndex << stride, encoding.getTStringEncoding()) >> stride;
    }

    protected static int doTStringMask(TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding, TruffleString.ByteIndexOfStringNode indexOfStringNode) {
        int stride = encoding.getStride();
        return indexOfStringNode.execute(string, searchStringMask, fromIndex << stride, toIndex << stride, encoding.getTStringEncoding()) >> stride;
    }

}
