package com.jalbebex.devicecommunication.models

/**
 * The Wi-Fi network a camera is set up to join.
 */
class WifiDeviceProfile(val accessPoint: AccessPoint)

class AccessPoint(val ssid: String, val key: String, val auth: AuthenticationMode)
