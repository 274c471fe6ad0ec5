/*
 * Empty holder class that declares no constants or members.
 */
package com.dorvalor.camera.constants;

public class CosCameraConstants {
}
