/*
 * Extends KeyBase, passing its constructor bytes up to the superclass and producing key bytes in
 * getKeyBytes through ISO-8859-1 encoding.
 */
package app.keys;

import java.nio.charset.StandardCharsets;

final class Latin1EmptyToken extends KeyBase {
    Latin1EmptyToken(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] getKeyBytes() {
        return ""
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
