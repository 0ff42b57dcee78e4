package com.lannebex.vdc;

/**
 * NotAllMusicFieldsException is thrown when there is problem with filling important music fields
 */
public class NotAllMusicFieldsException extends Exception {
    /**
     * No-message form. getMessage() returns null.
     */
    public NotAllMusicFieldsException() {
    }

    public NotAllMusicFieldsException(String message) {
        super(message);
    }
}
