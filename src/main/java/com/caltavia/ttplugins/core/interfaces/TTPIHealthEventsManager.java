package com.caltavia.ttplugins.core.interfaces;

/**
 * The health-events module's service. It belongs to another module; callers skip it when it is
 * not registered.
 */
public interface TTPIHealthEventsManager {
    void setInterKey(String interKey);

    void setInterWaterfall(String interWaterfall);

    void setRvKey(String rvKey);

    void setRVWaterfall(String rvWaterfall);
}
