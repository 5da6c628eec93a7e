package base.hubble;

/**
 * Data models of the server's JSON answers, filled by Gson.
 */
public class Models {

    /**
     * One entry of a camera's event log.
     */
    public static class TimelineEvent {
        public String id;
        public String alert;
        public String alert_name;
        public String time;
        /**
         * 1 when the clip is on the camera's SD card.
         */
        public int storage_mode;
        public String clip_name;
        public String md5_sum;
        public String clip_url;
    }

    /**
     * The envelope of every server answer: {"status": 200, "data": ...}.
     */
    public static class ApiResponse<T> {
        private T data;

        public T getData() {
            return data;
        }
    }
}
