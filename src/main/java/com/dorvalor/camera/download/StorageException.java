package com.dorvalor.camera.download;

/**
 * Thrown when a download cannot be written: errorCode 1 means not enough free space, 5 means the
 * external storage is not mounted.
 */
public class StorageException extends Exception {

    public int errorCode;

    public StorageException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
