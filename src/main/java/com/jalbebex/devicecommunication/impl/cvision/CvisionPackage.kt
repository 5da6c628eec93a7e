package com.jalbebex.devicecommunication.impl.cvision

import com.jalbebex.devicecommunication.models.AuthenticationMode
import com.jalbebex.devicecommunication.models.WifiDeviceProfile
import java.net.URLEncoder

/**
 * Builds the URL-encoded Wi-Fi setup string for a CVision camera.
 *
 * @param profile WifiDeviceProfile the access point to configure
 * @return String the packed and URL-encoded setup values
 */
fun buildWifiSetupString(profile: WifiDeviceProfile): String = run {
    val mode = "1"
    val isChannelAdhoc = "00"
    val authentication: String
    val encryption: String
    val addressMode = "0"
    val ssidLength: String
    val wifiKeyLength: String
    val staticIpLength = "00"
    val staticIpNetmask = "00"
    val staticIpGatewayLength = "00"
    val port = "0"
    val username = "camera"
    val password = "000000"
    val usernameLength: String
    val passwordLength: String
    // WPA and WPA2 share authentication code 2. Only WEP sets encryption to 1, and every other
    // mode sends 0.
    authentication =
            when (profile.accessPoint.auth) {
                AuthenticationMode.OPEN -> "0"
                AuthenticationMode.WEP -> "1"
                AuthenticationMode.WPA -> "2"
                AuthenticationMode.WPA2 -> "2"
            }
    encryption =
            when (profile.accessPoint.auth) {
                AuthenticationMode.OPEN -> "0"
                AuthenticationMode.WEP -> "1"
                AuthenticationMode.WPA -> "0"
                AuthenticationMode.WPA2 -> "0"
            }
    // The SSID length counts bytes in the default charset and is padded to three digits. The key
    // length counts bytes the same way and is padded to two.
    ssidLength = "%03d".format(profile.accessPoint.ssid.toByteArray().count())
    wifiKeyLength = "%02d".format(profile.accessPoint.key.toByteArray().count())
    usernameLength = "%02d".format(username.length)
    passwordLength = "%02d".format(password.length)
    // SSID and key are joined with no separator, so the length fields before them are what delimit
    // them. Example: OPEN, SSID "Home" and an empty key give "1000" "0000400" "000000" "00606Home"
    // "camera000000".
    val thirdField = "$mode$isChannelAdhoc$authentication"
    val fourthField = "$encryption$addressMode$ssidLength$wifiKeyLength"
    val fifthField = "$staticIpLength$staticIpNetmask$staticIpGatewayLength"
    val sixthField = "$port$usernameLength$passwordLength${profile.accessPoint.ssid}"
    val seventhField = "${profile.accessPoint.key}$username$password"
    // Lengths describe the unencoded values. Encoding runs once over the whole joined string.
    val setupString = URLEncoder.encode("$thirdField$fourthField$fifthField$sixthField$seventhField", "UTF-8")
    setupString
}
