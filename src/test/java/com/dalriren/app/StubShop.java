/*
 * Test rule: the stub server from stubs/ on a free loopback port, serving a copy of
 * stubs/data.json (or of a given file), with the app pointed at it through dalriren.server.
 */
package com.dalriren.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import shop.ShopServer;

public final class StubShop extends ExternalResource {
    public Path data;
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        data = Files.createTempFile("shop", ".json");
        Files.copy(Path.of("stubs/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        server = ShopServer.start(0, data);
        System.setProperty("dalriren.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("dalriren.server");
    }

    public JSONObject read() throws Exception {
        return new JSONObject(Files.readString(data));
    }

    public void write(JSONObject db) throws Exception {
        Files.writeString(data, db.toString());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("timed out", false);
    }
}
