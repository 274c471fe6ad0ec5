/*
 * Holds an empty nested permission class that declares no permission constants.
 */
package com.dorvalor.camera;

public final class Manifest {
    public static final class permission {
    }
}
