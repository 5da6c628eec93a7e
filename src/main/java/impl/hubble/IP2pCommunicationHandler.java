/*
 * Contract for a peer-to-peer link that sends commands and talkback audio.
 */
package impl.hubble;

public interface IP2pCommunicationHandler {
    public String sendCommand(String command);
    public void sendTalkbackData(byte[] packet, int size, int type);
}
