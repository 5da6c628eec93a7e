/*
 * Outcome callbacks for a firmware upgrade, success or failure.
 */
package com.calrizo.blinkhd.ui;

public interface IUpgradeCallback {
    void onUpgradeSucceed();

    void onUpgradeFail();
}
