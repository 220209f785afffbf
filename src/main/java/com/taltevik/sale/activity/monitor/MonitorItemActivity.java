package com.taltevik.sale.activity.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.BasicActivity;

/**
 * Lets the user choose what to monitor: new orders or remote print requests. Each entry opens
 * MonitorOrderActivity subscribed to the matching topic.
 */
public class MonitorItemActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_item);
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void newOrderPress(View v) {
        startMonitor(MonitorOrderActivity.SUBTOPIC_NEW_ORDER);
    }

    public void remotePrintRequestPress(View v) {
        startMonitor(MonitorOrderActivity.SUBTOPIC_REMOTE_PRINT_ORDER);
    }

    private void startMonitor(String subscribeTopic) {
        Intent intent = new Intent(this, MonitorOrderActivity.class);
        intent.putExtra("subscribeTopic", subscribeTopic);
        startActivity(intent);
    }
}
