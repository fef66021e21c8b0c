package com.torrotix.vfs.common;

/**
 * How a hash value is written as text (see EncodingUtil).
 */
public enum Encoding {
    /**
     * Constant names are written into Hash strings, so renaming one stops stored strings from
     * parsing.
     */
    Hex,
    Base64
}
