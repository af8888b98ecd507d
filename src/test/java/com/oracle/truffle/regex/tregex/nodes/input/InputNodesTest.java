/*
 * Checks the input nodes in UTF-8, UTF-16 and UTF-32: lengths and search results come in code
 * units, a match cut by toIndex is not found, the masked string search ignores ASCII case, inlined
 * nodes keep state and a cached child in Host's fields, and getCost follows the paths that have
 * run. Inputs come from string() and, for masked searches, from worldIgnoringCase().
 */
package com.oracle.truffle.regex.tregex.nodes.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
import com.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.regex.tregex.string.Encodings;

import java.lang.invoke.MethodHandles;

import org.junit.jupiter.api.Test;

class InputNodesTest {

    /**
     * The order matches the lengths array in lengthIsInCodeUnits.
     */
    private static final Encodings.Encoding[] ENCODINGS = {Encodings.UTF_8, Encodings.UTF_16, Encodings.UTF_32};

    /**
     * A host node whose fields hold the state and children of the nodes inlined into it.
     */
    static final class Host extends Node {

        /**
         * A lookup of Host itself, so the inline targets can find its fields.
         */
        static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

        /**
         * The targets in inlinedNodesKeepStateAndChildInHost name these fields, so names and types
         * (int for state, Node for children) must stay as they are.
         */
        int indexOfState;
        @Child Node indexOfChild;
        int indexOfStringState;
        @Child Node indexOfStringChild;

    }

    private static TruffleString string(String value, Encodings.Encoding encoding) {
        return TruffleString.fromJavaStringUncached(value, encoding.getTStringEncoding());
    }

    /**
     * "world" in UTF-32, with every letter's low byte masked to ignore ASCII case.
     */
    private static TruffleString.WithMask worldIgnoringCase() {
        // "world" in UTF-32 is 5 code points of 4 bytes each, so 20 bytes; bytes 0, 4, 8, 12 and
        // 16 are the low bytes of the little-endian units and get 0x20.
        byte[] mask = new byte[20];
        for (int i = 0; i < mask.length; i += 4) {
            mask[i] = 0x20;
        }
        return TruffleString.WithMask.create(string("world", Encodings.UTF_32), mask);
    }

    @Test
    void lengthIsInCodeUnits() {
        // 1-, 2- and 4-byte code points in UTF-8.
        int[] lengths = {7, 4, 3};
        for (int i = 0; i < ENCODINGS.length; i++) {
            // a, é and U+1F600 take 1 + 2 + 4 = 7 bytes in UTF-8 (shift 0), 8 bytes in UTF-16 (>>
            // 1 = 4) and 12 bytes in UTF-32 (>> 2 = 3).
            TruffleString input = string("a\u00e9\ud83d\ude00", ENCODINGS[i]);
            assertEquals(lengths[i], InputLengthNodeGen.create().execute(null, input, ENCODINGS[i]));
            assertEquals(lengths[i], InputLengthNodeGen.getUncached().execute(null, input, ENCODINGS[i]));
        }
    }

    @Test
    void indexOfCodePointSetIsInCodeUnitsWithinRange() {
        InputIndexOfNode node = InputIndexOfNodeGen.create();
        // In chars: 'a' at 0, a smiley at 1-2, 'b' at 3 and a smiley at 4-5, so 6 in all.
        TruffleString input = string("a\ud83d\ude00b\ud83d\ude00", Encodings.UTF_16);
        TruffleString.CodePointSet smileys = TruffleString.CodePointSet.fromRanges(new int[]{0x1f600, 0x1f600}, Encodings.UTF_16.getTStringEncoding());
        // The first smiley starts at byte 2, and 2 >> 1 = 1.
        assertEquals(1, node.execute(null, input, 0, 6, smileys, Encodings.UTF_16));
        // Starting at char 2, a lone low surrogate, the search skips it and 'b', then finds the
        // smiley at byte 8, and 8 >> 1 = 4.
        assertEquals(4, node.execute(null, input, 2, 6, smileys, Encodings.UTF_16));
        // The second smiley is cut by toIndex, and "c" does not occur.
        assertEquals(-1, node.execute(null, input, 2, 5, smileys, Encodings.UTF_16));
        TruffleString.CodePointSet c = TruffleString.CodePointSet.fromRanges(new int[]{'c', 'c'}, Encodings.UTF_16.getTStringEncoding());
        assertEquals(-1, node.execute(null, input, 0, 6, c, Encodings.UTF_16));
    }

