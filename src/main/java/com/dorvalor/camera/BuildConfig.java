package com.dorvalor.camera;

public final class BuildConfig {
}
