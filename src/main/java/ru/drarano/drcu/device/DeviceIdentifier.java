/*
 * Contract mapping a server address to the DeviceInfo found there.
 */
package ru.drarano.drcu.device;

import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

public interface DeviceIdentifier {
    DeviceInfo identify(ServerAddress serverAddress);
}
