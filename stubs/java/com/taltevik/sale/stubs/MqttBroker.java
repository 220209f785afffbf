// Not a stand-in: runs Debian's Mosquitto (/usr/sbin/mosquitto) on 127.0.0.1:1883, the app's MQTT
// port, for the tests and the start, unless a broker already listens there.
package com.taltevik.sale.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

public final class MqttBroker {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1883;

    private MqttBroker() {
    }

    // Starts the broker as a child process if none listens (again, if an earlier one went away);
    // it is stopped when the JVM exits. Anonymous clients are allowed: the user name and password
    // the app sends are not checked.
    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        File config = File.createTempFile("mosquitto", ".conf");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "listener " + PORT + " " + HOST + "\nallow_anonymous true\n");
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 100 && broker.isAlive(); i++) {
            if (listening()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("Mosquitto did not start on " + HOST + ":" + PORT);
    }

    // the broker's address for a paho client
    public static String url() {
        return "tcp://" + HOST + ":" + PORT;
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
