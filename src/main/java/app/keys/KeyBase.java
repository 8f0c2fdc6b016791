/*
 * Subclasses supply their key bytes only by overriding getKeyBytes.
 */
package app.keys;

/** Base of the key classes: built from bytes, each names its own key bytes. */
abstract class KeyBase {
    KeyBase(byte[] bytes) {
    }

    protected abstract byte[] getKeyBytes();
}
