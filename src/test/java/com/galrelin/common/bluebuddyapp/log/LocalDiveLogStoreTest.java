package com.galrelin.common.bluebuddyapp.log;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalDiveLogStoreTest {

    @Test
    public void aSavedLogLoadsBackFromFilesAndIsGoneAfterDeletion() {
        Context context = RuntimeEnvironment.getApplication();
        LocalDiveLogStore store = LocalDiveLogStore.getInstance();
        store.loadLocalLogs(context);
        // as BlueBuddyApplication wires it, so a new log gets its local id from the store
        DiveLogGlobals.logCache = store;
        int before = store.getHeaderCount();

        DiveLogHeader log = DiveLogFactory.createHeader(3, context);
        log.getUserData().setDiveDate(new DateTime(2021, 5, 14, 9, 30));
        log.getUserData().setDiveNumber(42);
        log.getProfile().setPoints(Arrays.asList(new PointF(60, 6.5f), new PointF(1800, 18.2f), new PointF(2400, 2f)));
        log.getProfile().setDepth(18.2f);
        log.setUserDataField("sci_diver", "Ann Lee");
        // removeHeader writes log.xml and the index
        assertTrue(store.removeHeader(context, log));

        assertTrue(store.loadLocalLogs(context));
        assertEquals(before + 1, store.getHeaderCount());
        DiveLogHeader loaded = store.loadHeader(context, store.getHeaderCount() - 1);
        assertEquals(log.getLocalId(), loaded.getLocalId());
        assertEquals(42, loaded.getUserData().getDiveNumber());
        assertEquals(new DateTime(2021, 5, 14, 9, 30).toMillis(), loaded.getDiveDate().toMillis());
        assertEquals(18.2f, loaded.getProfile().getDepth(), 0.01f);
        assertEquals(4, loaded.getProfile().getPointCount());
        assertEquals("Ann Lee", loaded.getUserDataField("sci_diver"));

        // clearHeaderPhotos deletes one log, openStore rewrites the index
        store.clearHeaderPhotos(loaded, context);
        assertTrue(store.openStore(context));
        store.loadLocalLogs(context);
        assertEquals(before, store.getHeaderCount());
    }
}
