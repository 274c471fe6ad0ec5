package com.dorvalor.camera.download;

/**
 * Ends a running download. finalStatus: 101 mobile network not allowed, 102 no network,
 * 103 network error, 200 canceled or paused, 201 drop the downloaded files.
 */
public class StopRequestException extends Exception {

    public int finalStatus;

    public StopRequestException(int finalStatus, String message) {
        super(message);
        this.finalStatus = finalStatus;
    }
}