    @Test
    void indexOfStringExactOrMasked() {
        InputIndexOfStringNode node = InputIndexOfStringNodeGen.create();
        TruffleString input = string("Hello, World", Encodings.UTF_32);
        TruffleString world = string("world", Encodings.UTF_32);
        // 'W' sits at code point 7, byte 28; 'W' | 0x20 equals 'w', and 28 >> 2 = 7.
        assertEquals(7, node.execute(null, input, 0, 12, world, worldIgnoringCase(), Encodings.UTF_32));
        // A null mask after the masked path compares exactly again.
        assertEquals(-1, node.execute(null, input, 0, 12, world, null, Encodings.UTF_32));
        assertEquals(7, node.execute(null, input, 0, 12, string("World", Encodings.UTF_32), null, Encodings.UTF_32));
        // With toIndex 11, "World" would need code points 7 to 11 and the final 'd' is cut off.
        assertEquals(-1, node.execute(null, input, 0, 11, string("World", Encodings.UTF_32), null, Encodings.UTF_32));
    }

    @Test
    void inlinedNodesKeepStateAndChildInHost() {
        Host host = new Host();
        InputIndexOfNode indexOf = InputIndexOfNodeGen.inline(InlineTarget.create(InputIndexOfNode.class, StateField.create(Host.LOOKUP, "indexOfState"),
                        ReferenceField.create(Host.LOOKUP, "indexOfChild", Node.class)));
        InputIndexOfStringNode indexOfString = InputIndexOfStringNodeGen.inline(InlineTarget.create(InputIndexOfStringNode.class,
                        StateField.create(Host.LOOKUP, "indexOfStringState"), ReferenceField.create(Host.LOOKUP, "indexOfStringChild", Node.class)));
        InputLengthNode length = InputLengthNodeGen.inline(InlineTarget.create(InputLengthNode.class));

        TruffleString input = string("Hello, World", Encodings.UTF_32);
        TruffleString.CodePointSet o = TruffleString.CodePointSet.fromRanges(new int[]{'o', 'o'}, Encodings.UTF_32.getTStringEncoding());
        // "Hello, World" has 12 code points.
        assertEquals(12, length.execute(host, input, Encodings.UTF_32));
        // The first 'o' is in "Hello" at 4; from 5 on, the next is in "World" at 8.
        assertEquals(4, indexOf.execute(host, input, 0, 12, o, Encodings.UTF_32));
        assertEquals(8, indexOf.execute(host, input, 5, 12, o, Encodings.UTF_32));
        // After the code-point-set path runs, the host holds state 1 and a
        // ByteIndexOfCodePointSetNode as the child.
        assertEquals(1, host.indexOfState);
        assertInstanceOf(TruffleString.ByteIndexOfCodePointSetNode.class, host.indexOfChild);

        // An exact search for lowercase "world" fails, but the child is kept for the next call.
        assertEquals(-1, indexOfString.execute(host, input, 0, 12, string("world", Encodings.UTF_32), null, Encodings.UTF_32));
        Node child = host.indexOfStringChild;
        assertEquals(7, indexOfString.execute(host, input, 0, 12, string("world", Encodings.UTF_32), worldIgnoringCase(), Encodings.UTF_32));
        // Both the exact and the masked paths are now recorded, and the same child serves both.
        assertEquals(0b11, host.indexOfStringState);
        assertInstanceOf(TruffleString.ByteIndexOfStringNode.class, child);
        assertSame(child, host.indexOfStringChild);

        // A target made for another class is refused.
        assertThrows(AssertionError.class, () -> InputIndexOfNodeGen.inline(InlineTarget.create(InputLengthNode.class, StateField.create(Host.LOOKUP, "indexOfState"),
                        ReferenceField.create(Host.LOOKUP, "indexOfChild", Node.class))));
    }

    @Test
    void costFollowsActiveSpecializations() {
        InputIndexOfStringNode node = InputIndexOfStringNodeGen.create();
        TruffleString input = string("Hello, World", Encodings.UTF_32);
        // A new node reports UNINITIALIZED, becomes MONOMORPHIC after the exact path, and
        // POLYMORPHIC once the masked path has run too.
        assertEquals(NodeCost.UNINITIALIZED, node.getCost());
        node.execute(null, input, 0, 12, string("World", Encodings.UTF_32), null, Encodings.UTF_32);
        assertEquals(NodeCost.MONOMORPHIC, node.getCost());
        node.execute(null, input, 0, 12, string("world", Encodings.UTF_32), worldIgnoringCase(), Encodings.UTF_32);
        assertEquals(NodeCost.POLYMORPHIC, node.getCost());
        assertEquals(NodeCost.MEGAMORPHIC, InputLengthNodeGen.getUncached().getCost());
    }

}
