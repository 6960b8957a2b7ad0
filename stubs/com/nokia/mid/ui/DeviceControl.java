/*
 * Stand-in for Nokia's phone UI API, which no registry serves. The phone's lights and vibrator
 * are hardware the emulator does not have: these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
