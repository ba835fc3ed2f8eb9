package com.pelrorio.adman.source;

import com.pelrorio.adman.AdmanId;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.data.AdmanData;
import com.pelrorio.core.net.ICallback;

/**
 * Asks an ad server for one ad; the callback gets the ad, null when there is none, or the failure.
 */
public interface IAdmanSource {
    /**
     * A null preview is left out of the query, since URLBuilder skips null values.
     */
    void request(AdmanId aid, UserId uid, Integer preview, ICallback<AdmanData> callback);
}
