/*
 * Ties one camera, keyed by registration id, to a StunClient and an RmcChannel and stores the
 * connection settings. Most address, key and MAC values live in the channel and are only passed
 * through here. The expected order is: construct, set the mode and addresses, call initStunClient,
 * then call initRmcClient, and finally call destroy. initStunClient reads the mode to choose the
 * session type and then gives the channel the session's socket. The channel reports back through
 * the listener methods, which become Handler messages: what is 1 for connected or 0 for
 * disconnected, and obj is the registration id.
 */
package com.calrizo.jstun_android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.cvision.stun.StunClient;
import com.jalbebex.registration.PublicDefine;

public class P2pClient implements IRmcChannelListener {
    private static final String TAG = "P2pClient";
    public static final int DEVICE_STATUS_OFFLINE = 0;
    public static final int DEVICE_STATUS_ONLINE = 1;
    public static final int P2P_MODE_LOCAL = 0;
    public static final int P2P_MODE_REMOTE = 1;
    public static final int P2P_MODE_RELAY = 2;
    public static final int P2P_MODE_COMBINE = 3;

    public static final int P2P_CLIENT_RMC_STATUS_DISCONNECTED = 0;
    public static final int P2P_CLIENT_RMC_STATUS_CONNECTED = 1;
    
    private int mP2pVer = 2;

    private int mDeviceStatus = DEVICE_STATUS_OFFLINE;

    /**
     * Starts as remote, which matches RmcChannel's default type, so the two agree even if
     * setP2pMode is never called.
     */
    private int mP2pMode = P2P_MODE_REMOTE;

    /**
     * May be null; in that case channel status callbacks are only logged.
     */
    private Handler mHandler;

    private int mUpnp = 0;

    /**
     * Stays -1 until set, and is shown as nat_type in toString.
     */
    private int mMobileNatType = -1;

    private String mRegistrationId = ""; /* used as id */
    private String mCameraLocalIp = "";

    private StunClient stunClient;

    private RmcChannel rmcChannel;

    /**
     * Checked by shouldTryP2p; once true, that method returns false whatever the device status is.
     */
    private boolean mShouldStop = false;

    private int mP2pTries = 0;
    
    private ImageView mJpegOut = null;

    /**
     * Passes itself as the channel's listener, so channel events come back to the onRmcChannel
     * methods below.
     */
    public P2pClient(Handler handler) {
        this.mHandler = handler;
        stunClient = new StunClient();
        rmcChannel = new RmcChannel(this);
    }

    /**
     * Relies on mP2pMode being set beforehand; the socket is read after the session init so the
     * channel gets this session's socket.
     */
    public void initStunClient() {
        if (this.mP2pMode == P2P_MODE_LOCAL)
            stunClient.initLocalSession();
        else
            stunClient.init();

        rmcChannel.setSockFd(stunClient.get_sock());
    }

    /**
     * start runs only when init succeeds, so a false result can mean either step failed.
     */
    public boolean initRmcClient() {
        Log.i(TAG, "Initializing rmc client...");
        boolean isSuccess = rmcChannel.init();
        if (isSuccess) {
            isSuccess = rmcChannel.start();
        }
        Log.i(TAG, "Initializing rmc client...DONE, isSuccess? " + isSuccess);
        return isSuccess;
    }

    /**
     * Tears down the STUN session first, then stops the channel before destroying it.
     */
    public void destroy() {
        stunClient.destroy();
        rmcChannel.stop();
        rmcChannel.destroy();
    }

    public int getP2pMode() {
        return this.mP2pMode;
    }

