/*
 * Buffers interstitial event records, stamps each with a session depth and the current placement,
 * and either sends them in a batch or backs them up to a local database under the "IS" key. start
 * must run before any sending or backup happens: it creates the database storage and, on that
 * first creation, sends events left in the database using the general properties saved from the
 * earlier session. Before that, log only collects events in memory. log sends on event id 14, on a
 * "Mediation" event 26, or once the logged count reaches the maximum; otherwise it backs up the
 * buffer when the backup threshold is reached. mEventsSendInProgress, which start and log both
 * check, means a new batch starts only while no earlier batch is still pending.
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

public class InterstitialEventsManager extends BaseEventsManager implements IEventsManager {
    /**
     * When false, log ignores every event, including placement changes.
     */
    private boolean mIsEventsEnabled = true;
    private static InterstitialEventsManager mInstance;
    /**
     * Logged-event count that forces a send; setMaxNumberOfEvents ignores values of zero or below.
     */
    private int mMaxNumberOfEvents = 100;
    /**
     * With the default of 1, every non-send event logged after start moves the whole buffer to the
     * database.
     */
    private int mBackupThreshold = 1;
    private final String DEFAULT_EVENTS_URL = "http://supersonic.ironbeast.io";
    private ArrayList<EventData> mLocalEvents;
    private DataBaseEventsStorage mDbStorage;
    private InterstitialEventsFormatter mISFormatter;
    private String mServerUrl;
    /**
     * Events logged since the last successful send; backups do not reset it, so a send can be
     * forced by events that already sit in the database.
     */
    private int mTotalEvents;
    /**
     * Starts at 1 and grows after a "Mediation" event 26 is logged, so that event still carries
     * the old depth.
     */
    private int mSessionDepth;
    /**
     * Set before a batch goes out and cleared in the sender callback on success and failure alike.
     */
    private boolean mEventsSendInProgress = false;
    private String mCurrentPlacement;

    /**
     * An instance made here has no database storage, so its log only buffers events until start
     * runs.
     */
    public static InterstitialEventsManager getInstance() {
        if (mInstance == null)
            mInstance = new InterstitialEventsManager();
        return mInstance;
    }

    private InterstitialEventsManager() {
        initState();
    }

    /**
     * Used only by start when no instance exists yet.
     */
    private InterstitialEventsManager(Context context) {
        initState();
        mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db",
                5);
    }

    /**
     * Shared by both constructors: depth 1, empty buffer, no placement.
     */
    private void initState() {
        mSessionDepth = 1;
        mLocalEvents = new ArrayList<EventData>();
        mTotalEvents = 0;
        mCurrentPlacement = "";
        mISFormatter = new InterstitialEventsFormatter();
    }

    public synchronized void start(Context context) {
        if (mInstance == null) {
            mInstance = new InterstitialEventsManager(context);
        }

        mInstance.mServerUrl = SupersonicUtils.getDefaultISEventsURL(context, DEFAULT_EVENTS_URL);

        // Storage is created once, so leftover events are sent only on the first start that finds
        // it missing.
        if (mInstance.mDbStorage == null) {
            mInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
            if (!mEventsSendInProgress) {
                // fire old events if needed;
                JSONObject generalPropertiesFromLastSession = SupersonicUtils.getGeneralProperties(context);

                // Read before loading so the success callback clears only rows up to this
                // timestamp.
                final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("IS");
                ArrayList<EventData> storedEvents = mInstance.mDbStorage.loadEvents("IS");
                if (storedEvents.size() > 0) {
                    mEventsSendInProgress = true;
                    if (mInstance.mISFormatter == null) {
                        mInstance.mISFormatter = new InterstitialEventsFormatter();
                    }
                    // Leftover events are formatted with the properties saved from their own
                    // session, not the current ones.
                    String dataToSend = mInstance.mISFormatter.format(storedEvents, generalPropertiesFromLastSession);
                    EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
                        @Override
                        public void onEventsSenderResult(boolean success) {
                            if (success) {
                                // On failure the rows stay in the database for a later send.
                                mDbStorage.clearEvents("IS", latestEventTimestamp);
                            }
                            mEventsSendInProgress = false;
                        }
                    });
                    eventsSender.execute(dataToSend, mInstance.mServerUrl);
                }
            }
        }
        // Posted on every start, whether or not storage was created.
        SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
    }

    @Override
    public void setBackupThreshold(int threshold) {
        // Zero or negative values leave the previous threshold in place.
        if (threshold > 0) {
            mBackupThreshold = threshold;
        }
    }

    @Override
    public void setMaxNumberOfEvents(int maxNumber) {
        if (maxNumber > 0) {
            mMaxNumberOfEvents = maxNumber;
        }
    }

    @Override
    public void setEventsUrl(String url, Context context) {
        // Null or empty URLs are ignored; otherwise the URL applies at once and is saved for later
        // starts.
        if (!TextUtils.isEmpty(url)) {
            mServerUrl = url;
            SupersonicUtils.saveDefaultISEventsURL(context, url);
        }
    }

    @Override
    public void setIsEventsEnabled(boolean isEventsEnabled) {
        mIsEventsEnabled = isEventsEnabled;
    }

    @Override
    public synchronized void log(EventData event) {
        if ((event != null) && mIsEventsEnabled) {
            // Added before the placement step, so event 23 also gets it.
            event.addToAdditionalData("sessionDepth", mSessionDepth);
            // event 23 carries the placement used for the following events
            if (event.getEventId() == 23) {
                // If parsing fails placement stays null, and optString gives "" for a missing key;
                // setCurrentPlacement turns both into "", so later events get no placement.
                String placement = null;
                try {
                    JSONObject jData = new JSONObject(event.getAdditionalData());
                    placement = jData.optString("placement");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setCurrentPlacement(placement);
            } else if (!TextUtils.isEmpty(mCurrentPlacement)) {
                event.addToAdditionalData("placement", mCurrentPlacement);
            }
            mLocalEvents.add(event);
            mTotalEvents++;
            // Without storage, events only pile up in mLocalEvents.
            if (mDbStorage != null) {
                if (shouldSendEvents(event)) {
                    // While a batch is pending, this event waits in mLocalEvents for a later send.
                    if (!mEventsSendInProgress) {

                        final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("IS");
                        ArrayList<EventData> storedEvents = mDbStorage.loadEvents("IS");
                        // A copy, so events logged while the send is pending are not removed by
                        // the callback's removeAll.
                        final ArrayList<EventData> eventsToSend = new ArrayList<EventData>(mLocalEvents);
                        eventsToSend.addAll(storedEvents);
                        if (eventsToSend.size() > 0) {
                            mEventsSendInProgress = true;
                            String dataToSend = mISFormatter.format(eventsToSend, GeneralProperties.getProperties().toJSON());

                            EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
                                @Override
                                public void onEventsSenderResult(boolean success) {
                                    if (success) {
                                        mDbStorage.clearEvents("IS", latestEventTimestamp);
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
                    mDbStorage.saveEvents(mLocalEvents, "IS");
                    mLocalEvents = new ArrayList<EventData>();
                }
            }

            // Checked after the send decision, so depth changes only for events logged later.
            if ((event.getEventId() == 26) &&
                    ("Mediation".equals(getProviderNameForEvent(event)))) {
                mSessionDepth++;
            }
        }
    }

    /**
     * Example: max 100; the hundredth event counted since the last successful send sets
     * mTotalEvents to 100 and forces a send.
     */
    private boolean shouldSendEvents(EventData currentEvent) {
        return (currentEvent.getEventId() == 14) ||
                ((currentEvent.getEventId() == 26) &&
                        "Mediation".equals(getProviderNameForEvent(currentEvent))) ||
                (mTotalEvents >= mMaxNumberOfEvents);
    }

    /**
     * A null list never triggers a backup.
     */
    private boolean shouldBackupEventsToDb(ArrayList<EventData> events) {
        if (events != null) {
            return events.size() >= mBackupThreshold;
        }
        return false;
    }

    /**
     * Null becomes "" so log's single isEmpty check covers both.
     */
    private void setCurrentPlacement(String placement) {
        mCurrentPlacement = TextUtils.isEmpty(placement) ? "" : placement;
    }
}
