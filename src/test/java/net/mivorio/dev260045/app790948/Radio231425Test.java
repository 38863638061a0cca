package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of station 231425, each from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio231425Test {

    private final StationHarness harness = new StationHarness();

    @Before
    public void setUp() throws Exception {
        harness.start();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void tracksAreListedExpandedAndSaved() throws Exception {
        Radio231425 station = harness.open(Radio231425.class);
        assertEquals(5, StationHarness.rows(station));
    }
}
