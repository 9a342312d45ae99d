/*
 * Robolectric tests of server calls against a local HttpServer on a free port. The server answers
 * every path with {"versionOk":true} and records the request URI. It also records whether the
 * thread stored in appelant had AppelServeur on its stack at that moment. The tests check that
 * WSBackground hands the reply to its callback on the main looper, that WSServiceLogipol.execute
 * called from the main thread does not run the HTTP exchange on that thread, and that execute
 * returns a non-zero code when nothing answers. The static WSServiceLogipol.URL is replaced in
 * tests and restored in the After hook.
 */
package com.telroren.logipol.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server calls: asynchronous ones through WSBackground, synchronous ones through WS. */
@RunWith(RobolectricTestRunner.class)
public class WSTest {

    private HttpServer serveur;
    private String url;
    private String derniereRequete;
    /** Whether the thread that called execute() was itself in the HTTP call while the server answered. */
    private boolean appelSurLeThreadAppelant;
    private Thread appelant;
    private final String urlLogiciel = WSServiceLogipol.URL;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void demarre() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the default.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", echange -> {
            derniereRequete = echange.getRequestURI().toString();
            // The handler runs on a server thread and samples the caller's stack; AppelServeur
            // frames there mean the caller's thread is itself inside the HTTP call.
            appelSurLeThreadAppelant = appelant != null && Arrays.stream(appelant.getStackTrace())
                    .anyMatch(f -> f.getClassName().equals(AppelServeur.class.getName()));
            byte[] corps = "{\"versionOk\":true}".getBytes(StandardCharsets.UTF_8);
            echange.getResponseHeaders().set("Content-Type", "application/json");
            echange.sendResponseHeaders(200, corps.length);
            OutputStream os = echange.getResponseBody();
            os.write(corps);
            os.close();
        });
        serveur.start();
        // Built after start() from the port actually bound.
        url = "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    @After
    public void arrete() {
        serveur.stop(0);
        // The URL field is static, so it is restored or later tests would call a stopped server.
        WSServiceLogipol.URL = urlLogiciel;
    }

    @Test
    public void wsBackgroundRemetLaReponseAuCallbackSurLeThreadPrincipal() throws Exception {
        AppelServeur appel = new AppelServeur(context);
        appel.setUrl(url + "/mobile");
        appel.addParametre("action", "logoff");
        // The lambda cannot assign locals, so key, result and thread are stored in this array.
        final Object[] recu = new Object[3];
        appel.setCallback((cle, result) -> {
            recu[0] = cle;
            recu[1] = result;
            recu[2] = Thread.currentThread();
        }, 7);

        new WSBackground(appel).execute();
        long fin = System.currentTimeMillis() + 10000;
        while (recu[0] == null && System.currentTimeMillis() < fin) {
            Thread.sleep(20);
            // The main looper is paused under Robolectric; idling it runs the callback posted
            // there, and the loop stops on the key or after 10 s.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // 7 is the key given to setCallback, passed back as cle.
        assertEquals(7, recu[0]);
        assertTrue(((JSONObject) recu[1]).getBoolean("versionOk"));
        assertSame(Looper.getMainLooper().getThread(), recu[2]);
    }

    /** Called from the main thread, as the screens do: the network call itself runs on another thread. */
    @Test
    public void executeRendCode0EtLaReponseDuServeur() throws Exception {
        WSServiceLogipol.URL = url;
        WSServiceLogipol ws = new WSServiceLogipol(context, "checkUpdate");
        ws.checkUpdate(1, 100230731, "LogipolV5", true);
        // Set only now, so the handler inspects the main thread while execute() is running.
        appelant = Looper.getMainLooper().getThread();
        assertSame(appelant, Thread.currentThread());

        WSResponse reponse = ws.execute();

        // False means the main thread was not inside AppelServeur when the server answered.
        assertFalse(appelSurLeThreadAppelant);

        assertEquals(0, reponse.getCode());
        assertTrue(reponse.getObjet().getBoolean("versionOk"));
        // The call goes to the /software path, with the action and tsVersion=1 as the first query
        // parameters.
        assertTrue(derniereRequete.startsWith("/software?action=checkUpdate&tsVersion=1"));
    }

    @Test
    public void executeRendUnCodeDErreurQuandLeServeurNeRepondPas() {
        // With the server stopped, the connection is refused.
        serveur.stop(0);
        WSServiceLogipol.URL = url;
        WSServiceLogipol ws = new WSServiceLogipol(context, "sendLog");
        ws.uploadLog(new JSONObject());

        WSResponse reponse = ws.execute();

        assertNotEquals(0, reponse.getCode());
    }

    @Test
    public void unAppelSansCorpsAUnServeurQuiNeRepondPasRendUneErreur() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port with nothing listening, so the call
        // fails to connect.
        try (ServerSocket libre = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = libre.getLocalPort();
        }
        WSServiceLogipol.URL = "http://127.0.0.1:" + port;
        WSServiceLogipol ws = new WSServiceLogipol(context, "checkUpdate");
        ws.checkUpdate(1, 100230731, "LogipolV5", true);

        WSResponse reponse = ws.execute();

        assertNotEquals(0, reponse.getCode());
        // The failure still yields a response object, and it holds an "error" field.
        assertTrue(reponse.getObjet().has("error"));
    }
}
