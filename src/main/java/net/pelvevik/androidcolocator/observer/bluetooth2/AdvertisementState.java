package net.pelvevik.androidcolocator.observer.bluetooth2;

import net.pelvevik.androidcolocator.messaging.BeaconAdvertisement;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconTransmitter;

/**
 * One advertisement from the settings with its transmitter, and whether it is in its ON period;
 * with Bluetooth off nothing is on air then.
 */
final class AdvertisementState {
    final BeaconTransmitter transmitter;
    final Beacon beacon;
    /**
     * These three are boxed, so any of them may be null.
     */
    final Long onPeriod;
    final Long offPeriod;
    final Long startTime;
    final BeaconAdvertisement advertisement;
    /**
     * The only fields that change after construction are active and lastStarted.
     */
    boolean active;
    /**
     * This stays 0 until it is first set.
     */
    long lastStarted;

    AdvertisementState(final BeaconTransmitter transmitter, final Beacon beacon, final Long onPeriod,
                       final Long offPeriod, final Long startTime,
                       final BeaconAdvertisement advertisement) {
        this.transmitter = transmitter;
        this.beacon = beacon;
        this.onPeriod = onPeriod;
        this.offPeriod = offPeriod;
        this.startTime = startTime;
        this.advertisement = advertisement;
    }
}