    /**
     * COMBINE and unknown values map to the remote channel type, yet mP2pMode keeps the given
     * value, so initStunClient still runs the non-local init for them.
     */
    public void setP2pMode(int p2pMode) {
        this.mP2pMode = p2pMode;
        switch (this.mP2pMode) {
        case P2P_MODE_LOCAL:
            this.setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_LOCAL);
            break;
        case P2P_MODE_REMOTE:
            this.setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_REMOTE);
            break;
        case P2P_MODE_RELAY:
            this.setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_RELAY);
            break;
        default:
            this.setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_REMOTE);
        }
    }

    public int getP2pVer() {
        return this.mP2pVer;
    }

    public void setP2pVer(int p2pVer) {
        this.mP2pVer = p2pVer;
    }

    public int getDeviceStatus() {
        return this.mDeviceStatus;
    }

    public void setDeviceStatus(int p2pDeviceStatus) {
        this.mDeviceStatus = p2pDeviceStatus;
    }

    public StunClient getStunClient() {
        return this.stunClient;
    }

    /**
     * Does not update the channel's socket; that copy only happens in initStunClient.
     */
    public void setStunClient(StunClient stunClient) {
        this.stunClient = stunClient;
    }

    public RmcChannel getRmcChannel() {
        return this.rmcChannel;
    }

    /**
     * The new channel keeps whatever listener it was built with, and the old channel is not
     * stopped or destroyed here.
     */
    public void setRmcChannel(RmcChannel rmcChannel) {
        this.rmcChannel = rmcChannel;
    }

    public String getDestIp() {
        return this.rmcChannel.getDestIp();
    }

    public void setDestIp(String destIp) {
        this.rmcChannel.setDestIp(destIp);
    }

    public int getDestPort() {
        return this.rmcChannel.getDestPort();
    }
    
    public void setServerIp(String serverIp)
    {
    	this.rmcChannel.setServerIp(serverIp);
    }
    
    public String getServerIp()
    {
    	return this.rmcChannel.getServerIp();
    }
    
    public void setServerPort(int serverPort)
    {
    	this.rmcChannel.setServerPort(serverPort);
    }
    
    public int getServerPort()
    {
    	return this.rmcChannel.getServerPort();
    }

    public void setDestPort(int destPort) {
        this.rmcChannel.setDestPort(destPort);
    }
    
    public String getRandomNumber() {
        return this.rmcChannel.getRandomNumber();
    }
    
    public void setRandomNumber(String randomNumber) {
        this.rmcChannel.setRandomNumber(randomNumber);
    }

    /**
     * The encryption key is stored as the channel's AES key.
     */
    public String getEncKey() {
        return this.rmcChannel.getAesKey();
    }

    public void setEncKey(String encKey) {
        this.rmcChannel.setAesKey(encKey);
    }

    public String getMac() {
        return this.rmcChannel.getCameraMac();
    }

    public void setCameraMac(String cameraMac) {
    	this.rmcChannel.setCameraMac(cameraMac);
    }
    
    public int getUpnp() {
        return this.mUpnp;
    }

    public void setUpnp(int upnp) {
        this.mUpnp = upnp;
    }

    public void setRmcChannelType(int channelType) {
        this.rmcChannel.setRmcChannelType(channelType);
    }

    public int getSockFd() {
        return this.stunClient.get_sock();
    }

    public int getMobileNatType() {
        return this.mMobileNatType;
    }

    public void setMobileNatType(int mobileNatType) {
        this.mMobileNatType = mobileNatType;
    }
    
    public String getRegistrationId() {
        return this.mRegistrationId;
    }
    
    public ImageView getJpegOut() {
    	return this.mJpegOut;
    }
    
    public void setJpegOut(ImageView mJpegOut) {
    	this.mJpegOut = mJpegOut;
    }

    /**
     * A later setCameraMac call overrides the MAC derived here.
     */
    public void setRegistrationId(String mRegistrationId) {
        this.mRegistrationId = mRegistrationId;
        // Note: When set regid, we should update mac address
        setCameraMac(PublicDefine.getMacFromRegId(mRegistrationId));
    }

    public String getCameraLocalIp() {
        return this.mCameraLocalIp;
    }

    public void setCameraLocalIp(String cameraLocalIp) {
        this.mCameraLocalIp = cameraLocalIp;
    }

    /**
     * Returns 0 when no channel is set, as well as when the channel's own value is still 0.
     */
    public long getRmcChannelPtr() {
        long rmcChannelInfo = 0;
        if (null != this.rmcChannel) {
            rmcChannelInfo = rmcChannel.getRmcChannelInfoPtr();
        }
        return rmcChannelInfo;
    }

    public boolean isShouldStop() {
        return this.mShouldStop;
    }

    public void setShouldStop(boolean shouldStop) {
        this.mShouldStop = shouldStop;
    }

    public int getP2pTries() {
        return this.mP2pTries;
    }

    public void setP2pTries(int p2pTries) {
        this.mP2pTries = p2pTries;
    }

    /**
     * mP2pTries is not consulted. For example, with shouldStop false and status 1 the result is
     * true; with status 0 it is false.
     */
    public boolean shouldTryP2p() {
        boolean shouldTryP2p = false;

        if (!this.mShouldStop
                && this.mDeviceStatus == DEVICE_STATUS_ONLINE) {
                shouldTryP2p = true;
        }
        return shouldTryP2p;
    }
    
    /**
     * The native check runs only when there is either a direct address (non-empty IP and port > 0)
     * or a relay address meeting the same test. With the defaults "" and -1 both tests fail and
     * false comes back without asking the channel.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        if ((!TextUtils.isEmpty(getDestIp()) && getDestPort() > 0) 
                || (!TextUtils.isEmpty(getServerIp()) && getServerPort() > 0)) {
            isConnected = true;
        }

        if (isConnected) {
            isConnected = this.rmcChannel.isConnected();
        }
        return isConnected;
    }
    
    public boolean isValid() {
    	return this.rmcChannel.isValid();
    }
    
    public String sendCommand(String cmd) {
    	return this.rmcChannel.sendCommand(cmd);
    }

    public void setRmcChannelMode(int channelMode) {
        rmcChannel.setChannelMode(channelMode);
    }

    /**
     * The camera IP and port come from the channel, while the public and local endpoints come from
     * the STUN client.
     */
    @Override
    public String toString() {
        return String
                .format("P2pClient: registrationId %s, camera_ip %s, camera_port %d, public_ip %s, public_port %d, local_ip %s, local_port %d, upnp %d, nat_type %d",
                        this.mRegistrationId, this.rmcChannel.getDestIp(),
                        this.rmcChannel.getDestPort(), this.stunClient.getPublic_ip(),
                        this.stunClient.getPublic_port(), this.stunClient.getLocal_ip(),
                        this.stunClient.getLocal_port(), this.mUpnp, this.mMobileNatType);
    }

    @Override
    public void onRmcChannelConnected() {
        Log.d(TAG, "onRmcChannelConnected, regId: " + this.mRegistrationId);
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, P2P_CLIENT_RMC_STATUS_CONNECTED, this.mRegistrationId));
        }
    }

    @Override
    public void onRmcChannelDisconnected() {
        Log.d(TAG, "onRmcChannelDisconnected, regId: " + this.mRegistrationId);
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, P2P_CLIENT_RMC_STATUS_DISCONNECTED, this.mRegistrationId));
        }
    }

    @Override
    public void onRmcJpegUpdated(byte[] jpegData, int jpegDataLen) {
    }

}
