/*
 * A caller of the input nodes: the length of an input, the index of a code point of a search string
 * in it, and the index of the search string, exactly and ignoring ASCII letter case, through cached,
 * uncached and inlined nodes. Run it after the build:
 * java -cp target/classes example/InputNodes.java ENCODING INPUT SEARCH
 */
import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
import com.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.regex.tregex.nodes.input.InputIndexOfNode;
import com.oracle.truffle.regex.tregex.nodes.input.InputIndexOfNodeGen;
import com.oracle.truffle.regex.tregex.nodes.input.InputIndexOfStringNode;
import com.oracle.truffle.regex.tregex.nodes.input.InputIndexOfStringNodeGen;
import com.oracle.truffle.regex.tregex.nodes.input.InputLengthNode;
import com.oracle.truffle.regex.tregex.nodes.input.InputLengthNodeGen;
import com.oracle.truffle.regex.tregex.string.Encodings;

import java.lang.invoke.MethodHandles;
import java.util.stream.IntStream;

/**
 * Runs the same length and search queries on command-line input three ways and prints each result
 * and each node's cost: through nodes created on their own, through the uncached length node, and
 * through nodes inlined into one Host.
 */
public class InputNodes {

    /**
     * The example's own host node: its fields hold the state and children of the nodes inlined
     * into it.
     */
    static final class Host extends Node {

        /**
         * The lookup belongs to Host, so each StateField and ReferenceField finds its field by
         * name among Host's own fields through findVarHandle; a wrong name or type throws
         * IllegalArgumentException when Host is initialized.
         */
        static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();
        /**
         * This target lists no host fields, unlike the two below.
         */
        static final InputLengthNode LENGTH = InputLengthNodeGen.inline(InlineTarget.create(InputLengthNode.class));
        /**
         * InlineTarget hands out fields by index and casts them, so the state field is listed
         * first and the child field second, in the same order as the other target and the test's
         * targets.
         */
        static final InputIndexOfNode INDEX_OF = InputIndexOfNodeGen.inline(InlineTarget.create(InputIndexOfNode.class, StateField.create(LOOKUP, "indexOfState"),
                        ReferenceField.create(LOOKUP, "indexOfChild", Node.class)));
        static final InputIndexOfStringNode INDEX_OF_STRING = InputIndexOfStringNodeGen.inline(InlineTarget.create(InputIndexOfStringNode.class,
                        StateField.create(LOOKUP, "indexOfStringState"), ReferenceField.create(LOOKUP, "indexOfStringChild", Node.class)));

        /**
         * The int fields hold state bits and the Node fields hold cached children of the inlined
         * nodes; they are named in the targets above, so a renamed field breaks Host's
         * initialization.
         */
        int indexOfState;
        @Child Node indexOfChild;
        int indexOfStringState;
        @Child Node indexOfStringChild;

    }

