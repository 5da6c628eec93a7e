/*
 * Holds the settings of an RMC channel: socket, direct destination, relay server, AES key, camera
 * MAC, random number, type and mode. The channel's actual work is done by native methods from
 * libraries loaded in the static initializer. Status changes and JPEG frames go to the single
 * listener given to the constructor. A failed library load is only logged, so the class still
 * loads but its native methods then throw UnsatisfiedLinkError.
 */
package com.calrizo.jstun_android;

import android.util.Log;

public class RmcChannel {
	private static final String TAG = "RmcChannel-java";
	public static final int RMC_CHANNEL_MODE_MINI_IFRAME_ONLY = 0;
	public static final int RMC_CHANNEL_MODE_AUDIO_ONLY = 1;
	public static final int RMC_CHANNEL_MODE_IFRAME_ONLY = 2;
	public static final int RMC_CHANNEL_MODE_FULL = 3;

	public static final int RMC_CHANNEL_TYPE_LOCAL = 0;
	public static final int RMC_CHANNEL_TYPE_REMOTE = 1;
	public static final int RMC_CHANNEL_TYPE_RELAY = 2;

	private int mRmcChannelType = RMC_CHANNEL_TYPE_REMOTE;
	/**
	 * -1 until P2pClient.initStunClient copies in the STUN session's socket.
	 */
	private int mSockFd = -1;

	// For direct connection
	private String mDestIp = "";
	/**
	 * -1 means unset; P2pClient.isConnected counts a port of 0 or below as no address, and the
	 * relay port below works the same way.
	 */
	private int mDestPort = -1;

	// For relay server
	private String mServerIp = "";
	private int mServerPort = -1;

	private String mAesKey = "";
	private String mCameraMac = "";
	private String mRandomNumber = "";

	/**
	 * Defaults to mini I-frame only; getRmcChannelModeName turns the value into a label.
	 */
	private int mChannelMode = RMC_CHANNEL_MODE_MINI_IFRAME_ONLY;
	/**
	 * Starts at 0 and has no setter here; P2pClient.getRmcChannelPtr reads it.
	 */
	private long mRmcChannelInfoPtr = 0;
	
	private IRmcChannelListener mRmcListener = null;

	public RmcChannel(IRmcChannelListener mRmcListener) {
		super();
		this.mRmcListener = mRmcListener;
	}

	public native boolean init();

	public native boolean start();

	public native boolean stop();

	public native void destroy();

	public native boolean isConnected();

	public native boolean isValid();

	public native String sendCommand(String command_json);
	
    public native void sendChangeModeCmd(String mode);

	public int getRmcChannelType() {
		return this.mRmcChannelType;
	}

	public void setRmcChannelType(int rmcChannelType) {
		this.mRmcChannelType = rmcChannelType;
	}

	public int getSockFd() {
		return this.mSockFd;
	}

	public void setSockFd(int sockFd) {
		this.mSockFd = sockFd;
	}

	public String getDestIp() {
		return this.mDestIp;
	}

	public void setDestIp(String destIp) {
		this.mDestIp = destIp;
	}

	public int getDestPort() {
		return this.mDestPort;
	}
    
    public void setDestPort(int destPort) {
        this.mDestPort = destPort;
    }
    
    public String getServerIp() {
		return this.mServerIp;
	}

	public void setServerIp(String serverIp) {
		this.mServerIp = serverIp;
	}

	public int getServerPort() {
		return this.mServerPort;
	}
    
    public void setServerPort(int serverPort) {
        this.mServerPort = serverPort;
    }

	public String getAesKey() {
		return this.mAesKey;
	}

	public void setAesKey(String aesKey) {
		this.mAesKey = aesKey;
	}

	public String getCameraMac() {
		return this.mCameraMac;
	}

	public void setCameraMac(String cameraMac) {
		this.mCameraMac = cameraMac;
	}

    public String getRandomNumber() {
        return this.mRandomNumber;
    }

    public void setRandomNumber(String randomNumber) {
        this.mRandomNumber = randomNumber;
    }

	public int getChannelMode() {
		return this.mChannelMode;
	}

	public void setChannelMode(int channelMode) {
		this.mChannelMode = channelMode;
	}
	
	public long getRmcChannelInfoPtr() {
	    return this.mRmcChannelInfoPtr;
	}

	/**
	 * Only exactly 1 counts as connected; 0, -1 or 2 all report disconnected.
	 */
	private void notifyRmcChannelStatus(int isConnected) {
		Log.i(TAG, "Received notifyRmcChannelStatus, isConnected: " + isConnected);
		if(isConnected == 1) {
		    if(this.mRmcListener != null) {
		        mRmcListener.onRmcChannelConnected();
		    }
		}
		else {
		    if(this.mRmcListener != null) {
                mRmcListener.onRmcChannelDisconnected();
            }
		}
	}
	
	/**
	 * Passes the buffer and length through as given; nothing happens without a listener.
	 */
	private void updateJpegImg(byte[] jpegImg, int dataLen) {
        if(this.mRmcListener != null) {
            mRmcListener.onRmcJpegUpdated(jpegImg, dataLen);
        }
    }
	
	/**
	 * Values outside 0 to 3, such as 7, give "Unknown".
	 */
	public static String getRmcChannelModeName(int channelMode) {
	    String name = "Unknown";
	    switch (channelMode) {
        case RMC_CHANNEL_MODE_MINI_IFRAME_ONLY:
            name = "Mini IFrame only";
            break;
        case RMC_CHANNEL_MODE_AUDIO_ONLY:
            name = "Audio only";
            break;
        case RMC_CHANNEL_MODE_IFRAME_ONLY:
            name = "IFrame only";
            break;
        case RMC_CHANNEL_MODE_FULL:
            name = "Full";
            break;
        default:
            break;
        }
	    return name;
	}

	static {
		// The three libraries load in this order, and a failure on any of them skips the rest.
		try {
			System.loadLibrary("p2p");
			System.loadLibrary("rmc");
			System.loadLibrary("rmc_client");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.d(TAG, "Couldn't load rmc channel libs");
		}
	}

}
