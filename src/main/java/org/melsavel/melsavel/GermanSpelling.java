/*
 * Converts German words between umlaut spelling and the ASCII digraph forms, in either direction.
 */
package org.melsavel.melsavel;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GermanSpelling {
    private static final Pattern DIGRAPHS = Pattern.compile("(?i)ae|oe|ue");

    static String ascii(String value) {
        // NFC first composes a base letter with a combining diaeresis, so both encodings of ü are
        // replaced.
        return Normalizer.normalize(value, Normalizer.Form.NFC).replace("Ä", "Ae").replace("Ö", "Oe")
                .replace("Ü", "Ue").replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("ß", "ss").replace("ẞ", "SS");
    }

    static String alternate(String value) {
        String plain = ascii(value);
        // Text with umlauts or ß returns its ASCII form, e.g. "Müller" to "Mueller"; only text
        // without them gets digraphs turned back, e.g. "Mueller" to "Müller".
        if (!plain.equals(value)) return plain;
        Matcher matcher = DIGRAPHS.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String digraph = matcher.group();
            String replacement = switch (digraph) {
                // A capital in either letter of the pair gives the capital umlaut.
                case "AE", "Ae", "aE" -> "Ä";
                case "OE", "Oe", "oE" -> "Ö";
                case "UE", "Ue", "uE" -> "Ü";
                case "ae" -> "ä";
                case "oe" -> "ö";
                default -> "ü";
            };
            matcher.appendReplacement(result, replacement);
        }
        return matcher.appendTail(result).toString();
    }
}
