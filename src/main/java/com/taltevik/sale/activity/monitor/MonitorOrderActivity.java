/*
 * Watches one MQTT topic for the current shop and lists, alerts on and optionally prints the
 * orders announced on it. The topic is either new orders or remote print requests, chosen by the
 * "subscribeTopic" intent extra. loadData fetches broker credentials from the service,
 * connectToMQTT signs them and connects, and each arriving message's order id is fetched by
 * loadOrder and appended to orderList. A one-second timer then handles one unhandled order per
 * tick, sounding an alert and printing if the header switches allow. Background threads never
 * touch views or orderList directly; they post to monitorMsgHandler, which mutates the list, the
 * flags and the views on the main thread.
 */
package com.taltevik.sale.activity.monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.ReceiptPrintJobSender;
import com.taltevik.sale.ReceiptPrinterSettings;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.SunmiPrintHelper;
import com.taltevik.sale.activity.order.OrderDetailsActivity;
import com.taltevik.sale.data.OrderItem;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MonitorOrderActivity extends AppCompatActivity {
    /**
     * getMQTTTopic and the connected title treat any extra value other than SUBTOPIC_NEW_ORDER as
     * the remote print topic; these constants are also the last segment of the topic string.
     */
    public static final String SUBTOPIC_NEW_ORDER = "newOrder";
    public static final String SUBTOPIC_REMOTE_PRINT_ORDER = "remotePrintOrder";

    /**
     * Message codes for monitorMsgHandler, posted from the MQTT callback, the executor, the
     * service listener and the Timer thread.
     */
    private static final int MSG_MQTT_CONNECTED = 1;
    private static final int MSG_MQTT_DISCONNECTED = 2;
    private static final int MSG_MQTT_RECEIVE_ORDER = 3;
    private static final int MSG_MQTT_RECEIVE_ORDER_ID = 5;
    private static final int MSG_TIMER = 6;

    /**
     * Shared by reference with orderListAdapter, so appending here and calling
     * notifyDataSetChanged is how new rows appear; orders stay in arrival order and are never
     * removed.
     */
    private ArrayList<OrderItemPackage> orderList = new ArrayList<>();
    /**
     * Per user and shop identifier persisted in preferences; it is sent to the service and forms
     * the tail of the MQTT client id.
     */
    private String installToken = "";
    /**
     * Filled from the service response in loadData and consumed by ConnectionOptionWrapper;
     * connectToMQTT is only called after both are set.
     */
    private String accessKey = "";
    private String accessSecret = "";
    private String subscribeTopic = "";
    private MqttClient mqttClient = null;
    private Timer timer = new Timer();
    private MediaPlayer mediaPlayer = null;
    /**
     * While true every MSG_TIMER tick returns at once; it is set while an order is printing or
     * while OrderDetailsActivity is open, and cleared by printOrder and onActivityResult.
     */
    private boolean pauseTimer = false;
    /**
     * Keeps the handler to one alert dialog at a time; only the dialogs' buttons clear it.
     */
    private boolean showingDialog = false;
    /**
     * Set by onBackPressed so that a disconnect happening while the screen closes raises no alarm
     * or dialog.
     */
    private boolean manuallyDisconnect = false;
    /**
     * True from the start of connectToMQTT until connectComplete; disconnect messages arriving in
     * that window are ignored.
     */
    private boolean connecting = false;

    private ListView orderListView;
    private TextView titleTextView;
    private Switch alertSwitch;
    private Switch printSwitch;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ReceiveOrderListAdapter orderListAdapter;
    private OrderItemPackage selectedItem;
    private ReceiptPrintJobSender printJobSender;

    /**
     * Passed to ReceiptPrintJobSender, which reports each job's outcome with MSG_JOB_SENT or
     * MSG_JOB_FAILED; the result is shown only as a toast.
     */
    private final Handler printMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ReceiptPrintJobSender.MSG_JOB_SENT:
                    Toast.makeText(getApplicationContext(), getString(R.string.order_print_job_sent), Toast.LENGTH_SHORT).show();
                    break;
                case ReceiptPrintJobSender.MSG_JOB_FAILED:
                    Toast.makeText(getApplicationContext(), getString(R.string.order_print_job_failed), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Created on the main thread during construction, so every branch below runs there and may
     * touch views and orderList without locking.
     */
    private final Handler monitorMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MQTT_CONNECTED:
                    // Reached after the subscribe succeeds; the title, hidden list and loading
                    // indicator switch to the monitoring state.
                    if (subscribeTopic.equals(SUBTOPIC_NEW_ORDER)) {
                        titleTextView.setText(getString(R.string.monitor_item_monitor_new_order));
                    } else {
                        titleTextView.setText(getString(R.string.monitor_item_monitor_remote_print_request));
                    }
                    loadingIndicatorHelper.hideLoadingIndicator();
                    orderListView.setVisibility(View.VISIBLE);
                    break;
                case MSG_MQTT_DISCONNECTED:
                    // A lost connection is treated as an alarm: the message replaces the list and
                    // the looping notification sound starts, unless the user is leaving or a
                    // connect is still in progress.
                    if (!manuallyDisconnect && !connecting) {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.monitor_order_disconnected));
                        orderListView.setVisibility(View.GONE);
                        if (mediaPlayer != null) {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        }
                        // The only way out of this non-cancelable dialog is Back, which leaves the
                        // screen through backButtonPress and so stops the sound and disconnects.
                        if (!showingDialog) {
                            showingDialog = true;
                            new AlertDialog.Builder(MonitorOrderActivity.this)
                                    .setMessage(getString(R.string.monitor_order_disconnected))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            showingDialog = false;
                                            mediaPlayer.pause();
                                            backButtonPress(null);
                                        }
                                    })
                                    .show();
                        }
                    }
                    break;
                case MSG_MQTT_RECEIVE_ORDER:
                    // msg.obj is the OrderItemPackage built in loadOrder; its flags all start
                    // false, so the next tick picks it up.
                    orderList.add((OrderItemPackage) msg.obj);
                    orderListAdapter.notifyDataSetChanged();
                    break;
                case MSG_TIMER:
                    if (pauseTimer) return;

                    // Finds the first package whose processed flag is false and marks it, so each
                    // order is taken by exactly one tick in arrival order; three orders arriving
                    // together are handled over three ticks, about three seconds. item stays null
                    // when the list is empty or everything is processed.
                    OrderItemPackage item = null;
                    for (int i=0;i<orderList.size();i++) {
                        item = orderList.get(i);
                        if (!item.processed) {
                            item.processed = true;
                            break;
                        } else {
                            item = null;
                        }
                    }

                    if (item == null) return;

                    // Because processed is already set, an order whose alert or print is skipped
                    // here because its switch was off is not revisited later.
                    if (!item.alerted && alertSwitch.isChecked()) {
                        item.alerted = true;
                        // 响提示
                        if (mediaPlayer != null) {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        }
                        // 显示提示
                        if (!showingDialog) {
                            // Only the two known topics get a dialog; OK pauses the looping player
                            // instead of stopping it, so the next alert can resume it with start.
                            if (subscribeTopic.equals(SUBTOPIC_NEW_ORDER)) {
                                showingDialog = true;
                                new AlertDialog.Builder(MonitorOrderActivity.this)
                                        .setMessage(getString(R.string.monitor_order_new_order_message))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                showingDialog = false;
                                                mediaPlayer.pause();
                                            }
                                        })
                                        .show();
                            } else if (subscribeTopic.equals(SUBTOPIC_REMOTE_PRINT_ORDER)) {
                                showingDialog = true;
                                new AlertDialog.Builder(MonitorOrderActivity.this)
                                        .setMessage(getString(R.string.monitor_order_new_remote_print_request))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                showingDialog = false;
                                                mediaPlayer.pause();
                                            }
                                        })
                                        .show();
                            }
                        }
                        // Redraws the row so its "alerted" marker appears.
                        orderListAdapter.notifyDataSetChanged();
                    }

                    // pauseTimer is raised before printing and printOrder clears it when it
                    // returns; printed is set first, so the order is never sent twice.
                    if (!item.printed && printSwitch.isChecked()) {
                        pauseTimer = true;
                        item.printed = true;
                        printOrder(item.orderItem);
                    }

                    break;
                case MSG_MQTT_RECEIVE_ORDER_ID:
                    // The MQTT payload only carries an id; loadOrder fetches the full order and
                    // posts it back as MSG_MQTT_RECEIVE_ORDER.
                    String orderId = (String) msg.obj;
                    loadOrder(orderId);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android needs this before any WebView exists in the process, which is why it precedes
        // super.onCreate and setContentView.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_order);

        // Disable sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent must supply the "subscribeTopic" extra; the topic, titles and
        // dialogs all branch on it.
        subscribeTopic = getIntent().getExtras().getString("subscribeTopic");

        titleTextView = findViewById(R.id.monitorOrderTitle);
        RelativeLayout monitorOrderContentView = findViewById(R.id.monitorOrderContentContainer);
        // The helper overlays the content container with a spinner or a static message; which one
        // shows depends on the connection state.
        loadingIndicatorHelper = new LoadingIndicatorHelper(monitorOrderContentView, getLayoutInflater());

        orderListView = findViewById(R.id.monitorOrderListView);
        // Hidden until MSG_MQTT_CONNECTED, so switches and orders only appear once subscribed.
        orderListView.setVisibility(View.GONE);

        // The header with both switches is list position 0 and the adapter's message row is
        // position 1, so orders start at position 2.
        View headerView = getLayoutInflater().inflate(R.layout.listview_monitor_order_header, null);
        alertSwitch = headerView.findViewById(R.id.monitorOrderAlertSwitch);
        printSwitch = headerView.findViewById(R.id.monitorOrderPrintSwitch);
        orderListView.addHeaderView(headerView);
        orderListAdapter = new ReceiveOrderListAdapter(orderList);
        orderListView.setAdapter(orderListAdapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 2 maps to orderList index 0, position 5 to index 3; taps on the header
                // or message row are ignored.
                if (position <= 1) return;
                selectedItem = orderList.get(position - 2 );
                if (selectedItem != null) {
                    new AlertDialog.Builder(MonitorOrderActivity.this)
                            .setMessage(getString(R.string.monitor_order_leave_warning))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 显示订单详情
                                    pauseTimer = true;
                                    // The timer stays paused until onActivityResult, so no alert
                                    // or print fires while details are open; request code 0 is not
                                    // checked on return.
                                    Intent intent = new Intent(MonitorOrderActivity.this, OrderDetailsActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("orderItem", selectedItem.orderItem);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 0);
                                }
                            })
                            .show();
                }
            }
        });

        // Stores the alert choice under "monitorOrderAlert" so the next visit restores it.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MonitorOrderActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("monitorOrderAlert", isChecked);
                editor.apply();
            }
        });

        // Stores the choice first, then, when turned on, checks the receipt printer setup.
        printSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MonitorOrderActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("monitorOrderPrint", isChecked);
                editor.apply();
                if (isChecked) {
                    // 检查小票打印机是否设置
                    if (!AppGlobal.isSunmiDevice()) {
                        // Devices for which AppGlobal.isSunmiDevice() is true print directly and
                        // need no settings; others need a Bluetooth address, or for any other
                        // connection both an IP address and a port.
                        ReceiptPrinterSettings settings = AppGlobal.getInstance().getReceiptPrinterSettings();
                        if (settings.getConnection().equals("bluetooth")) {
                            if (TextUtils.isEmpty(settings.getBtDeviceAddress())) {
                                new AlertDialog.Builder(MonitorOrderActivity.this)
                                        .setMessage(getString(R.string.order_print_setup_receipt_printer))
                                        .setNegativeButton(getString(R.string.ok), null)
                                        .show();
                                // Unchecking fires this listener again with false, which
                                // overwrites the true just stored.
                                printSwitch.setChecked(false);
                            }
                        } else {
                            if (TextUtils.isEmpty(settings.getIpAddress()) || TextUtils.isEmpty(settings.getPort())) {
                                new AlertDialog.Builder(MonitorOrderActivity.this)
                                        .setMessage(getString(R.string.order_print_setup_receipt_printer))
                                        .setNegativeButton(getString(R.string.ok), null)
                                        .show();
                                printSwitch.setChecked(false);
                            }
                        }
                    }
                }
            }
        });
        // Alert defaults to on, print to off; print is only restored when the saved choice is on
        // and the same printer check as the listener passes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MonitorOrderActivity.this);
        alertSwitch.setChecked(preferences.getBoolean("monitorOrderAlert", true));
        // Setting the switches after the listeners are attached means a restored true runs the
        // listener too and stores the same value again.
        printSwitch.setChecked(false);
        ReceiptPrinterSettings settings = AppGlobal.getInstance().getReceiptPrinterSettings();
        if (preferences.getBoolean("monitorOrderPrint", false)) {
            if (AppGlobal.isSunmiDevice()) {
                printSwitch.setChecked(true);
            } else if (settings.getConnection().equals("bluetooth")) {
                if (!TextUtils.isEmpty(settings.getBtDeviceAddress())) {
                    printSwitch.setChecked(true);
                }
            } else {
                if (!TextUtils.isEmpty(settings.getIpAddress()) && !TextUtils.isEmpty(settings.getPort())) {
                    printSwitch.setChecked(true);
                }
            }
        }

        // Looping, so the sound keeps playing until a dialog's button pauses it or the screen is
        // closed.
        mediaPlayer = MediaPlayer.create(this, R.raw.notification);
        mediaPlayer.setLooping(true);

        printJobSender = new ReceiptPrintJobSender(printMsgHandler);

        registerForContextMenu(orderListView);
        // Starts the chain: install token, credentials, then MQTT connect.
        loadData();

        // First tick runs at once, then every 1000 ms; the task runs on the Timer's own thread, so
        // it only posts MSG_TIMER instead of touching views.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_TIMER;
                monitorMsgHandler.sendMessage(message);
            }
        }, 0, 1000);
    }

    @Override
    public void onBackPressed() {
        // Set first so any disconnect handled after this point shows no alarm or dialog.
        manuallyDisconnect = true;
        if (mediaPlayer != null) {
            // Nulling the player after release makes the null checks in the handler and onDestroy
            // skip it.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Stops further MSG_TIMER posts; ticks already queued can still reach the handler.
        timer.cancel();
        timer.purge();
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                // Errors are ignored because the screen finishes either way.
                mqttClient.disconnect();
            } catch (Exception e) {}
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The back button releases these already; a screen closed any other way releases them here.
        if (mediaPlayer != null) mediaPlayer.release();
        timer.cancel();
        try {
            if (mqttClient != null && mqttClient.isConnected()) mqttClient.disconnect();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The timer resumes whatever the result. On RESULT_OK only the status of the first package
        // with the same order id is copied over; other fields of the listed order stay as they
        // were.
        pauseTimer = false;

        switch (resultCode) {
            case RESULT_OK:
                OrderItem item = (OrderItem) data.getExtras().getSerializable("orderItem");
                for (OrderItemPackage pkg : orderList) {
                    if (item.getOrderId().equals(pkg.orderItem.getOrderId())) {
                        pkg.orderItem.setStatus(item.getStatus());
                        orderListAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                break;
        }
    }

    public void loadData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference key combines user and shop ids, e.g. user 7 in shop 12 gives
        // "installToken_7_12"; a random UUID is made once per pair and reused, so the client id
        // stays the same across visits.
        String token = "installToken_" + AppGlobal.getInstance().getUser().getUserId() + "_" + AppGlobal.getInstance().getShop().getShopId();
        installToken = preferences.getString(token ,"");
        if (installToken.equals("")) {
            installToken = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(token, installToken);
            editor.apply();
        }

        loadingIndicatorHelper.showLoadingIndicator();
        // Only status "SUCCESS" with return_data.state "SUCCESS" leads to a connect; state "LIMIT"
        // shows the install limit message, and any other state or a JSON error shows the load
        // failure message.
        new ServiceAdapter("monitor_order/get_mqtt_key", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject data = json.getJSONObject("return_data");
                        if (data.getString("state").equals("SUCCESS")) {
                            accessKey = data.getString("mqtt_key");
                            accessSecret = data.getString("mqtt_secret");
                            connectToMQTT();
                        } else if (data.getString("state").equals("LIMIT")) {
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.monitor_order_install_limit));
                        } else {
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.monitor_order_failed_to_load_data));
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.monitor_order_failed_to_load_data));
                    }
                } else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.monitor_order_failed_to_load_data));
                }
            }
        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("install_token", installToken));
    }

    /**
     * Returns a host only; connectToMQTT adds the tcp scheme and port 1883.
     */
    private String getMQTTEndpoint() {
        // The system property sale.mqttHost, when set, replaces the broker host.
        if (System.getProperty("sale.mqttHost") != null)
            return System.getProperty("sale.mqttHost");
        else if (AppGlobal.DEBUG)
            return "mqtt-debug.example";
        else
            return "mqtt-release.example";
    }

    /**
     * Sent inside the MQTT username built by ConnectionOptionWrapper.
     */
    private String getMQTTInstanceId() {
        if (AppGlobal.DEBUG)
            return "<MQTT_INSTANCE_ID_DEBUG>";
        else
            return "<MQTT_INSTANCE_ID_RELEASE>";
    }

    /**
     * For shop 12 and the new order topic this gives "qzs/shop/12/newOrder"; messageArrived
     * compares against the same strings, so both must change together.
     */
    private String getMQTTTopic() {
        if (subscribeTopic.equals(SUBTOPIC_NEW_ORDER)) {
            return "qzs/shop/" + AppGlobal.getInstance().getShop().getShopId() + "/" + SUBTOPIC_NEW_ORDER;
        } else {
            return "qzs/shop/" + AppGlobal.getInstance().getShop().getShopId() + "/" + SUBTOPIC_REMOTE_PRINT_ORDER;
        }
    }

    private void connectToMQTT() {
        String groupId = "GID_ALL@@@";
        // The client id is the fixed prefix in groupId followed by installToken, and the same id
        // is signed as the password in ConnectionOptionWrapper.
        String clientId = groupId + installToken;
        try {
            connecting = true;
            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.monitor_order_connecting), true);
            // init MQTT client
            ConnectionOptionWrapper connectionOptionWrapper = new ConnectionOptionWrapper(
                    getMQTTInstanceId(),
                    accessKey,
                    accessSecret,
                    clientId
            );
            MemoryPersistence persistence = new MemoryPersistence();
            // This local shadows the field; the callbacks below use the local, while the field
            // serves onBackPressed and onDestroy.
            MqttClient mqttClient = new MqttClient("tcp://" + getMQTTEndpoint() + ":" + "1883", clientId, persistence);
            this.mqttClient = mqttClient;
            // Blocking client calls such as connect and subscribe wait at most 5000 ms.
            mqttClient.setTimeToWait(5000);
            // At most one worker thread with an unbounded queue, so subscribe tasks run one at a
            // time away from the client's callback thread.
            ExecutorService executorService = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            mqttClient.setCallback(
                    new MqttCallbackExtended() {
                        @Override
                        public void connectComplete(boolean reconnect, String serverURI) {
                            // connecting is cleared before the subscribe, so a failed subscribe's
                            // MSG_MQTT_DISCONNECTED raises the alarm.
                            connecting = false;
                            executorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final String[] topic = {getMQTTTopic()};
                                        // One topic at QoS 0, matching the single topic from
                                        // getMQTTTopic.
                                        final int[] qos = {0};
                                        mqttClient.subscribe(topic, qos);
                                        Message message = new Message();
                                        message.what = MSG_MQTT_CONNECTED;
                                        monitorMsgHandler.sendMessage(message);
                                    } catch (MqttException ex) {
                                        Message message = new Message();
                                        message.what = MSG_MQTT_DISCONNECTED;
                                        monitorMsgHandler.sendMessage(message);
                                    }
                                }
                            });
                        }

                        @Override
                        public void connectionLost(Throwable cause) {
                            Message message = new Message();
                            message.what = MSG_MQTT_DISCONNECTED;
                            monitorMsgHandler.sendMessage(message);
                        }

                        @Override
                        public void messageArrived(String topicName, MqttMessage message) throws Exception {
                            // The payload is read with the default charset and must be JSON like
                            // {"version":"1","data":{"order_id":"A1"}}, which posts "A1"; other
                            // versions are dropped silently, and parse errors show a toast through
                            // runOnUiThread because this is the client's thread.
                            if (topicName.equals("qzs/shop/" + AppGlobal.getInstance().getShop().getShopId() + "/" + SUBTOPIC_NEW_ORDER)) {
                                try {
                                    JSONObject jsonBody = new JSONObject(new String(message.getPayload()));
                                    String version = jsonBody.getString("version");
                                    if (version.equals("1")) {
                                        JSONObject data = jsonBody.getJSONObject("data");
                                        String orderId = data.getString("order_id");
                                        Message msg = new Message();
                                        msg.what = MSG_MQTT_RECEIVE_ORDER_ID;
                                        msg.obj = orderId;
                                        monitorMsgHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.monitor_order_failed_to_receive_data), Toast.LENGTH_LONG).show());
                                }
                            } else if (topicName.equals("qzs/shop/" + AppGlobal.getInstance().getShop().getShopId() + "/" + SUBTOPIC_REMOTE_PRINT_ORDER)) {
                                // Parsed exactly like the new order branch; both topics end in the
                                // same MSG_MQTT_RECEIVE_ORDER_ID message.
                                try {
                                    JSONObject jsonBody = new JSONObject(new String(message.getPayload()));
                                    String version = jsonBody.getString("version");
                                    if (version.equals("1")) {
                                        JSONObject data = jsonBody.getJSONObject("data");
                                        String orderId = data.getString("order_id");
                                        Message msg = new Message();
                                        msg.what = MSG_MQTT_RECEIVE_ORDER_ID;
                                        msg.obj = orderId;
                                        monitorMsgHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.monitor_order_failed_to_receive_data), Toast.LENGTH_LONG).show());
                                }
                            }
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {

                        }
                    }
            );
            // A successful connect leads to connectComplete, which subscribes; a failure here only
            // shows the disconnected message, with no alarm or dialog.
            mqttClient.connect(connectionOptionWrapper.getMqttConnectOptions());
        } catch (Exception e) {
            loadingIndicatorHelper.showStaticMessage(getString(R.string.monitor_order_disconnected));
        }
    }

    /**
     * Fetches the full order for an id from MQTT. An order whose id comes back as "-1" is dropped
     * without a message, and other orders go to the handler so orderList only changes on the main
     * thread.
     */
    private void loadOrder(String orderId) {
        new ServiceAdapter("monitor_order/get_order", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                if (status.equals("SUCCESS")) {
                    try {
                        OrderItem orderItem = new OrderItem(json.getJSONObject("return_data"));
                        if (!orderItem.getOrderId().equals("-1")) {
                            OrderItemPackage pkg = new OrderItemPackage();
                            pkg.orderItem = orderItem;
                            Message message = new Message();
                            message.what = MSG_MQTT_RECEIVE_ORDER;
                            message.obj = pkg;
                            monitorMsgHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("order_id", orderId));
    }

    /**
     * The receipt bitmap comes from PrintTemplateManager in every branch. On built-in printer
     * devices it prints and feeds paper directly; otherwise the job goes to printJobSender by
     * Bluetooth address or by IP and port, and its outcome arrives later through printMsgHandler.
     */
    private void printOrder(OrderItem orderItem) {
        if (AppGlobal.isSunmiDevice()) {
            // 商米小票机：直接打印
            SunmiPrintHelper.getInstance().printBitmap(
                    PrintTemplateManager.getReceiptBitmap(orderItem)
            );
            SunmiPrintHelper.getInstance().feedPaper();
        } else {
            ReceiptPrinterSettings settings = AppGlobal.getInstance().getReceiptPrinterSettings();
            // 普通打印机
            if (settings.getConnection().equals("bluetooth")) {
                printJobSender.sendBluetoothPrintJob(settings.getBtDeviceAddress(), PrintTemplateManager.getReceiptBitmap(orderItem));
            } else {
                printJobSender.sendEthernetPrintJob(
                        AppGlobal.getInstance().getReceiptPrinterSettings().getIpAddress(),
                        AppGlobal.getInstance().getReceiptPrinterSettings().getPort(),
                        PrintTemplateManager.getReceiptBitmap(orderItem)
                );
            }
        }
        // Refreshes the row's "printed" marker and unpauses the timer so the next order can be
        // handled.
        orderListAdapter.notifyDataSetChanged();
        pauseTimer = false;
    }

    /**
     * The view argument is ignored, so the disconnect dialog can call this with null.
     */
    public void backButtonPress(View view) {
        onBackPressed();
    }

    /**
     * Builds the connect options once in its constructor: username
     * "DeviceCredential|accessKey|instanceId", a password that is the client id signed with the
     * secret, and a clean session.
     */
    public class ConnectionOptionWrapper {

        private MqttConnectOptions mqttConnectOptions;

        private String instanceId;
        private String secretKey;
        private String accessKey;
        private String clientId;
        private Map<String, String> tokenData = new ConcurrentHashMap<String, String>();

        public ConnectionOptionWrapper(String instanceId, String ak, String sk, String clientId) throws NoSuchAlgorithmException,
                InvalidKeyException {
            this.instanceId = instanceId;
            this.accessKey = ak;
            this.secretKey = sk;
            this.clientId = clientId;

            mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setUserName("DeviceCredential|" + accessKey + "|" + instanceId);
            mqttConnectOptions.setPassword(macSignature(clientId, sk).toCharArray());
            // With a clean session the broker keeps nothing between connections, which is why
            // connectComplete subscribes again each time.
            mqttConnectOptions.setCleanSession(true);
        }

        /**
         * HMAC-SHA1 over the UTF-8 text, keyed with the UTF-8 key; the 20-byte digest
         * Base64-encodes to 28 characters, and NO_WRAP keeps them on one line.
         */
        public String macSignature(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException {
            Charset charset = Charset.forName("UTF-8");
            String algorithm = "HmacSHA1";
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(charset), algorithm));
            byte[] bytes = mac.doFinal(text.getBytes(charset));
            return new String(Base64.encode(bytes, Base64.NO_WRAP), charset);
        }

        public MqttConnectOptions getMqttConnectOptions() {
            return mqttConnectOptions;
        }
    }

    /**
     * Shows a message row at adapter position 0 and then one row per package; it wraps orderList
     * itself, so appends show up after notifyDataSetChanged.
     */
    public class ReceiveOrderListAdapter extends BaseAdapter {
        private ArrayList<OrderItemPackage> mList;

        public ReceiveOrderListAdapter(ArrayList<OrderItemPackage> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            // The extra row is the message row; three orders give four rows.
            return mList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new view is inflated on every call, and the recycled view argument is not reused.
            LayoutInflater inflater = getLayoutInflater();
            View itemView;

            if (position == 0) {
                itemView = inflater.inflate(R.layout.listview_monitor_order_message_cell, viewGroup, false);
                TextView textView = itemView.findViewById(R.id.monitorOrderCellMessageText);
                if (subscribeTopic.equals(SUBTOPIC_REMOTE_PRINT_ORDER)) {
                    textView.setText(getString(R.string.monitor_order_monitoring_remote_print_request));
                } else {
                    textView.setText(getString(R.string.monitor_order_monitoring_new_order));
                }
            } else {
                itemView = inflater.inflate(R.layout.listview_monitor_order_cell, viewGroup, false);
                TextView orderIdTextView = itemView.findViewById(R.id.monitorOrderCellIDText);
                TextView timeTextView = itemView.findViewById(R.id.monitorOrderCellTimeText);
                TextView processTextView = itemView.findViewById(R.id.monitorOrderCellProcessedText);
                TextView statusTextView = itemView.findViewById(R.id.monitorOrderCellStatusText);

                // Adapter row 2 maps to orderList index 1.
                OrderItemPackage item = (OrderItemPackage) getItem(position - 1);
                orderIdTextView.setText(getString(R.string.id_text) + " " + item.orderItem.getOrderId());
                timeTextView.setText(item.orderItem.getOrderTime());
                // An alerted and printed order shows both labels, each followed by a space; an
                // order with neither shows an empty text.
                String processText = "";
                if (item.alerted) {
                    processText += getString(R.string.monitor_order_alerted) + " ";
                }
                if (item.printed) {
                    processText += getString(R.string.monitor_order_printed) + " ";
                }
                processTextView.setText(processText);

                // Known status codes map to localized labels; any other string, including a new
                // server status, shows the unknown label.
                if (item.orderItem.getStatus().equals("PAID")) {
                    statusTextView.setText(getString(R.string.order_status_value_paid));
                } else if (item.orderItem.getStatus().equals("UNPAID")) {
                    statusTextView.setText(getString(R.string.order_status_value_unpaid));
                } else if (item.orderItem.getStatus().equals("CANCELED")) {
                    statusTextView.setText(getString(R.string.order_status_value_cancel));
                } else if (item.orderItem.getStatus().equals("COMPLETED")) {
                    statusTextView.setText(getString(R.string.order_status_value_completed));
                } else if (item.orderItem.getStatus().equals("PLACED")) {
                    statusTextView.setText(getString(R.string.order_status_value_placed));
                } else if (item.orderItem.getStatus().equals("REFUNDED")) {
                    statusTextView.setText(getString(R.string.order_status_value_refunded));
                } else {
                    statusTextView.setText(getString(R.string.order_status_value_unknown));
                }
            }
            return itemView;
        }

    }
    /**
     * List entry wrapping an order with per-order progress flags, all false at creation: processed
     * is set when a tick takes the order, and alerted and printed once that step has run.
     */
    public class OrderItemPackage {
        public OrderItem orderItem;
        public boolean printed = false;
        public boolean alerted = false;
        public boolean processed = false;
    }
}
