package com.pelvofen.mailapplib;

/** The single vibration row (not the per-device rows of old watches). */
public final class DeviceFeatures {
    public static final boolean simpleVibration = true;
}
