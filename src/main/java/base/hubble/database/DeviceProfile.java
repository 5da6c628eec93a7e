/*
 * Holds one camera's description as plain fields; firmwareVersion is the only one with a setter,
 * so the others keep the values they were parsed with.
 */
package base.hubble.database;

/**
 * A camera as the server describes it, filled by Gson.
 */
public class DeviceProfile {
    public String registrationId;
    /**
     * The camera type id; getModelId() gives it in the 4-digit form registration ids carry.
     */
    public int modelId;
    private String name;
    private String macAddress;
    private String firmwareVersion;
    private String parentId;
    private boolean available;
    private boolean panTilt;
    private boolean p2p;
    private boolean p2pRelay;
    private boolean rtspOutdated;
    private boolean shared;
    /**
     * Null when the parsed JSON has no matching member, as Gson leaves absent object fields unset.
     */
    private DeviceLocation deviceLocation;

    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * Zero-pads to four digits: modelId 5 gives "0005" and 1234 stays "1234"; a value above 9999
     * keeps all its digits, and a negative one counts its sign in the width, so -5 gives "-005".
     */
    public String getModelId() {
        return String.format("%04d", modelId);
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Changes only this object; nothing here sends the new version anywhere.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean doesHavePanTilt() {
        return panTilt;
    }

    public boolean canUseP2p() {
        return p2p;
    }

    public boolean canUseP2pRelay() {
        return p2pRelay;
    }

    public boolean isRtspStreamingOutdated() {
        return rtspOutdated;
    }

    public boolean isShared() {
        return shared;
    }

    public DeviceLocation getDeviceLocation() {
        return deviceLocation;
    }
}
