/*
 * Maps a camera's model id and firmware version to the list of commands the app can send to it,
 * where each DeviceCommand holds two strings and a CommandType of getter, setter or instruction.
 * getCommands turns a DeviceProfile into a map key and falls back to the (0, "default") entry when
 * the profile is null or its pair has no entry. getCommand builds on that by searching the chosen
 * list for a name. The table sits in the companion object, so every instance reads the same
 * read-only map. The class keeps no other state, so the two methods can be called in any order.
 */
package com.jalbebex.devicecommunication

import base.hubble.database.DeviceProfile
import com.jalbebex.devicecommunication.impl.CommandType
import com.jalbebex.devicecommunication.impl.DeviceCommand

/**
 * Holds no fields of its own; both methods only read the shared table, so creating many instances
 * costs nothing extra and they all answer alike.
 */
class DeviceCommandFactory {
    /**
     * The map is keyed by Pair, whose equality is by value, so a lookup with a freshly built
     * Pair(modelId, firmwareVersion) finds an entry whenever both parts match. The map has a
     * single key, (0, "default"), so every profile currently ends up with that one list. In most
     * entries the two strings match, but in some they differ: "move_center" goes with
     * "set_v_cruise&value=90", and "get_temp_low_threshold" goes with "get_temp_lo_threshold". In
     * the "move_v" and "set_preset" entries the second string also differs from the first.
     */
    companion object {
        // <camera type-id, firmware version> -> list of commands
        private val commandMap = mapOf(
                Pair(0, "default") to listOf(
                        DeviceCommand("get_firmware_version", "get_firmware_version",  CommandType.getter),
                        DeviceCommand("get_cam_park", "get_cam_park",  CommandType.getter),
                        DeviceCommand("set_cam_park", "set_cam_park",  CommandType.setter),
                        DeviceCommand("get_park_timer", "get_park_timer",  CommandType.getter),
                        DeviceCommand("set_park_timer", "set_park_timer",  CommandType.setter),
                        DeviceCommand("get_time_zone", "get_time_zone",  CommandType.getter),
                        DeviceCommand("set_time_zone", "set_time_zone",  CommandType.setter),
                        DeviceCommand("get_adaptive_bitrate", "get_adaptive_bitrate",  CommandType.getter),
                        DeviceCommand("set_adaptive_bitrate", "set_adaptive_bitrate",  CommandType.setter),
                        DeviceCommand("get_video_bitrate", "get_video_bitrate",  CommandType.getter),
                        DeviceCommand("set_video_bitrate", "set_video_bitrate",  CommandType.setter),
                        DeviceCommand("set_server_auth", "set_server_auth",  CommandType.setter),
                        DeviceCommand("set_motion_sensitivity", "set_motion_sensitivity",  CommandType.setter),
                        DeviceCommand("get_motion_sensitivity", "get_motion_sensitivity",  CommandType.getter),
                        DeviceCommand("get_resolution", "get_resolution", CommandType.getter),
                        DeviceCommand("set_resolution", "set_resolution", CommandType.setter),
                        DeviceCommand("setup_wireless_save", "setup_wireless_save", CommandType.setter),
                        DeviceCommand("value_temperature", "value_temperature", CommandType.getter),
                        DeviceCommand("get_udid", "get_udid", CommandType.getter),
                        DeviceCommand("start_sd_recording", "start_sd_recording", CommandType.instruction),
                        DeviceCommand("stop_sd_recording", "stop_sd_recording", CommandType.instruction),
                        DeviceCommand("get_mac_address", "get_mac_address", CommandType.getter),
                        DeviceCommand("get_soc_version", "get_soc_version", CommandType.getter),
                        DeviceCommand("get_temp_hi_enabled", "get_temp_hi_enable", CommandType.getter),
                        DeviceCommand("get_temp_lo_enabled", "get_temp_lo_enable", CommandType.getter),
                        DeviceCommand("set_temp_hi_enabled", "set_temp_hi_enable", CommandType.setter),
                        DeviceCommand("set_temp_lo_enabled", "set_temp_lo_enable", CommandType.setter),
                        DeviceCommand("get_temp_hi_threshold", "get_temp_hi_threshold", CommandType.getter),
                        DeviceCommand("set_temp_hi_threshold", "set_temp_hi_threshold", CommandType.setter),
                        DeviceCommand("get_temp_low_threshold", "get_temp_lo_threshold", CommandType.getter),
                        DeviceCommand("set_temp_low_threshold", "set_temp_lo_threshold", CommandType.setter),
                        DeviceCommand("get_version", "get_version", CommandType.getter),
                        DeviceCommand("get_model", "get_model", CommandType.getter),
                        DeviceCommand("set_master_key", "set_master_key", CommandType.setter),
                        DeviceCommand("restart_system", "restart_system", CommandType.instruction),
                        DeviceCommand("reset_factory", "reset_factory", CommandType.instruction),
                        DeviceCommand("get_brightness", "get_brightness", CommandType.getter),
                        DeviceCommand("set_brightness", "set_brightness", CommandType.setter),
                        DeviceCommand("set_contrast", "set_contrast", CommandType.setter),
                        DeviceCommand("get_contrast", "get_contrast", CommandType.getter),
                        DeviceCommand("set_brightness", "set_brightness", CommandType.setter),
                        DeviceCommand("device_setting", "device_setting", CommandType.instruction),
                        DeviceCommand("camera_parameter_setting", "camera_parameter_setting", CommandType.getter),
                        DeviceCommand("get_wifi_strength", "get_wifi_strength", CommandType.getter),
                        DeviceCommand("set_motion_area&grid=1x1&zone=00", "set_motion_area&grid=1x1&zone=00", CommandType.instruction),
                        DeviceCommand("set_motion_area&grid=1x1&zone=", "set_motion_area&grid=1x1&zone=", CommandType.instruction),
                        DeviceCommand("get_motion_area", "get_motion_area", CommandType.getter),
                        DeviceCommand("move_left", "move_left", CommandType.instruction),
                        DeviceCommand("move_right", "move_right", CommandType.instruction),
                        DeviceCommand("move_backward", "move_backward", CommandType.instruction),
                        DeviceCommand("move_forward", "move_forward", CommandType.instruction),
                        DeviceCommand("move_center", "set_v_cruise&value=90", CommandType.instruction),
                        DeviceCommand("move_centerH", "set_h_cruise&value=90", CommandType.instruction),
                        DeviceCommand("get_center", "get_v_cruise", CommandType.getter),
                        DeviceCommand("get_centerH", "get_h_cruise", CommandType.getter),
                        DeviceCommand("vox_get_threshold", "vox_get_threshold", CommandType.getter),
                        DeviceCommand("vox_set_threshold", "vox_set_threshold", CommandType.setter),
                        DeviceCommand("vox_enable", "vox_enable", CommandType.instruction),
                        DeviceCommand("vox_disable", "vox_disable", CommandType.instruction),
                        DeviceCommand("vox_get_status", "vox_get_status", CommandType.getter),
                        DeviceCommand("value_flipup", "value_flipup", CommandType.getter),
                        DeviceCommand("set_flipup", "set_flipup", CommandType.setter),
                        DeviceCommand("recording_active_duration", "recording_active_duration", CommandType.setter),
                        DeviceCommand("recording_cooloff_duration", "recording_cooloff_duration", CommandType.setter),
                        DeviceCommand("get_spk_volume", "get_spk_volume", CommandType.getter),
                        DeviceCommand("set_spk_volume", "set_spk_volume", CommandType.setter),
                        DeviceCommand("enable_telnet", "enable_telnet", CommandType.instruction),
                        DeviceCommand("get_recording_parameter", "get_recording_parameter", CommandType.getter),
                        DeviceCommand("set_recording_parameter", "set_recording_parameter", CommandType.setter),
                        DeviceCommand("set_static_ip", "set_static_ip", CommandType.setter),
                        DeviceCommand("mini_device_status", "mini_device_status", CommandType.getter),
                        DeviceCommand("get_flicker", "get_flicker", CommandType.getter),
                        DeviceCommand("set_flicker", "set_flicker", CommandType.setter),
                        DeviceCommand("get_image_snapshot", "get_image_snapshot", CommandType.getter),
                        DeviceCommand("get_image_snapshot", "get_image_snapshot", CommandType.getter),
                        DeviceCommand("set_led_func", "set_led_func", CommandType.setter),
                        DeviceCommand("get_led_func", "get_led_func", CommandType.getter),
                        DeviceCommand("set_ir_pwm", "set_ir_pwm", CommandType.setter),
                        DeviceCommand("get_ir_pwm", "get_ir_pwm", CommandType.getter),
                        DeviceCommand("set_recording_plan", "set_recording_plan", CommandType.setter),
                        DeviceCommand("get_recording_plan", "get_recording_plan", CommandType.getter),
                        DeviceCommand("set_night_vision", "set_night_vision", CommandType.setter),
                        DeviceCommand("get_night_vision", "get_night_vision", CommandType.getter),
                        DeviceCommand("lr_stop", "lr_stop", CommandType.instruction),
                        DeviceCommand("fb_stop", "fb_stop", CommandType.instruction),
                        DeviceCommand("set_ir_mode", "set_ir_mode", CommandType.setter),
                        DeviceCommand("get_ir_mode", "get_ir_mode", CommandType.getter),
                        DeviceCommand("move_v", "set_v_cruise", CommandType.setter),
                        DeviceCommand("move_h", "set_h_cruise", CommandType.setter),
                        DeviceCommand("motor_status", "get_motor_status", CommandType.getter),
                        DeviceCommand("set_preset", "set_preset_point", CommandType.setter),
                        DeviceCommand("get_preset", "get_preset_point", CommandType.getter),
                        DeviceCommand("move_preset", "move_preset_point", CommandType.setter),
                        DeviceCommand("get_preset_support", "get_preset_support", CommandType.getter),
                        DeviceCommand("camera_setting2", "camera_setting2", CommandType.getter),
                        DeviceCommand("overlay_date_set", "overlay_date_set", CommandType.setter),
                        DeviceCommand("overlay_date_get", "overlay_date_get", CommandType.getter),

                        )
                )

    }

