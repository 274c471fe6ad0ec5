package com.dorvalor.camera.download;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while any download or delete task is at work. Services register as
 * clients while they live; each task enters when it starts and leaves when it ends. The partial
 * wake lock is held while at least one task is inside, and dropped when the last one leaves or the
 * last client goes.
 */
public class LightedGreenRoom {

    private static LightedGreenRoom room;

    private final PowerManager.WakeLock wakeLock;
    private int clientCount = 0;
    private int visitorCount = 0;

    private LightedGreenRoom(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camera:LightedGreenRoom");
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Creates the room once; later calls keep it.
     */
    public static synchronized void setup(Context context) {
        if (room == null) {
            room = new LightedGreenRoom(context.getApplicationContext());
        }
    }

    public static void s_registerClient() {
        room.registerClient();
    }

    public static void s_unRegisterClient() {
        room.unRegisterClient();
    }

    public static void s_enter() {
        room.enter();
    }

    public static void s_leave() {
        room.leave();
    }

    private synchronized void registerClient() {
        clientCount++;
    }

    private synchronized void unRegisterClient() {
        clientCount--;
        if (clientCount <= 0) {
            clientCount = 0;
            visitorCount = 0;
            releaseLock();
        }
    }

    private synchronized void enter() {
        visitorCount++;
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private synchronized void leave() {
        if (visitorCount > 0) {
            visitorCount--;
        }
        if (visitorCount == 0) {
            releaseLock();
        }
    }

    private void releaseLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
