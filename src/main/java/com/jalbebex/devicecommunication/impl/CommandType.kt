/*
 * Kinds a DeviceCommand is tagged with: getter, setter or instruction.
 */
package com.jalbebex.devicecommunication.impl

enum class CommandType {
    getter,
    setter,
    instruction
}
