/*
 * Replaces the last two alphabet entries and the pad byte, then calls initTables so that it sees
 * them.
 */
package com.brirotro.sdk.base64;

public class UrlSafeBase64Codec extends BaseCodec {

    public UrlSafeBase64Codec() {
        this.encodeTable[this.encodeTable.length - 2] = 45;
        this.encodeTable[this.encodeTable.length - 1] = 95;
        this.pad = 46;
        this.initTables();
    }
}
