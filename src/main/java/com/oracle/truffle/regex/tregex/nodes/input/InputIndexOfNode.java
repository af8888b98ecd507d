package com.oracle.truffle.regex.tregex.nodes.input;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.regex.tregex.string.Encodings;

/**
 * Gives the index of the first code point of matchSet lying whole within [fromIndex, toIndex) of
 * the input, or -1. Indices are in code units of the encoding; the cached node works on byte
 * indices, so they are shifted by the encoding's stride both ways, and -1 stays -1.
 */
public abstract class InputIndexOfNode extends Node {

    public abstract int execute(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString.CodePointSet matchSet, Encodings.Encoding encoding);

    protected static int doTString(TruffleString string, int fromIndex, int toIndex, TruffleString.CodePointSet matchSet, Encodings.Encoding encoding, TruffleString.ByteIndexOfCodePointSetNode indexOfNode) {
        int stride = encoding.getStride();
        return indexOfNode.execute(string, fromIndex << stride, toIndex << stride, matchSet) >> stride;
    }

}
