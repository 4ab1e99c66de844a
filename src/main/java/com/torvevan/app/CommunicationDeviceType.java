package com.torvevan.app;

/**
 * Native code selects a type by its ordinal. DEFAULT returns to the system's routing; UNKNOWN
 * marks devices that are not offered.
 */
public enum CommunicationDeviceType {
    DEFAULT,
    /** Bluetooth device. */
    BLUETOOTH,
    /** Built-in earpiece device. */
    EARPIECE,
    /** Internal loudspeaker device. */
    SPEAKER,
    /** USB audio device. */
    USB_DEVICE,
    /** USB headset. */
    USB_HEADSET,
    /** Wired headset. */
    WIRED_HEADSET,
    UNKNOWN;
}
