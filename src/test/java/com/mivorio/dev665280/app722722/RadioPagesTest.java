package com.mivorio.dev665280.app722722;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each radio page's jobs, tried through the page's own code (see RadioPageJobs). */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesTest {
    @Test
    public void radio202476() throws Exception {
        RadioPageJobs.check(Radio202476.class);
    }

    @Test
    public void radio202477() throws Exception {
        RadioPageJobs.check(Radio202477.class);
    }

    @Test
    public void radio202480() throws Exception {
        RadioPageJobs.check(Radio202480.class);
    }

    @Test
    public void radio202483() throws Exception {
        RadioPageJobs.check(Radio202483.class);
    }

    @Test
    public void radio235737() throws Exception {
        RadioPageJobs.check(Radio235737.class);
    }

    @Test
    public void radio235738() throws Exception {
        RadioPageJobs.check(Radio235738.class);
    }

    @Test
    public void radio235739() throws Exception {
        RadioPageJobs.check(Radio235739.class);
    }

    @Test
    public void radio235740() throws Exception {
        RadioPageJobs.check(Radio235740.class);
    }

    @Test
    public void radio235741() throws Exception {
        RadioPageJobs.check(Radio235741.class);
    }

    @Test
    public void radio235748() throws Exception {
        RadioPageJobs.check(Radio235748.class);
    }

    @Test
    public void radio235749() throws Exception {
        RadioPageJobs.check(Radio235749.class);
    }

    @Test
    public void radio235750() throws Exception {
        RadioPageJobs.check(Radio235750.class);
    }

    @Test
    public void radio235751() throws Exception {
        RadioPageJobs.check(Radio235751.class);
    }

    @Test
    public void radio235752() throws Exception {
        RadioPageJobs.check(Radio235752.class);
    }

    @Test
    public void radio235753() throws Exception {
        RadioPageJobs.check(Radio235753.class);
    }

    @Test
    public void radio235754() throws Exception {
        RadioPageJobs.check(Radio235754.class);
    }

    @Test
    public void radio235756() throws Exception {
        RadioPageJobs.check(Radio235756.class);
    }
}
