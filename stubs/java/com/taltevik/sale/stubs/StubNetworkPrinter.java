// Stand-in for a network (TCP) receipt printer, which can't be had here: listens on 127.0.0.1 and
// keeps the bytes of each connection as one job, optionally writing them all to a file.
//   java -cp <build dir>/test-classes com.taltevik.sale.stubs.StubNetworkPrinter [port] [file]
package com.taltevik.sale.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StubNetworkPrinter {
    private final ServerSocket server;
    private final File output;
    private final List<byte[]> jobs = new ArrayList<>();

    // port 0 takes a free port; output (emptied first, then each job appended) may be null
    public StubNetworkPrinter(int port, File output) throws IOException {
        this.server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        this.output = output;
        if (output != null) {
            output.getAbsoluteFile().getParentFile().mkdirs();
            new FileOutputStream(output).close();
        }
        Thread thread = new Thread(this::serve, "StubNetworkPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    // The jobs received so far, oldest first.
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                byte[] job = in.readAllBytes();
                synchronized (this) {
                    jobs.add(job);
                }
                if (output != null) {
                    try (OutputStream out = new FileOutputStream(output, true)) {
                        out.write(job);
                    }
                }
                System.out.println("StubNetworkPrinter: job of " + job.length + " bytes from " + client.getRemoteSocketAddress());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("StubNetworkPrinter: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File output = new File(args.length > 1 ? args[1] : "receipt-jobs.bin");
        StubNetworkPrinter printer = new StubNetworkPrinter(port, output);
        System.out.println("StubNetworkPrinter on 127.0.0.1:" + printer.port() + ", writing jobs to " + output.getAbsolutePath());
        Thread.currentThread().join();
    }
}
