package com.jalbebex.devicecommunication.impl

/**
 * A named camera command and the command string the camera receives.
 */
data class DeviceCommand(val name: String, val command: String, val type: CommandType)
