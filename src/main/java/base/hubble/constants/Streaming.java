/*
 * Keys under which a clip's event code, camera registration id, clip name, checksum, local and
 * status URLs, and the SD-card and local-camera flags travel between screens as Intent extras.
 */
package base.hubble.constants;

/**
 * Intent extras of the clip playback screen.
 */
public class Streaming {
    public static final String EXTRA_EVENT_CODE = "extra_event_code";
    public static final String EXTRA_REGISTRATION_ID = "extra_registration_id";
    public static final String EXTRA_CLIP_NAME = "extra_clip_name";
    public static final String EXTRA_MD5_SUM = "extra_md5_sum";
    public static final String EXTRA_LOCAL_URL = "extra_local_url";
    public static final String EXTRA_GET_CLIP_STATUS_URL = "extra_get_clip_status_url";
    public static final String EXTRA_IS_CLIP_ON_SDCARD = "extra_is_clip_on_sdcard";
    public static final String EXTRA_IS_LOCAL_CAMERA = "extra_is_local_camera";
}
