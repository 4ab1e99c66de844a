package com.torvevan.app;

/**
 * DEFAULT and UNKNOWN have no doc comment, unlike the other constants.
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
