/*
 * Wi-Fi security of an AccessPoint: open, WEP, WPA or WPA2.
 */
package com.jalbebex.devicecommunication.models

enum class AuthenticationMode {
    OPEN,
    WEP,
    WPA,
    WPA2
}
