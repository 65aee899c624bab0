package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.RelayPosition;

/**
 * Class containing information from the Relay Info characteristics sent from the Relay Module
 */
public class RelayInformation {

    /**
     * All fields are public and set directly; a getter returns null until its field is assigned.
     */
    public String serial;
    public String firmware;
    public String hardware;
    /**
     * Holds the reported position of the relay module.
     */
    public RelayPosition relayPosition;

    /**
     * Gets the Relay Module's Serial number
     * @return The Relay Module's Serial number
     */
    public String getSerial() {
        return serial;
    }

    /**
     * Gets the Relay Module's Firmware No.
     * @return The Relay Module's Firmware No.
     */
    public String getFirmware() {
        return firmware;
    }

    /**
     * Gets the Relay Module's Hardware No.
     * @return The Relay Module's Hardware No.
     */
    public String getHardware() {
        return hardware;
    }

    /**
     * Gets the Relay Module's Position.
     * @return The Relay Module's Position.
     */
    public RelayPosition getRelayPosition() {
        return relayPosition;
    }
}