    /**
     * Get commands available for the device
     */
    fun getCommands(profile: DeviceProfile?) : List<DeviceCommand>? {
        // Kotlin's definite-assignment rule lets this val go unassigned here, because each branch
        // below assigns it exactly once before the lookup.
        val key : Pair<Int, String>
        // A null profile has no model id or firmware version to look up, so it goes straight to
        // the default list.
        if(profile == null){
            //use default command
            key = Pair(0, "default")
        }else {
            // The whole (modelId, firmwareVersion) pair must match. For example, a profile with
            // modelId 5 and firmware "01.19" has no entry, so it falls back to (0, "default"). A
            // profile whose model has an entry but whose firmware differs also falls back, since
            // neither part is matched alone.
            if(!commandMap.containsKey(Pair(profile.modelId, profile.firmwareVersion))){
            // use default command
                key = Pair(0, "default")
            }else{
                // use device specific config
                key = Pair(profile.modelId, profile.firmwareVersion)
            }
        }
        // The key is either a pair that the containsKey check found or the default pair, which the
        // map always holds. So this returns a list in practice, even though the declared type
        // allows null.
        return commandMap.get(key)
    }

    /**
     * Takes a non-null profile, so the null-profile path in getCommands is never reached from
     * here. An unknown model or firmware still gets the default list, through the containsKey
     * fallback.
     */
    fun getCommand(profile: DeviceProfile, name:String) : DeviceCommand? {
        // Goes through getCommands, so the name is searched in whichever list the profile's key
        // resolves to. It is not searched across every firmware's list.
        var commands = getCommands(profile)
        // The size check keeps firstOrNull from running on an empty list. With the map as it
        // stands, every list is non-empty, so this branch is always taken.
        if(commands != null && commands.size>0){
            // A name that no entry has returns null. Where a name appears more than once in the
            // list, as "set_brightness" and "get_image_snapshot" do, the earliest entry is the one
            // returned.
            return commands.firstOrNull{ deviceCommand -> deviceCommand.name.equals(name)  }
        }

        // Reached only when getCommands gives null or an empty list. Callers get the same null as
        // for an unknown name, so they cannot tell the two cases apart.
        return null
    }

}
