/*
 * Immutable pair of a user id and the server's extension text, both returned exactly as given.
 */
package com.taldalia.sdk.verify;

/**
 * The token the game's server made from the login result.
 */
public class UToken {
    private final String uid;
    /**
     * JSON from the server, e.g. {"adult":406}.
     */
    private final String extension;

    public UToken(String uid, String extension) {
        this.uid = uid;
        this.extension = extension;
    }

    public String getUID() {
        return uid;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Prints both fields as raw text, for example UToken{uid=u1, extension={"adult":406}}.
     */
    @Override
    public String toString() {
        return "UToken{uid=" + uid + ", extension=" + extension + "}";
    }
}
