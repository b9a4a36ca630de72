package com.mivorio.dev665280.app722722;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each radio page's jobs, tried through the page's own code (see RadioPageJobs). */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesTest {
    @Test
    public void radio202483() throws Exception {
        RadioPageJobs.check(Radio202483.class);
    }

    @Test
    public void radio202478() throws Exception {
        RadioPageJobs.check(Radio202478.class);
    }

    @Test
    public void radio202484() throws Exception {
        RadioPageJobs.check(Radio202484.class);
    }

    @Test
    public void radio235730() throws Exception {
        RadioPageJobs.check(Radio235730.class);
    }

    @Test
    public void radio202475() throws Exception {
        RadioPageJobs.check(Radio202475.class);
    }
}
