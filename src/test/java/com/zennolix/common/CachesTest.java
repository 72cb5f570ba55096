/*
 * Checks the session caches built on UserPreferences. StudentCache and SchoolCache pick an entry
 * from a stored list by the shared selected index. A StudentCache instance keeps its list until
 * reset, and checkForceLogout clears the user only on its first call.
 */
package com.zennolix.common;

import static org.junit.Assert.assertEquals;

import app.prefs.UserPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testutil.AppTest;

/** The stored session the screens read: the selected child or school, resets, force-logout. */
public class CachesTest extends AppTest {

    @Test
    public void selectionFollowsTheStoredIndexAndResetRereadsTheList() {
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setStudentList("[{\"id\":301,\"student_id\":301,\"name\":\"Aarav\",\"class\":\"5-A\",\"class_section_id\":1,\"session_id\":2},"
                + "{\"id\":302,\"student_id\":302,\"name\":\"Diya\",\"class\":\"6-A\",\"class_section_id\":3,\"session_id\":2}]");
        // Setting index 1 on the cache selects the second child, 302.
        StudentCache.getInstance(prefs).setCurrentIndex(1);
        assertEquals(302, StudentCache.getInstance(prefs).getCurrentStudent().getStudentId());
        prefs.setStudentList("[{\"id\":303,\"student_id\":303,\"name\":\"Kabir\",\"class\":\"5-A\",\"class_section_id\":1,\"session_id\":2}]");
        prefs.setSelectedIndex(0);
        // After the stored list changes, the existing cache still returns the old entries, so
        // index 1 is still 302.
        assertEquals(302, StudentCache.getInstance(prefs).getStudent(1).getStudentId());
        StudentCache.reset();
        // Once reset, the cache reads the stored list again, and index 0 now gives 303.
        assertEquals(303, StudentCache.getInstance(prefs).getCurrentStudent().getStudentId());

        prefs.setSchoolList("[{\"id\":1,\"school_code\":\"dps01\",\"school_name\":\"One\"},{\"id\":2,\"school_code\":\"dps02\",\"school_name\":\"Two\"}]");
        // The school cache uses the same selected index, so index 1 picks dps02.
        prefs.setSelectedIndex(1);
        assertEquals("dps02", SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode);
    }

    @Test
    public void forceLogoutClearsTheUserOnlyOnce() {
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setUserId(7);
        prefs.checkForceLogout();
        // The first check clears the user id to 0, and the second leaves a user id set again
        // afterwards unchanged.
        assertEquals(0, prefs.getUserId());
        prefs.setUserId(7);
        prefs.checkForceLogout();
        assertEquals(7, prefs.getUserId());
    }
}
