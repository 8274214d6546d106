package com.telmetra.hrv4training.acq.bluetooth;

/**
 * The Bluetooth LE heart-rate UUIDs (the 16-bit numbers on the Bluetooth base UUID).
 */
public class BleUuids {
    /** Heart Rate service (0x180D), which a heart-rate strap offers. */
    public static final String SENSOR_UUID_STRING = "0000180d-0000-1000-8000-00805f9b34fb";
    /** Heart Rate Measurement characteristic (0x2A37), which notifies the heart rate and RR intervals. */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /** Client Characteristic Configuration descriptor (0x2902), written to turn notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
