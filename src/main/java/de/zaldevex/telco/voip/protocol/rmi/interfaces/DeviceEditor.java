package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * Remote editor of the devices; the clients only obtain it.
 */
public interface DeviceEditor {
}
