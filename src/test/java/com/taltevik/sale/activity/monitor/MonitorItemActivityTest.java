/*
 * Checks that each entry of the monitor menu starts the order monitor with its own subscription
 * topic. setUp uses a saved login to go from the app's start through home to the menu. Each test
 * then clicks one entry and inspects the started intent without running the monitor.
 */
package com.taltevik.sale.activity.monitor;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.saveLogin;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home → Monitor → each entry opens the order monitor on its topic (the MQTT screen itself is not run). */
@RunWith(RobolectricTestRunner.class)
public class MonitorItemActivityTest {
    /**
     * The menu screen built in setUp, whose entries each test clicks.
     */
    private MonitorItemActivity monitor;

    @Before
    public void setUp() throws Exception {
        resetServer();
        // A saved login lets the start screen go straight on to home, and its started intent is
        // used next.
        saveLogin("1001", "alice2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(main)).setup().get();
        // Called directly, so no view is passed.
        home.monitorButtonPress(null);
        monitor = Robolectric.buildActivity(MonitorItemActivity.class, nextStartedActivity(home)).setup().get();
    }

    @Test
    public void newOrdersEntryOpensTheMonitorOnTheNewOrderTopic() {
        monitor.findViewById(R.id.monitorItemNewOrderButton).performClick();

        Intent intent = nextStartedActivity(monitor);
        assertEquals(MonitorOrderActivity.class.getName(), intent.getComponent().getClassName());
        // The topic travels as the subscribeTopic extra, and the remote-print entry passes a
        // different one.
        assertEquals("newOrder", intent.getStringExtra("subscribeTopic"));
    }

    @Test
    public void remotePrintEntryOpensTheMonitorOnTheRemotePrintTopic() {
        monitor.findViewById(R.id.monitorItemRemotePrintRequestButton).performClick();

        Intent intent = nextStartedActivity(monitor);
        assertEquals(MonitorOrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("remotePrintOrder", intent.getStringExtra("subscribeTopic"));
    }
}
