package com.evsafen.bus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.stub.JieStubServer;
import com.evsafen.ui.util.JieResource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class JieBusTestBase {

    @Before
    public void startStandIns() throws Exception {
        JieStubServer.start();
        JieStubServer.reset();
        JieResource.context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock going on, until the condition holds: the app's answers arrive there. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
