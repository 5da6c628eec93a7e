package base.hubble.database;

/**
 * Where a camera answers on its local network.
 */
public class DeviceLocation {
    private String localIp;
    private String localPort1;

    public String getLocalIp() {
        return localIp;
    }

    public String getLocalPort1() {
        return localPort1;
    }
}
