/*
 * Exercises the interstitial and rewarded-video events managers under Robolectric against a local
 * MockWebServer, checking the JSON batches they post. Each test resets both singletons through
 * reflection, starts a manager, points it at the server and waits for its worker looper. Logged
 * events then travel through AsyncTasks to the server; sent() drains those tasks and takes the
 * next request body. summary() reduces a batch to sorted id:sessionDepth:placement strings, so
 * assertions ignore event order.
 */
package com.supersonic.mediationsdk.events;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.supersonic.eventsmodule.EventData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class EventsManagersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer eventsHost;

    @Before
    public void setUp() throws Exception {
        // a new session: the singletons of an earlier test hold storage of an earlier app
        Async.setStatic(InterstitialEventsManager.class, "mInstance", null);
        Async.setStatic(RewardedVideoEventsManager.class, "mInstance", null);
        eventsHost = new MockWebServer();
        // answers 200 unless a test enqueued another answer
        ((QueueDispatcher) eventsHost.getDispatcher()).setFailFast(new MockResponse());
        eventsHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // Queued AsyncTasks run to the end while the server still listens, before it is shut down.
        Async.drain();
        eventsHost.shutdown();
    }

    @Test
    public void interstitialBatchCarriesDepthPlacementAndProperties() throws Exception {
        InterstitialEventsManager manager = InterstitialEventsManager.getInstance();
        start(manager);
        manager.log(event(23, "placement", "Main"));
        manager.log(event(5, "provider", "Ads"));
        manager.log(event(26, "provider", "Mediation"));
        JSONObject first = sent();
        assertEquals("com.alretro.splash", first.getJSONObject("generalProperties").getString("bundleId"));
        // The placement from event 23 is expected on every event of the batch, and all three carry
        // session depth 1.
        assertEquals("[23:1:Main, 26:1:Main, 5:1:Main]", summary(first));

        manager.log(event(14, "provider", "Ads"));
        // After a batch goes out, the depth is expected to rise to 2 while the last placement,
        // Main, is kept.
        assertEquals("[14:2:Main]", summary(sent()));
    }

    @Test
    public void rewardedVideoBatchCarriesDepthPlacementAndProperties() throws Exception {
        RewardedVideoEventsManager manager = RewardedVideoEventsManager.getInstance();
        start(manager);
        manager.log(event(2, "placement", "Home"));
        manager.log(event(10, "placement", "Level"));
        manager.log(event(5, "provider", "Ads"));
        manager.log(event(6, "provider", "Mediation"));
        JSONObject first = sent();
        assertEquals("Android", first.getJSONObject("generalProperties").getString("osType"));
        // Of the two placement events the later one, Level, is expected on the provider events
        // that follow it.
        assertEquals("[10:1:Level, 2:1:Home, 5:1:Level, 6:1:Level]", summary(first));

        manager.log(event(14, "provider", "Ads"));
        assertEquals("[14:2:Level]", summary(sent()));
    }

    @Test
    public void undeliveredEventsGoWithTheNextBatch() throws Exception {
        InterstitialEventsManager manager = InterstitialEventsManager.getInstance();
        start(manager);
        // Only the first POST gets 500, so the batch holding "first" fails and its event is kept
        // for later.
        eventsHost.enqueue(new MockResponse().setResponseCode(500));
        manager.log(event(14, "provider", "first"));
        // The placement part is empty because no placement was logged and optString yields an
        // empty string.
        assertEquals("[14:1:]", summary(sent()));
        manager.log(event(14, "provider", "second"));
        // logged while that send runs, so it waits for the next one
        manager.log(event(14, "provider", "during"));
        // Two entries are expected: the failed "first" resent together with "second".
        assertEquals("[14:1:, 14:1:]", summary(sent()));
        manager.log(event(14, "provider", "third"));
        // Expected to hold "during" and "third", still at depth 1.
        assertEquals("[14:1:, 14:1:]", summary(sent()));
    }

    @Test
    public void storedEventsGoOutAtTheNextStart() throws Exception {
        RewardedVideoEventsManager manager = RewardedVideoEventsManager.getInstance();
        start(manager);
        manager.log(event(3, "provider", "Ads"));
        manager.log(event(4, "provider", "Ads"));
        Async.drain();
        // Two events alone are expected not to trigger a send, so they stay stored.
        assertEquals(0, eventsHost.getRequestCount());

        // Dropping the singleton and starting a new one acts as a fresh session over the same
        // storage.
        Async.setStatic(RewardedVideoEventsManager.class, "mInstance", null);
        RewardedVideoEventsManager.getInstance().start(context);
        // The stored events go out on start alone, without a setEventsUrl call on this new
        // instance.
        JSONObject stored = sent();
        assertEquals("[3:1:, 4:1:]", summary(stored));
        assertEquals("com.alretro.splash", stored.getJSONObject("generalProperties").getString("bundleId"));

        Async.setStatic(RewardedVideoEventsManager.class, "mInstance", null);
        RewardedVideoEventsManager.getInstance().start(context);
        Async.drain();
        // The count stays at 1: events sent at the previous start are not sent again.
        assertEquals(1, eventsHost.getRequestCount());
    }

    @Test
    public void settingsDropOrCountEvents() throws Exception {
        InterstitialEventsManager manager = InterstitialEventsManager.getInstance();
        start(manager);
        manager.setIsEventsEnabled(false);
        manager.log(event(14, "provider", "Ads"));
        Async.drain();
        // With events disabled, logging produces no request.
        assertEquals(0, eventsHost.getRequestCount());

        manager.setIsEventsEnabled(true);
        manager.setMaxNumberOfEvents(2);
        manager.setMaxNumberOfEvents(0);
        manager.log(event(7, "provider", "Ads"));
        manager.log(event(8, "provider", "Ads"));
        // Only 7 and 8 arrive, so event 14 was dropped rather than stored; the test expects a
        // two-event batch after the limit calls with 2 and then 0.
        assertEquals("[7:1:, 8:1:]", summary(sent()));
    }

    /** Starts the manager on the stand-in and waits for its general properties. */
    private void start(InterstitialEventsManager manager) throws Exception {
        manager.start(context);
        manager.setEventsUrl(eventsHost.url("/is").toString(), context);
        // The URL is set only after start, and waiting on the worker lets the work queued by both
        // calls finish before any event is logged.
        waitForWorker();
    }

    private void start(RewardedVideoEventsManager manager) throws Exception {
        manager.start(context);
        manager.setEventsUrl(eventsHost.url("/rv").toString(), context);
        waitForWorker();
    }

    private static void waitForWorker() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // A Looper handles its messages in order, so once this runnable runs, everything posted
        // earlier to SuperLooper has run too; the wait is capped at 10 seconds.
        SuperLooper.getLooper().post(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    private static EventData event(int id, String key, String value) throws Exception {
        return new EventData(id, new JSONObject().put(key, value));
    }

    /** The next batch that the stand-in received. */
    private JSONObject sent() throws Exception {
        // Draining first lets the AsyncTasks that post the batch run; takeRequest then waits up to
        // 10 seconds for the request.
        Async.drain();
        return new JSONObject(eventsHost.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
    }

    /** Each event as id:sessionDepth:placement, sorted as text. */
    private static String summary(JSONObject batch) throws Exception {
        JSONArray events = batch.getJSONArray("events");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject data = events.getJSONObject(i).getJSONObject("additionalData");
            list.add(events.getJSONObject(i).getInt("eventId") + ":" + data.getInt("sessionDepth") + ":"
                    + data.optString("placement"));
        }
        // Sorting as text removes any dependence on the order in which the manager wrote the
        // events.
        Collections.sort(list);
        return list.toString();
    }
}
