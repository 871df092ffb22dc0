/* Stand-in for the risk-control service's callback (see SYRiskControl). */
package com.sy.check.plugin.callback;

public interface SYCallback {
    void result(boolean success);
}
