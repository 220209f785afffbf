// Stand-in for the sales API server, which can't be had here: the image downloads
// (GET {url}/res/{shop|item|order}/{name}, query string ignored).
package com.taltevik.sale.stubs;

import java.io.File;
import java.nio.file.Files;

public class ImageApi {
    public static final String PATH = "/res";

    // Serves images/{name} when it exists, else images/placeholder.png.
    public static void register(ApiServer server, File imageDir) {
        server.get(PATH + "/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // "", "res", category, name
            if (parts.length != 4 || !parts[2].matches("shop|item|order") || !exchange.getRequestMethod().equals("GET")) {
                ApiServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            File image = new File(imageDir, parts[3]);
            if (!image.isFile()) {
                image = new File(imageDir, "placeholder.png");
            }
            ApiServer.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        });
    }
}
