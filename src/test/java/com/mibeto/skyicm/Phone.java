package com.mibeto.skyicm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import meteopl.MeteoPlStub;

/** What the tests need of the phone: the meteo.pl stand-in as its proxy, and its services run. */
public final class Phone {
    private static HttpServer meteoPl;

    /** Sends the app's meteo.pl requests to the stand-in. */
    public static void meteoPlUp() throws Exception {
        if (meteoPl == null) {
            meteoPl = MeteoPlStub.start(0);
        }
        proxyTo(meteoPl.getAddress().getPort());
    }

    /**
     * Sends them to a local port that hangs up on every request. (A closed port would not do:
     * HttpURLConnection then tries meteo.pl directly.)
     */
    public static void meteoPlDown() throws Exception {
        ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket request = hangUp.accept()) {
                    request.setSoLinger(true, 0);
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        proxyTo(hangUp.getLocalPort());
    }

    /** Sends them to a server that answers every request with this page and no redirect. */
    public static void meteoPlAnswers(String page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxyTo(server.getAddress().getPort());
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    /** Runs every service the app has asked to start, as the phone would, until none is left. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // An IntentService works on its own looper; wait for it, then for what it posted back.
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper run, in steps of a tenth of a second, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
