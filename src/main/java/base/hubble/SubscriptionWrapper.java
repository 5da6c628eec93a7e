/*
 * Wraps the list of subscription plans a user holds, read through getPlans().
 */
package base.hubble;

import base.hubble.subscriptions.UserSubscription;

import java.util.List;

public class SubscriptionWrapper {
    private List<UserSubscription> plans;

    public List<UserSubscription> getPlans() {
        return plans;
    }
}
