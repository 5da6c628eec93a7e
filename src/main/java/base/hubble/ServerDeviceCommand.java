package base.hubble;

/**
 * A camera command as sent through the server or the P2P channel.
 */
public class ServerDeviceCommand {
    private final String command;

    public ServerDeviceCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