    public static void main(String[] args) {
        // With fewer than three arguments only the usage line is printed.
        if (args.length < 3) {
            System.out.println("usage: java -cp target/classes example/InputNodes.java UTF_8|UTF_16|UTF_32 INPUT SEARCH");
            return;
        }
        // Any other encoding name throws before any string is built.
        Encodings.Encoding encoding = switch (args[0]) {
            case "UTF_8" -> Encodings.UTF_8;
            case "UTF_16" -> Encodings.UTF_16;
            case "UTF_32" -> Encodings.UTF_32;
            default -> throw new IllegalArgumentException("unknown encoding: " + args[0]);
        };
        TruffleString.Encoding tStringEncoding = encoding.getTStringEncoding();
        TruffleString input = TruffleString.fromJavaStringUncached(args[1], tStringEncoding);
        TruffleString search = TruffleString.fromJavaStringUncached(args[2], tStringEncoding);
        // Each distinct code point c becomes the inclusive pair c, c, sorted, because
        // CodePointSet.contains scans ascending pairs and stops at the first low bound above the
        // code point; "ba" gives {97, 97, 98, 98}.
        int[] ranges = args[2].codePoints().sorted().distinct().flatMap(c -> IntStream.of(c, c)).toArray();
        TruffleString.CodePointSet set = TruffleString.CodePointSet.fromRanges(ranges, tStringEncoding);

        // The search string with its ASCII letters in lower case, and a mask that sets the case bit
        // in the low byte of each of them.
        StringBuilder lower = new StringBuilder();
        // One mask byte per byte of the search string; a zero byte must match exactly.
        byte[] mask = new byte[search.byteLength()];
        int at = 0;
        // at is the byte index where the current code point starts. The mask byte goes there,
        // which is the low byte of a little-endian UTF-16 or UTF-32 unit and the only byte of an
        // ASCII letter in UTF-8; for "Ab" in UTF-16, bytes 0 and 2 get 0x20.
        for (int c : args[2].codePoints().toArray()) {
            // Setting bit 0x20 maps 'A'..'Z' onto 'a'..'z' and keeps 'a'..'z', and no other code
            // point lands in that range; 'Q' (0x51) becomes 'q' (0x71).
            boolean letter = (c | 0x20) >= 'a' && (c | 0x20) <= 'z';
            lower.appendCodePoint(letter ? c | 0x20 : c);
            mask[at] = letter ? (byte) 0x20 : 0;
            // Each code point is encoded alone to learn its byte length; U+1F600 takes 4 bytes in
            // UTF-8 and UTF-16.
            at += TruffleString.fromJavaStringUncached(Character.toString(c), tStringEncoding).byteLength();
        }
        TruffleString lowerSearch = TruffleString.fromJavaStringUncached(lower.toString(), tStringEncoding);
        // An input byte OR-ed with its mask byte must equal the lowered byte, so 'W' (0x57 | 0x20
        // = 0x77) matches 'w'.
        TruffleString.WithMask withMask = TruffleString.WithMask.create(lowerSearch, mask);

        InputLengthNode length = InputLengthNodeGen.create();
        InputIndexOfNode indexOf = InputIndexOfNodeGen.create();
        InputIndexOfStringNode indexOfString = InputIndexOfStringNodeGen.create();
        // These nodes are not inlined, so null is passed as the node; the inlined calls below pass
        // host. end is in code units and serves as toIndex, so the whole input is searched.
        int end = length.execute(null, input, encoding);
        System.out.println("length: " + end + ", uncached: " + InputLengthNodeGen.getUncached().execute(null, input, encoding));
        System.out.println("index of a code point of the search string: " + indexOf.execute(null, input, 0, end, set, encoding));
        System.out.println("index of the search string: " + indexOfString.execute(null, input, 0, end, search, null, encoding) + ", ignoring ASCII case: " +
                        indexOfString.execute(null, input, 0, end, lowerSearch, withMask, encoding));

        // A fresh Host starts with zero state and null children, which the inlined nodes read and
        // write through the var handles.
        Host host = new Host();
        System.out.println("inlined: length " + Host.LENGTH.execute(host, input, encoding) + ", index of a code point " +
                        Host.INDEX_OF.execute(host, input, 0, end, set, encoding) + ", index of the search string " +
                        Host.INDEX_OF_STRING.execute(host, input, 0, end, search, null, encoding) + ", ignoring ASCII case " +
                        Host.INDEX_OF_STRING.execute(host, input, 0, end, lowerSearch, withMask, encoding));

        // The test expects the uncached length node to report MEGAMORPHIC, and a created string
        // node to report UNINITIALIZED, MONOMORPHIC, then POLYMORPHIC as it uses its exact and
        // masked paths.
        System.out.println("cost: length " + length.getCost() + ", uncached length " + InputLengthNodeGen.getUncached().getCost() + ", index of " + indexOf.getCost() +
                        ", index of string " + indexOfString.getCost() + ", inlined length " + Host.LENGTH.getCost() + ", inlined index of " +
                        Host.INDEX_OF.getCost() + ", inlined index of string " + Host.INDEX_OF_STRING.getCost());
    }

}
