package com.pelvofen.mailapplib;

/** Per-device vibration rows (not the single simple row). */
public final class DeviceFeatures {
    public static final boolean simpleVibration = false;
}
