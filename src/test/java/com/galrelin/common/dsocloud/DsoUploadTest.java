/*
 * Drives a full upload to a stubbed DSO cloud. The stub server is installed and started before
 * each test and stopped after it. The test registers an organisation that requires profiles and
 * asks for and grants device approval through DsoServiceClient. It then shares a log with
 * SubmissionManager and checks that the cloud stored the log with the approved device and diver,
 * and that the ids it returned were written back into the log.
 */
package com.galrelin.common.dsocloud;

import android.app.Activity;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.ShareCallback;
import com.galrelin.common.dsocloud.model.DsoServiceClient;
import com.galrelin.common.dsocloud.ruleset.SubmissionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import stubserver.DsoCloud;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A scientific log goes to the DSO cloud through the share provider the application registers. */
@RunWith(RobolectricTestRunner.class)
public class DsoUploadTest {
    private StubServer server;
    private DsoCloud cloud;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // The cloud handlers are installed on the server before it starts, so no request arrives
        // before they exist.
        cloud = DsoCloud.install(server);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void approvedDeviceUploadsLogAndProfileAndKeepsTheirIds() throws Exception {
        int organization = cloud.addOrganization("Marine Lab", null);
        // With this rule on, an accepted log also needs its profile uploaded. The last assertion
        // relies on this through the stored profile_id.
        cloud.setRule(organization, "always_requires_profile", true);
        DsoServiceClient client = DsoServiceClient.getInstance();

        Answer<Void> requested = new Answer<>();
        assertTrue(client.requestDeviceApproval("aabbcc001122", "Buddy", 1, "ann@lab.example", "Ann", "Lee",
                "555", "", organization, -1, requested));
        // Approval can only be granted once the request has reached the stub, so the test waits
        // for the callback first.
        requested.await();
        // The stub knows the device by the bare lower-case MAC sent in the request.
        assertTrue(cloud.approve("aabbcc001122"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DiveLogHeader log = DiveLogFactory.createHeader(1, activity);
        // The log carries the MAC in colon-separated upper case. The stored mac_address check
        // shows the upload turns it back into the request's bare lower-case form.
        log.setUserDataField("bb_device_id", "AA:BB:CC:00:11:22");
        log.setUserDataField("sci_diver", "Ann Lee");
        log.getProfile().setPoints(Arrays.asList(new PointF(60, 5), new PointF(600, 12), new PointF(1200, 3)));

        final Answer<String> shared = new Answer<>();
        SubmissionManager manager = new SubmissionManager(client, activity);
        // The test passes only when the share flow ends in onCancelled. That is the only path that
        // gives the result "done", while onShared and onFailed record an error.
        manager.setCallback(new ShareCallback() {
            @Override public void onShared(String target) { shared.onError(target); }
            @Override public void onCancelled() { shared.onResult("done"); }
            @Override public void onFailed(String errorMessage) { shared.onError(errorMessage); }
        });
        manager.share(log);
        assertEquals("done", shared.await().result);

        // The upload writes the cloud's log id and profile id back into the log's user data. These
        // two fields link the local log to what the stub stored.
        String logId = log.getUserDataField("dso_log_id");
        Map<String, String> stored = cloud.uploadedLog(logId);
        assertNotNull(stored);
        assertEquals("aabbcc001122", stored.get("mac_address"));
        assertEquals("Ann", stored.get("first_name"));
        assertEquals(stored.get("profile_id"), log.getUserDataField("dso_dive_id"));
    }
}
