/*
 * Base class for the activity tests. It starts the test web service once per test class as a
 * separate Java process and routes the app's HTTP traffic to it. It also clears animations before
 * each test and provides the login and waiting helpers. Tests let background threads finish only
 * through esperar, which alternates running the main looper with short real sleeps.
 */
package com.prileren.prileren20.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nineoldandroids.animation.ValueAnimator;
import com.prileren.prileren20.R;
import com.prileren.prileren20.common.Common;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Arranca el servicio web de prueba (stubs/webservice) como lo hace el README y dirige la app hacia él. */
public abstract class Prueba {

    static Process servicio;

    @BeforeClass
    public static void iniciarServicio() throws Exception {
        servicio = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/webservice/ServicioWeb.java", "0", "stubs/webservice/datos.txt").redirectErrorStream(true).start();
        // Blocks until the process prints its first line. Because redirectErrorStream merges
        // stderr into this stream, whatever comes first is parsed as that line, and the port has
        // to follow its last space.
        String linea = new BufferedReader(new InputStreamReader(servicio.getInputStream())).readLine();
        // With these proxy properties, HttpURLConnection sends every plain-HTTP request, including
        // LoginActivity's fixed address, to the local service, which answers in place of the real
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", linea.substring(linea.lastIndexOf(' ') + 1));
    }

    /** Robolectric vacía la cola del looper entre pruebas: una animación que quedó a medias dejaría congeladas las siguientes. */
    @Before
    public void limpiarAnimaciones() {
        ValueAnimator.clearAllAnimations();
    }

    @AfterClass
    public static void detenerServicio() {
        servicio.destroy();
    }

    /** Corre el looper principal (y las animaciones) hasta que se cumpla la condición, mientras trabajan los otros hilos. */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        // Each round runs 600 ms of main-looper time, so delayed posts and runOnUiThread callbacks
        // from worker threads get delivered. The whole wait gives up after fifteen seconds.
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // The condition is only checked after idling, so even one that is already true costs a
            // round.
            if (condicion.call()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("la condición no se cumplió a tiempo");
            }
            // The sleep gives real time to the network threads, which the paused looper does not
            // advance.
            Thread.sleep(20);
        }
    }

    /** Llena LoginActivity y toca su botón. */
    static LoginActivity intentar(String usuario, String clave) {
        // setup() runs create, start and resume, so the views exist before they are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.editTextClave)).setText(clave);
        login.findViewById(R.id.buttonIngresar).performClick();
        return login;
    }

    /** Inicia sesión por LoginActivity; devuelve el intent que esta lanza. */
    static Intent ingresar(String usuario, String clave) throws Exception {
        final LoginActivity login = intentar(usuario, clave);
        // Success is detected by finish(). A rejected login never finishes, so a wrong password
        // makes this fail at the time limit.
        esperar(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    /** Inicia sesión como "demo" y abre MainActivity como lo pide LoginActivity, hasta que lista sus unidades. */
    static MainActivity abrirPrincipal() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, ingresar("demo", "demo123")).setup().get();
        // The host is set after the activity has started, so only later ConexionUDPID sends go to
        // the local machine.
        RuntimeEnvironment.getApplication().getSharedPreferences("uvi", Context.MODE_PRIVATE).edit()
                .putString(Common.PREFERENCIAS_HOST_SERVIDOR, "127.0.0.1").apply();
        // The adapter appears only once the unit list has loaded.
        esperar(() -> main.unidadesListView.getAdapter() != null);
        return main;
    }
}
