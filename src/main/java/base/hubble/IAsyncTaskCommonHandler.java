package base.hubble;

/**
 * Callbacks of a background task, run on the UI thread.
 */
public interface IAsyncTaskCommonHandler {
    void onPreExecute();

    void onPostExecute(Object result);

    void onCancelled();
}
