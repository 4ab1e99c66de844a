/*
 * Pairs an Android AudioDeviceInfo with the app's coarser device category and supplies the
 * equality, hashing and log text that let instances be kept in sets and compared with a reported
 * device. The static from factories derive the category by a fixed switch on the platform type
 * code, while a second, wider switch gives a readable label used only by toString.
 */
package com.torvevan.app;

import android.media.AudioDeviceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

// A device that can be used for a call.
public class CommunicationDevice {
    /**
     * Both fields are set once in the constructor and are never null afterwards.
     */
    private final AudioDeviceInfo _info;
    private final CommunicationDeviceType _type;

    public CommunicationDevice(
            AudioDeviceInfo info,
            CommunicationDeviceType type
    ) {
        // requireNonNull throws a NullPointerException at construction, so the getters cannot hand
        // back null.
        _info = Objects.requireNonNull(info);
        _type = Objects.requireNonNull(type);
    }

    public AudioDeviceInfo getInfo() {
        return _info;
    }

    public CommunicationDeviceType getType() {
        return _type;
    }

    @Nullable
    static CommunicationDevice from(@Nullable AudioDeviceInfo info) {
        // A null input returns null instead of throwing, so a possibly absent device can be passed
        // straight through.
        if (info == null) {
            return null;
        }
        return new CommunicationDevice(info, deviceToType(info));
    }

    @NonNull
    static CommunicationDevice from(@NonNull CommunicationDevice device) {
        // The copy shares the same AudioDeviceInfo reference and type, so it is equal to the
        // source and has the same hash.
        return new CommunicationDevice(device._info, device._type);
    }

    // Convert device info to our communication type.
    static CommunicationDeviceType deviceToType(AudioDeviceInfo info) {
        // Several platform types collapse into one category: wired headset and wired headphones
        // both become WIRED_HEADSET, and Bluetooth SCO and BLE headset both become BLUETOOTH. Any
        // type not listed, such as Bluetooth A2DP or HDMI, falls to UNKNOWN.
        switch (info.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return CommunicationDeviceType.EARPIECE;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return CommunicationDeviceType.WIRED_HEADSET;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return CommunicationDeviceType.SPEAKER;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return CommunicationDeviceType.BLUETOOTH;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return CommunicationDeviceType.USB_DEVICE;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return CommunicationDeviceType.USB_HEADSET;
            case AudioDeviceInfo.TYPE_UNKNOWN:
            default:
                return CommunicationDeviceType.UNKNOWN;
        }
    }

    // Map device type to string.
    static String deviceTypeToString(AudioDeviceInfo info) {
        // Covers many more platform types than deviceToType because it only builds a label and
        // decides nothing.
        switch (info.getType()) {
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return "ble-broadcast";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "ble-headset";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "ble-speaker";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "bluetooth-a2dp";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth-sco";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "builtin-earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "builtin-mic";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "builtin-speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "builtin-speaker-safe";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "hearing-aid";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "aux-line";
            case AudioDeviceInfo.TYPE_BUS:
                return "bus";
            case AudioDeviceInfo.TYPE_DOCK:
                return "dock";
            case AudioDeviceInfo.TYPE_DOCK_ANALOG:
                return "dock-analog";
            case AudioDeviceInfo.TYPE_FM:
                return "fm";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "fm-tuner";
            case AudioDeviceInfo.TYPE_HDMI:
                return "hdmi";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "hdmi-arc";
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return "hdmi-earc";
            case AudioDeviceInfo.TYPE_IP:
                return "ip";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "line-analog";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "line-digital";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "remote-submix";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "telephony";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "tv-tuner";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "usb-accessory";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "usb-device";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "usb-headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "wired-headphones";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired-headset";
            case AudioDeviceInfo.TYPE_UNKNOWN:
            default:
                // Unlisted types, TYPE_UNKNOWN included, fall back to the numeric type code as a
                // decimal string, so the label is never null.
                return String.valueOf(info.getType());
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The id is zero-padded to at least two digits, so id 7 prints as "07" while id 123 prints
        // in full.
        return "{" +
                "id=" + String.format("%02d", _info.getId()) +
                ", name=" + _info.getProductName() +
                ", device=" + deviceTypeToString(_info) +
                ", type=" + _type +
                "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof CommunicationDevice)) return false;
        CommunicationDevice that = (CommunicationDevice) o;
        // Both the AudioDeviceInfo and the category must match. Devices built through
        // from(AudioDeviceInfo) get their category from the info, but the public constructor can
        // pair the same info with another type, and those two instances are not equal.
        return Objects.equals(_info, that._info) &&
                _type == that._type;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal instances in the same
        // bucket of a hash-based set.
        return Objects.hash(_info, _type);
    }
}
