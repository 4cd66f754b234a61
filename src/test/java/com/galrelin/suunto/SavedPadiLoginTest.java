package com.galrelin.suunto;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** As SavedLoginTest, for a saved PADI login (type 2), which keeps the password as typed. */
public class SavedPadiLoginTest extends AppTestBase {

    public static class TypeTwo extends SavedLoginTest.SavedApp {
        @Override String[] saved() { return new String[] {"diver06", "diver06", "2"}; }
    }

    @Test
    @Config(application = TypeTwo.class)
    public void savedPadiLoginLogsInAtTheStart() throws Exception {
        SavedLoginTest.assertLoggedIn();
    }
}
