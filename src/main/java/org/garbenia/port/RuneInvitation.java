/*
 * Checks an imported invitation token by token and returns it as canonical text: CRLF line endings
 * become LF, outer whitespace is trimmed and one trailing LF is added. Every shape failure ends in
 * the same IOException message.
 */
package org.garbenia.port;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Validates an imported invitation before engine use. */
final class RuneInvitation {
    /** Returns an LF-terminated, shape-validated invitation. */
    static byte[] normalize(byte[] data) throws IOException {
        if (data.length > 1024) throw new IOException("Invitation is too large.");
        String text = new String(data, StandardCharsets.UTF_8).replace("\r\n", "\n").trim();
        // Tokens are split on any whitespace; the check before returning then requires the header
        // to be followed by a newline.
        String[] tokens = text.split("\\s+");
        try {
            if (tokens.length < 8 || !tokens[0].matches("OPEN-RUNE-INVITE-[1-5]")) {
                throw new IllegalArgumentException();
            }
            int version = tokens[0].charAt(tokens[0].length() - 1) - '0';
            // The expected token count is 8, 9 or 10 for versions 1 to 3, then 13 for version 4
            // and 14 for version 5.
            if (tokens.length != (version == 5 ? 14 : version == 4 ? 13 : version + 7)) {
                throw new IllegalArgumentException();
            }
            // The limit of -1 keeps trailing empty parts, so "1.2.3." yields four parts and fails
            // the digit check.
            String[] octets = tokens[1].split("\\.", -1);
            if (octets.length != 4) throw new IllegalArgumentException();
            for (String value : octets) {
                if (!value.matches("[0-9]{1,3}")) throw new IllegalArgumentException();
                number(value, 0, 255);
            }
            if (tokens[1].equals("0.0.0.0") || Integer.parseInt(octets[0]) >= 224) {
                throw new IllegalArgumentException();
            }
            number(tokens[2], 1, 65535);
            if (!tokens[3].matches("(DM-|AR-|HB-)[A-Za-z0-9_-]{1,45}")) {
                throw new IllegalArgumentException();
            }
            long player = number(tokens[4], 1, 16);
            // The upper bound is the largest unsigned 32-bit value.
            number(tokens[5], 1, 4_294_967_295L);
            if (!tokens[6].matches("[0-9a-f]{32}") || !tokens[7].matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException();
            }
            long players = 2;
            // A version 1 invitation implies two players, so its player number must be 1 or 2.
            if (version >= 2) players = number(tokens[8], 2, 16);
            if (player > players) throw new IllegalArgumentException();
            if (version >= 3) number(tokens[9], 1, 4);
            if (version >= 4) {
                number(tokens[10], 2, 4);
                number(tokens[11], 1, 4);
                number(tokens[12], 0, 1);
            }
            if (version == 5) number(tokens[13], 0, 65535);
            if (!text.startsWith(tokens[0] + "\n")) throw new IllegalArgumentException();
            return (text + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Choose a valid Open Rune invitation from the host.");
        }
    }

    /**
     * Only plain digits are accepted, so signs are refused. A digit string too long for a long
     * makes parseLong throw NumberFormatException, which normalize catches as an
     * IllegalArgumentException.
     */
    private static long number(String text, long minimum, long maximum) {
        if (!text.matches("[0-9]+")) throw new IllegalArgumentException();
        long value = Long.parseLong(text);
        if (value < minimum || value > maximum) throw new IllegalArgumentException();
        return value;
    }
}
