package com.torvevan.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

// Listener for communication audio devices.
//
// Tracks the available audio sink devices, switches the communication device on request
// and optionally auto-connects to a Bluetooth device.
public class CommunicationDeviceListener
        extends AudioDeviceCallback
        implements AudioManager.OnCommunicationDeviceChangedListener {
    private static final String TAG = CommunicationDeviceListener.class.getName();

    // Audio devices that are used to play audio.
    private final Set<CommunicationDevice> _sinkDevices = new LinkedHashSet<>();

    // Helpers to delayed events.
    private final Handler _delayHandler;
    /**
     * Auto-connect posts use this token, so a new post can cancel a pending one without touching
     * other messages on the handler.
     */
    private final Object _autoConnectToken = new Object();

    // Parameters for callbacks from the application.
    private final Consumer<CommunicationDeviceType[]> _deviceListUpdateEmitter;
    private final Consumer<CommunicationDeviceType> _deviceTypeEmitter;

    // Whether auto-connect is enabled.
    private boolean _autoConnectEnabled = false;

    // Whether we are waiting for the native device switch.
    private final TimedFlag _switchDeviceTypeInProgress;

    // Android audio manager.
    private final AudioManager _audioManager;

    // The current communication device as reported by the system, or null if none.
    @Nullable
    private CommunicationDevice _systemDevice = null;

    // The current communication device, the state that this application thinks we
    // are in. This is null if no communication device is set.
    @Nullable
    private CommunicationDevice _currentDevice = null;

    // The last requested communication device, if any.
    @Nullable
    private CommunicationDevice _requestedDevice = null;

    // Helper class to keep track of a flag for a duration with a timeout.
    public static class TimedFlag {
        private final long _timeoutInMs;
        private final Object _token = new Object();
        private final Handler _handler;
        private boolean _active = false;

        public TimedFlag(long timeoutInMs, Handler handler) {
            _timeoutInMs = timeoutInMs;
            _handler = handler;
        }

        // Indicate whether the timed flag is currently active.
        public boolean isActive() {
            return _active;
        }

        // Mark the timed flag as active.
        public void start() {
            // The delayed stop is posted under _token so stop() can cancel it. If nothing else
            // stops the flag, it clears itself after the timeout.
            _handler.postDelayed(this::stop, _token, _timeoutInMs);
            _active = true;
        }

        // Mark the timed flag as inactive.
        public void stop() {
            _handler.removeCallbacksAndMessages(_token);
            _active = false;
        }
    }

    public CommunicationDeviceListener(
            @NonNull Context context,
            @NonNull Consumer<CommunicationDeviceType[]> deviceListUpdateEmitter,
            @NonNull Consumer<CommunicationDeviceType> deviceTypeEmitter
    ) {
        //
        // Setup helpers.
        //

        _delayHandler = new Handler(Looper.getMainLooper());
        // A requested switch blocks further switches for at most 10 s, until the system reports
        // the change or the flag is stopped.
        _switchDeviceTypeInProgress = new TimedFlag(10_000L, _delayHandler);

        //
        // Setup emitters.
        //

        _deviceListUpdateEmitter = deviceListUpdateEmitter;
        _deviceTypeEmitter = deviceTypeEmitter;

        //
        // Setup audio manager.
        //

        _audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listeners are registered before the current state is read, so a change in between is
        // still delivered.
        _audioManager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), this);
        _audioManager.registerAudioDeviceCallback(this, null);
        // The device list and current device are seeded by calling the callbacks directly, so the
        // emitters already fire during construction.
        onAudioDevicesAdded(_audioManager.getAvailableCommunicationDevices()
                .toArray(new AudioDeviceInfo[0]));
        onCommunicationDeviceChanged(_audioManager.getCommunicationDevice());
    }

    // Destroy any registered handlers.
    public void stop() {
        _audioManager.unregisterAudioDeviceCallback(this);
        _audioManager.removeOnCommunicationDeviceChangedListener(this);
        // A pending auto-connect would switch devices after teardown.
        _delayHandler.removeCallbacksAndMessages(_autoConnectToken);
        // Restoring the default emits DEFAULT once more before the sink set is cleared.
        restoreDefaultCommunicationDevice();
        _sinkDevices.clear();
    }

    // Enable auto-connect to a Bluetooth device.
    public void enableAutoConnect(boolean isEnabled) {
        // If state did not change, skip.
        if (_autoConnectEnabled == isEnabled) {
            return;
        }

        // Update auto-connect option.
        Log.d(TAG, "auto connect enabled: " + isEnabled);
        _autoConnectEnabled = isEnabled;
        // Enabling scans every known sink. Disabling passes nothing, and onAutoConnectUpdate
        // returns early anyway.
        onAutoConnectUpdate(isEnabled ? _sinkDevices : Collections.emptyList());
    }

    // Switch the communication device to the specified type.
    public void switchToDeviceType(@NonNull CommunicationDeviceType type) {
        // If a device switch is in progress, skip.
        if (_switchDeviceTypeInProgress.isActive()) {
            // Requests made while a switch is pending are dropped, not queued.
            Log.d(TAG, "skipping additional request to switch to " + type);
            return;
        }

        // If requested device is default, clear the current device via the audio manager.
        if (CommunicationDeviceType.DEFAULT.equals(type)) {
            restoreDefaultCommunicationDevice();
            return;
        }

        // If no device of the requested type is found, keep or restore the current state.
        var device = findDeviceByType(type);
        if (device == null) {
            Log.d(TAG, "null device " + type);

            // If no current device set, restore default.
            if (_currentDevice == null) {
                restoreDefaultCommunicationDevice();
            } else {
                // Re-emitting the current type lets the application fall back from the type it
                // asked for.
                _deviceTypeEmitter.accept(_currentDevice.getType());
            }
            return;
        }

        // If requested device is the current device, skip.
        if (device.equals(_currentDevice)) {
            Log.d(TAG, "same device " + device);
            return;
        }

        // Try to switch to the requested device.
        Log.d(TAG, "request to switch communication device to " + device);
        // The check is against the system's device, not _currentDevice, to catch routing that is
        // already on the wanted device.
        if (device.equals(_systemDevice)) {
            // The system already uses this device, so only the mode needs to be set.
            // Dispatch the new state immediately instead of waiting for the system callback
            // as it might never be called.
            _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            _deviceTypeEmitter.accept(device.getType());
            _currentDevice = device;
        } else {
            // Expect an update with the `onCommunicationDeviceChanged` callback and monitor the state.
            _switchDeviceTypeInProgress.start();
            // The flag and the requested device are set before calling the audio manager, so the
            // resulting callback can match and clear them.
            _requestedDevice = device;

            try {
                // Set the mode and the communication device.
                _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // A false return or an exception falls back to the default device, which also
                // stops the flag.
                if (!_audioManager.setCommunicationDevice(_requestedDevice.getInfo())) {
                    Log.w(TAG, "unable to switch to communication device " + _requestedDevice);
                    restoreDefaultCommunicationDevice();
                }
            } catch (Exception e) {
                Log.e(TAG, "unable to switch to communication device " + _requestedDevice, e);
                restoreDefaultCommunicationDevice();
            }
        }
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // Add new supported devices.
        var newDevices = Arrays.stream(addedDevices)
                .filter(AudioDeviceInfo::isSink)
                .map(CommunicationDevice::from)
                .filter(d -> !_sinkDevices.contains(d))
                .collect(Collectors.toList());
        // newDevices holds only sinks not yet known, so auto-connect below considers only new
        // arrivals. The list update is emitted even when nothing was added.
        newDevices.forEach(d -> {
            _sinkDevices.add(d);
            Log.i(TAG, "audio sink device registered " + d);
        });

        // Notify parties that the list has been updated and restart auto-connect if needed.
        onCommunicationDeviceListUpdate();
        onAutoConnectUpdate(newDevices);
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        // Remove devices that are no longer supported.
        var removed = Arrays.stream(removedDevices).map(CommunicationDevice::from).filter(_sinkDevices::remove)
                .collect(Collectors.toList());
        // filter(_sinkDevices::remove) removes and keeps only devices that were tracked, so
        // removals of unknown devices are ignored.
        removed.forEach(d -> {
            Log.i(TAG, "audio sink device unregistered " + d);
            if (d.equals(_currentDevice)) {
                restoreDefaultCommunicationDevice();
            }
        });

        // Notify parties that the list has been updated and restart auto-connect if needed.
        onCommunicationDeviceListUpdate();
        // Auto-connect reconsiders all sinks only when no device is in use, for example right
        // after the current one was removed.
        onAutoConnectUpdate(_currentDevice == null ? _sinkDevices : Collections.emptyList());
    }

    @Override
    public void onCommunicationDeviceChanged(@Nullable AudioDeviceInfo deviceInfo) {
        // Update the device changed through the system.
        _systemDevice = CommunicationDevice.from(deviceInfo);
        // A null system device means routing is back at default, and the application state is
        // reset to match.
        if (_systemDevice == null) {
            restoreDefaultCommunicationDevice();
            return;
        }

        // No device was requested by the application.
        if (_requestedDevice == null) {
            // If the system selected a Bluetooth device and auto-connect is enabled, indicate that we
            // connected to the device.
            if (CommunicationDeviceType.BLUETOOTH.equals(_systemDevice.getType()) && _autoConnectEnabled) {
                Log.d(TAG, "communication device changed " + _systemDevice);
                // With auto-connect on, a system-chosen Bluetooth device is reported as BLUETOOTH
                // without setting _currentDevice.
                _deviceTypeEmitter.accept(CommunicationDeviceType.BLUETOOTH);
            } else {
                // Report back to the application as if a manual reset was initiated.
                Log.d(TAG, "default communication device changed " + _systemDevice);
                _currentDevice = null; // Prevent restoration loop.
                _deviceTypeEmitter.accept(CommunicationDeviceType.DEFAULT);
            }
            return;
        }

        // Compare the last requested device against what the system reported.
        if (!Objects.equals(_requestedDevice, _systemDevice)) {
            // A mismatch for a requested Bluetooth device is ignored, as the system may still
            // switch to it later.
            if (!CommunicationDeviceType.BLUETOOTH.equals(_requestedDevice.getType())) {
                // Report back to the application as if a manual reset was initiated.
                Log.d(TAG, "default communication device changed " + _systemDevice);
                _requestedDevice = null;
                _currentDevice = null; // Prevent restoration loop.
                _deviceTypeEmitter.accept(CommunicationDeviceType.DEFAULT);

                // Stop timed flag as waiting is now over.
                _switchDeviceTypeInProgress.stop();
            }
            // A Bluetooth mismatch keeps _requestedDevice and the flag. Switching stays blocked
            // until the expected callback or the 10 s timeout.
            Log.d(TAG, "ignored communication device change for " + _systemDevice);
            return;
        }

        // Update the current device and notify the application.
        Log.d(TAG, "communication device changed " + _requestedDevice);
        _currentDevice = _requestedDevice;
        _requestedDevice = null;
        _deviceTypeEmitter.accept(_currentDevice.getType());

        // Stop timed flag as waiting is now over.
        _switchDeviceTypeInProgress.stop();
    }

    // Notify the device type list update to subscriber.
    private void onCommunicationDeviceListUpdate() {
        _deviceListUpdateEmitter.accept(availableTypes().toArray(new CommunicationDeviceType[0]));
    }

    // Connect to Bluetooth based on configuration.
    private void onAutoConnectUpdate(Collection<CommunicationDevice> devices) {
        // Skip if not enabled.
        if (!_autoConnectEnabled) {
            return;
        }

        // Get the first Bluetooth device. Skip if there are no Bluetooth devices.
        var btDevice = devices.stream()
                .filter(d -> CommunicationDeviceType.BLUETOOTH.equals(d.getType()))
                .findFirst()
                .orElse(null);
        if (btDevice == null) {
            return;
        }

        // If the current device resolves to Bluetooth, expose the current device right away.
        if (btDevice.equals(_systemDevice)) {
            // When the system already routes to this Bluetooth device, it is adopted without a new
            // request.
            _currentDevice = _systemDevice;
            _deviceTypeEmitter.accept(CommunicationDeviceType.BLUETOOTH);
            return;
        }

        // Switch to Bluetooth after a delay.
        _delayHandler.removeCallbacksAndMessages(_autoConnectToken);
        // Earlier pending auto-connects are removed first, so several additions within 1 s lead to
        // a single switch.
        _delayHandler.postDelayed(() -> {
            Log.d(TAG, "auto connecting to " + CommunicationDeviceType.BLUETOOTH);
            switchToDeviceType(CommunicationDeviceType.BLUETOOTH);
        }, _autoConnectToken, 1_000);
    }

    // Restore the default audio mode.
    private void restoreDefaultCommunicationDevice() {
        Log.d(TAG, "clear communication device");
        // With _requestedDevice cleared, a late system callback is treated as a system-initiated
        // change. Stopping the flag lets new switches through.
        _audioManager.clearCommunicationDevice();
        _audioManager.setMode(AudioManager.MODE_NORMAL);
        _currentDevice = null;
        _requestedDevice = null;
        _deviceTypeEmitter.accept(CommunicationDeviceType.DEFAULT);
        _switchDeviceTypeInProgress.stop();
    }

    // Get a list of all currently available communication device types.
    private Set<CommunicationDeviceType> availableTypes() {
        // Map devices to types.
        var deviceTypes = _sinkDevices.stream()
                .map(CommunicationDevice::getType)
                .filter(d -> !d.equals(CommunicationDeviceType.UNKNOWN))
                .collect(Collectors.toSet());

        // Automatically add CommunicationDeviceType.DEFAULT for switching back to default mode.
        if (!deviceTypes.isEmpty()) {
            // DEFAULT is offered only when at least one known device type exists; with none, the
            // set stays empty.
            deviceTypes.add(CommunicationDeviceType.DEFAULT);
        }
        return deviceTypes;
    }

    // Find a communication device we support by a given type. If multiple match, return the last one.
    @Nullable
    private CommunicationDevice findDeviceByType(@NonNull CommunicationDeviceType desiredType) {
        // _sinkDevices keeps insertion order, so "last" means the most recently added device of
        // that type.
        return _sinkDevices.stream()
                .filter(d -> d.getType().equals(desiredType))
                .reduce((first, second) -> second)
                .orElse(null);
    }
}
