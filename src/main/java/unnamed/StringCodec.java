/*
 * Converts text to and from the one-line Base64 form of its UTF-8 bytes, so that decode(encode(s))
 * returns s; for example "hi" encodes to "aGk=".
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of the cached switch config file: Base64 of the UTF-8 text, in one line. Decoding
 * ignores line breaks, so a reader that drops them still gets the text back.
 */
public class StringCodec {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
