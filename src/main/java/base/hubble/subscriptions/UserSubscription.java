/*
 * Holds one subscription's plan id and state as read from the server.
 */
package base.hubble.subscriptions;

public class UserSubscription {
    private String plan_id;
    private String state;

    public String getPlanId() {
        return plan_id;
    }

    public String getState() {
        return state;
    }
}
