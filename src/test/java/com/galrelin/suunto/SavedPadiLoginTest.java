/*
 * Runs SavedLoginTest's start check for login type 2, whose saved password field holds the plain
 * text. The account that SavedApp registers still carries the MD5 hex of the name, and here the
 * name and the password are the same text.
 */
package com.galrelin.suunto;

import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** As SavedLoginTest, for a saved PADI login (type 2), which keeps the password as typed. */
public class SavedPadiLoginTest extends AppTestBase {

    public static class TypeTwo extends SavedLoginTest.SavedApp {
        @Override String[] saved() { return new String[] {"diver06", "diver06", "2"}; }
    }

    @Test
    @Config(application = TypeTwo.class)
    public void savedPadiLoginLogsInAtTheStart() throws Exception {
        SavedLoginTest.assertLoggedIn();
        assertEquals("diver06", BlueBuddyServerComm.getInstance().getSessionToken());
    }
}
