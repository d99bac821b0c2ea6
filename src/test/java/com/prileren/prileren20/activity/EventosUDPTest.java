/*
 * Sends event datagrams to the app's UDP port 4500, the way a tracking device would, and checks
 * the notification each one raises. It also checks that opening a notification's intent shows the
 * unit on the map. abrirPrincipal has to run first, because starting MainActivity is what opens
 * the port.
 */
package com.prileren.prileren20.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Solo la primera MainActivity de esta JVM abre el puerto UDP 4500: esta clase tiene una sola prueba. */
@RunWith(RobolectricTestRunner.class)
public class EventosUDPTest extends Prueba {

    /**
     * Sends the frame from a throwaway socket and returns the notification once its text matches.
     */
    static Notification notificar(String trama, final String texto) throws Exception {
        DatagramSocket equipo = new DatagramSocket();
        byte[] datos = trama.getBytes("UTF-8");
        equipo.send(new DatagramPacket(datos, datos.length, InetAddress.getByName("127.0.0.1"), 4500));
        equipo.close();
        final ShadowNotificationManager notificaciones = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The wait wants exactly one notification with the given text, so on the second call the
        // tow notification has to take the place of the crash one rather than sit beside it.
        esperar(() -> notificaciones.size() == 1
                && texto.equals(notificaciones.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        return notificaciones.getNotification(0);
    }

    @Test
    public void losEventosDeChoqueYRemolqueNotificanYAbrenSuUnidad() throws Exception {
        abrirPrincipal();

        // In "217-3-ABC123" the second dash-separated field comes back as the intent's flag and
        // the third as the unit named in the text.
        Notification choque = notificar("217-3-ABC123", "La unidad ABC123 registró evento de choque");
        assertEquals("3", shadowOf(choque.contentIntent).getSavedIntent().getStringExtra("flag"));
        // The notification must dismiss itself when tapped.
        assertEquals(Notification.FLAG_AUTO_CANCEL, choque.flags & Notification.FLAG_AUTO_CANCEL);

        Notification remolque = notificar("214-4-XY12", "La unidad XY12 registró evento de remolque");
        Intent abre = shadowOf(remolque.contentIntent).getSavedIntent();
        assertEquals("4", abre.getStringExtra("flag"));

        // Launching MainActivity with the tapped intent, whose flag is "4", must end with one
        // marker and the camera at zoom 18 on that position.
        final MainActivity evento = Robolectric.buildActivity(MainActivity.class, abre).setup().get();
        esperar(() -> evento.mapa.markers.size() == 1 && evento.mapa.getCameraPosition().zoom == 18);
        assertEquals(-16.41, evento.mapa.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-71.52, evento.mapa.getCameraPosition().target.longitude, 1e-6);
    }
}
