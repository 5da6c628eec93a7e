/*
 * Declares the callbacks an RmcChannel uses to report connection status and JPEG frames.
 */
package com.calrizo.jstun_android;

public interface IRmcChannelListener 
{
    void onRmcChannelConnected();
    void onRmcChannelDisconnected();
    void onRmcJpegUpdated(byte[] jpegData, int jpegDataLen);
}
