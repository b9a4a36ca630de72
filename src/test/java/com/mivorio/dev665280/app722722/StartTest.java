/*
 * Opens the start activity, checks that the first list entry reads "About the Station", and checks
 * that clicking it starts Custompage761182, seen through Robolectric's record of started
 * activities.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void listsThePagesAndOpensTheOneTapped() {
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) start.findViewById(R.id.page_list);
        assertEquals("About the Station", list.getAdapter().getItem(0));

        // performItemClick goes through the list's item click listener, as a tap on the row would.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Custompage761182.class.getName(), opened.getComponent().getClassName());
    }
}
