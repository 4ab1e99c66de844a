/*
 * Picks, by Android SDK level, between an implementation that drives a CommunicationDeviceListener
 * and one whose methods do nothing. DefaultImpl holds at most one listener. It creates it on start
 * and wires it to NativeFunctions callbacks for device-list updates and device changes. Stop
 * releases it.
 */
package com.torvevan.app;

import android.content.Context;
import android.os.Build;

public interface CommunicationDeviceListenerWrapper {
    /**
     * API level S or newer gets DefaultImpl; older releases get LegacyImpl.
     */
    static CommunicationDeviceListenerWrapper create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new DefaultImpl();
        } else {
            return new LegacyImpl();
        }
    }

    void start(Context context);
    void stop();
    void enableAutoConnect(boolean enabled);
    void switchToDeviceType(CommunicationDeviceType deviceType);

    class DefaultImpl implements CommunicationDeviceListenerWrapper {
        private CommunicationDeviceListener _instance;

        @Override
        public void start(Context appContext) {
            // Repeated start calls keep the first listener, and the context passed later is
            // ignored.
            if (_instance == null) {
                _instance = new CommunicationDeviceListener(
                        appContext,
                        NativeFunctions::onCommunicationDeviceListUpdate,
                        NativeFunctions::onCommunicationDeviceChanged
                );
            }
        }

        @Override
        public void stop() {
            if (_instance != null) {
                _instance.stop();
                // Clearing the field lets a later start build a fresh listener.
                _instance = null;
            }
        }

        @Override
        public void enableAutoConnect(boolean enabled) {
            // Calls made before start or after stop are silently dropped.
            if (_instance != null) {
                _instance.enableAutoConnect(enabled);
            }
        }

        @Override
        public void switchToDeviceType(final CommunicationDeviceType deviceType) {
            if (_instance != null) {
                _instance.switchToDeviceType(deviceType);
            }
        }

    }

    /**
     * Keeps no state, so calls in any order have no effect.
     */
    class LegacyImpl implements CommunicationDeviceListenerWrapper {
        @Override
        public void start(Context appContext) {
            // nothing to do
        }

        @Override
        public void stop() {
            // nothing to do
        }

        @Override
        public void enableAutoConnect(boolean enabled) {
            // nothing to do
        }

        @Override
        public void switchToDeviceType(final CommunicationDeviceType deviceType) {
            // nothing to do
        }
    }

}
