package com.caltavia.ttplugins.core.clikinfo;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

/**
 * The offer module's service. It belongs to another module; callers skip it when it is not
 * registered.
 */
public interface ClikOffer {
    void trackAdWatched(TTPAdType adType);
}
