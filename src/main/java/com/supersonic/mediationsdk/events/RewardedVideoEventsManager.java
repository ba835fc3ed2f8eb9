/*
 * Buffers rewarded-video event records, adds a session depth and the current placement to each,
 * and either sends them in a batch or backs them up to a local database under the "RV" key. start
 * must run first: it creates the database storage and, on that first creation, sends rows left
 * from the previous session formatted with that session's saved general properties. Until then log
 * keeps events in memory only. A send happens on event id 14, on a "Mediation" event 6, or when
 * the logged count reaches the maximum; otherwise the buffer is saved once it reaches the backup
 * threshold. mEventsSendInProgress, which start and log both check, lets a new batch start only
 * when no earlier send is still pending.
 */
package com.supersonic.mediationsdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.eventsmodule.EventsSender;
import com.supersonic.eventsmodule.IEventsManager;
import com.supersonic.eventsmodule.IEventsSenderResultListener;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.GeneralPropertiesWorker;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoEventsManager extends BaseEventsManager implements IEventsManager {

    /**
     * When false, log drops every event without touching placement or depth.
     */
    private boolean mIsEventsEnabled = true;
    private static RewardedVideoEventsManager mInstance;
    /**
     * Logged-event count that forces a send; values of zero or below are rejected by the setter.
     */
    private int mMaxNumberOfEvents = 100;
    /**
     * The default of 1 means each non-send event after start flushes the whole buffer to the
     * database.
     */
    private int mBackupThreshold = 1;
    private final String DEFAULT_EVENTS_URL = "https://outcome.supersonicads.com/mediation/";
    private ArrayList<EventData> mLocalEvents;
    private DataBaseEventsStorage mDbStorage;
    private RewardedVideoEventsFormatter mRVFormatter;
    private String mServerUrl;
    /**
     * Reset only when a send succeeds; backups leave it unchanged, so it keeps counting events
     * already moved to storage.
     */
    private int mTotalEvents;
    /**
     * Begins at 1 and increments after a "Mediation" event 6 is logged, so that event keeps the
     * previous depth.
     */
    private int mSessionDepth;
    /**
     * Raised before a batch goes out and lowered in the sender callback whatever the result.
     */
    private boolean mEventsSendInProgress = false;
    private String mCurrentPlacement;

    /**
     * An instance created here lacks database storage, so log only collects events until start
     * runs.
     */
    public static RewardedVideoEventsManager getInstance() {
        if (mInstance == null)
            mInstance = new RewardedVideoEventsManager();
        return mInstance;
    }

    private RewardedVideoEventsManager() {
        initState();
    }

    /**
     * Reached only from start when no instance exists.
     */
    private RewardedVideoEventsManager(Context context) {
        initState();
        mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db",
                5);
    }

    /**
     * Common setup for both constructors: depth 1, empty buffer, empty placement.
     */
    private void initState() {
        mSessionDepth = 1;
        mLocalEvents = new ArrayList<EventData>();
        mTotalEvents = 0;
        mCurrentPlacement = "";
        mRVFormatter = new RewardedVideoEventsFormatter();
    }

    public synchronized void start(Context context) {
        if (mInstance == null) {
            mInstance = new RewardedVideoEventsManager(context);
        }
        mInstance.mServerUrl = SupersonicUtils.getDefaultRVEventsURL(context, DEFAULT_EVENTS_URL);
        // Storage is opened once, so the leftover send runs only on the first start that finds it
        // missing.
        if (mInstance.mDbStorage == null) {
            mInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
            if (!mEventsSendInProgress) {
                // fire old events if needed;
                JSONObject generalPropertiesFromLastSession = SupersonicUtils.getGeneralProperties(context);

                // Taken before loading so a successful send clears only rows up to this point.
                final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
                ArrayList<EventData> storedEvents = mInstance.mDbStorage.loadEvents("RV");
                if (storedEvents.size() > 0) {
                    mEventsSendInProgress = true;
                    if (mInstance.mRVFormatter == null) {
                        mInstance.mRVFormatter = new RewardedVideoEventsFormatter();
                    }
                    // Old rows use the general properties saved from their session rather than the
                    // current ones.
                    String dataToSend = mInstance.mRVFormatter.format(storedEvents, generalPropertiesFromLastSession);

                    EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
                        @Override
                        public void onEventsSenderResult(boolean success) {
                            if (success) {
                                // After a failed send the rows remain for a later attempt.
                                mDbStorage.clearEvents("RV", latestEventTimestamp);
                            }
                            mEventsSendInProgress = false;
                        }
                    });

                    eventsSender.execute(dataToSend, mInstance.mServerUrl);
                }
            }
        }
        // Posted on every start call, independent of the storage branch.
        SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
    }

    @Override
    public void setBackupThreshold(int threshold) {
        // Non-positive values keep the current threshold.
        if(threshold > 0){
            mBackupThreshold = threshold;
        }
    }

    @Override
    public void setMaxNumberOfEvents(int maxNumber) {
        if(maxNumber > 0){
            mMaxNumberOfEvents = maxNumber;
        }
    }

    @Override
    public void setEventsUrl(String url, Context context) {
        // A null or empty URL is ignored; a valid one is used immediately and saved for later
        // starts.
        if(!TextUtils.isEmpty(url)){
            mServerUrl = url;
            SupersonicUtils.saveDefaultRVEventsURL(context, url);
        }
    }

    @Override
    public void setIsEventsEnabled(boolean isEventsEnabled) {
        mIsEventsEnabled = isEventsEnabled;
    }

    @Override
    public synchronized void log(EventData event) {
        if((event != null) && mIsEventsEnabled)
        {
            // Added before the placement step, so events 2 and 10 carry it too.
            event.addToAdditionalData("sessionDepth", mSessionDepth);
            // events 2 and 10 carry the placement used for the following events
            if ((event.getEventId() == 2) ||
                    (event.getEventId() == 10)) {
                // A parse failure leaves placement null and a missing key yields "" from
                // optString; either way setCurrentPlacement stores "", so later events get no
                // placement.
                String placement = null;
                try {
                    JSONObject jData = new JSONObject(event.getAdditionalData());
                    placement = jData.optString("placement");

                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                setCurrentPlacement(placement);
            } else if(!TextUtils.isEmpty(mCurrentPlacement)){
                event.addToAdditionalData("placement", mCurrentPlacement);
            }
            mLocalEvents.add(event);
            mTotalEvents++;
            // Before start creates storage, events only accumulate in mLocalEvents.
            if (mDbStorage != null) {
                if (shouldSendEvents(event)) {
                    // If a send is still pending, this event stays buffered for a later batch.
                    if (!mEventsSendInProgress) {

                        final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
                        ArrayList<EventData> storedEvents = mDbStorage.loadEvents("RV");
                        // Copied so events logged during the pending send survive the callback's
                        // removeAll.
                        final ArrayList<EventData> eventsToSend = new ArrayList<EventData>(mLocalEvents);
                        eventsToSend.addAll(storedEvents);
                        if (eventsToSend.size() > 0) {
                            mEventsSendInProgress = true;
                            String dataToSend = mRVFormatter.format(eventsToSend, GeneralProperties.getProperties().toJSON());
                            EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
                                @Override
                                public void onEventsSenderResult(boolean success) {

                                    if (success) {
                                        mDbStorage.clearEvents("RV", latestEventTimestamp);
                                        // On success only the sent events leave the local list;
                                        // those logged during the send stay. On failure
                                        // everything is kept for a retry.
                                        mLocalEvents.removeAll(eventsToSend);
                                        mTotalEvents = 0;
                                    }
                                    mEventsSendInProgress = false;
                                }
                            });
                            eventsSender.execute(dataToSend, mServerUrl);
                        }
                    }
                } else if (shouldBackupEventsToDb(mLocalEvents)) {
                    mDbStorage.saveEvents(mLocalEvents, "RV");
                    mLocalEvents = new ArrayList<EventData>();
                }
            }

            // Evaluated after the send decision, so only events logged afterwards see the new
            // depth.
            if ((event.getEventId() == 6) &&
                    ("Mediation".equals(getProviderNameForEvent(event)))){
                mSessionDepth ++;
            }
        }
    }

    /**
     * Example: max 100; after 99 counted events the next makes mTotalEvents 100 and triggers a
     * send even for an ordinary id.
     */
    private boolean shouldSendEvents(EventData currentEvent) {
        return (currentEvent.getEventId() == 14) ||
                ((currentEvent.getEventId() == 6) &&
                    ("Mediation".equals(getProviderNameForEvent(currentEvent)))) ||
                (mTotalEvents >= mMaxNumberOfEvents);
    }

    /**
     * No list, no backup.
     */
    private boolean shouldBackupEventsToDb(ArrayList<EventData> events) {
        if(events != null){
            return events.size() >= mBackupThreshold;
        }
        return false;
    }

    /**
     * Maps null to "" so log needs only the isEmpty check.
     */
    private void setCurrentPlacement(String placement) {
        mCurrentPlacement = TextUtils.isEmpty(placement) ? "" : placement;
    }
}
