package rufus.lzstring4java;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for lzstring4java (not served here): a decoder of the lz-string format in its URI-safe
 * text form, the data format in which the plug-in's drawn areas may be stored.
 */
public class LZString {
    private static final String URI_SAFE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-$";

    /**
     * Only the decoder for the URI-safe text form is given here; lzstring4java also compresses and
     * has the plain, Base64 and UTF-16 forms.
     */
    public static String decompressFromEncodedURIComponent(String input) {
        if (input == null) {
            return "";
        }
        if (input.isEmpty()) {
            return null;
        }
        return new BitReader(input.replace(' ', '+')).decode();
    }

    /** Reads the text as a stream of 6-bit values, lowest bit of each value first. */
    private static class BitReader {
        private final String text;
        private int index;
        private int value;
        private int mask = 32;

        BitReader(String text) {
            this.text = text;
            this.value = sixBits(0);
            this.index = 1;
        }

        private int sixBits(int at) {
            return at < text.length() ? Math.max(0, URI_SAFE_ALPHABET.indexOf(text.charAt(at))) : 0;
        }

        private int read(int bitCount) {
            int bits = 0;
            for (int power = 1; power < (1 << bitCount); power <<= 1) {
                if ((value & mask) != 0) {
                    bits |= power;
                }
                mask >>= 1;
                if (mask == 0) {
                    mask = 32;
                    value = sixBits(index++);
                }
            }
            return bits;
        }

        String decode() {
            List<String> dictionary = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                dictionary.add(null);
            }
            int width = 3;
            int untilWider = 4;
            String first;
            switch (read(2)) {
                case 0: first = String.valueOf((char) read(8)); break;
                case 1: first = String.valueOf((char) read(16)); break;
                default: return "";
            }
            dictionary.add(first);
            StringBuilder result = new StringBuilder(first);
            String previous = first;
            while (true) {
                if (index > text.length()) {
                    return "";
                }
                int code = read(width);
                if (code == 0 || code == 1) {
                    dictionary.add(String.valueOf((char) read(code == 0 ? 8 : 16)));
                    code = dictionary.size() - 1;
                    untilWider--;
                } else if (code == 2) {
                    return result.toString();
                }
                if (untilWider == 0) {
                    untilWider = 1 << width++;
                }
                String entry;
                if (code < dictionary.size() && dictionary.get(code) != null) {
                    entry = dictionary.get(code);
                } else if (code == dictionary.size()) {
                    entry = previous + previous.charAt(0);
                } else {
                    return null;
                }
                result.append(entry);
                dictionary.add(previous + entry.charAt(0));
                untilWider--;
                previous = entry;
                if (untilWider == 0) {
                    untilWider = 1 << width++;
                }
            }
        }
    }
}
