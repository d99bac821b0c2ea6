/*
 * Exercises MainActivity end to end against the test web service, whose five units and two fleets
 * are fixed, so the names and coordinates below are exact expectations. Each test starts from
 * abrirPrincipal and reads the list through the live adapter with filas. Where the activity waits
 * on a background request, the test calls esperar, while synchronous UI changes are asserted right
 * after the click.
 */
package com.prileren.prileren20.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prileren.prileren20.R;
import com.prileren.prileren20.common.Common;
import com.prileren.prileren20.services.ConexionUDPID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Prueba {

    /**
     * Every unit the service returns for demo, in list order. The unfiltered list has to match
     * this order exactly.
     */
    static final List<String> TODAS = Arrays.asList("Camion 01", "Camion 02", "Camioneta 03", "Camioneta 04", "Auto 05");

    /**
     * Builds a fresh row for every adapter position, passing a null convertView, and reads the
     * TextView with id texto: text1 gives names and text2 gives the "Hace N min" line.
     */
    static List<String> filas(MainActivity main, int texto) {
        List<String> filas = new ArrayList<>();
        ListAdapter adapter = main.unidadesListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            filas.add(((TextView) adapter.getView(i, null, main.unidadesListView).findViewById(texto)).getText().toString());
        }
        return filas;
    }

    /**
     * indexOf gives -1 for a name that is not listed, so callers must pass a name that is in the
     * current list.
     */
    static void tocarFila(MainActivity main, String nombre) {
        int i = filas(main, android.R.id.text1).indexOf(nombre);
        main.unidadesListView.performItemClick(null, i, i);
    }

    static void abrirUnidad(final MainActivity main, String nombre) throws Exception {
        tocarFila(main, nombre);
        // An open unit shows both signs together: the info button appears and the list container
        // hides.
        esperar(() -> main.botonInfo.getVisibility() == View.VISIBLE && main.containerListView.getVisibility() == View.INVISIBLE);
    }

    static void assertPosicion(double latitud, double longitud, LatLng posicion) {
        assertEquals(latitud, posicion.latitude, 1e-6);
        assertEquals(longitud, posicion.longitude, 1e-6);
    }

    static void clic(MainActivity main, int boton) {
        main.findViewById(boton).performClick();
    }

    @Test
    public void alIniciarElMapaAbreEnPeruYLaListaMuestraLasUnidades() throws Exception {
        MainActivity main = abrirPrincipal();

        CameraPosition camara = main.mapa.getCameraPosition();
        // At start-up the camera is on a fixed point at zoom 5, before any unit is chosen.
        assertPosicion(-9.785528, -74.904785, camara.target);
        assertEquals(5, camara.zoom, 0);
        assertEquals(TODAS, filas(main, android.R.id.text1));
        // The expected count is the minutes from the first unit's fixed last-report time until
        // now. One less is also accepted, because the row was computed earlier and a minute
        // boundary may fall in between.
        long minutos = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-06-01 08:10:00").getTime()) / 60000;
        String hace = filas(main, android.R.id.text2).get(0);
        assertTrue(hace, hace.equals("Hace " + minutos + " min") || hace.equals("Hace " + (minutos - 1) + " min"));
    }

    @Test
    public void laBusquedaFiltraLaListaYVaciaVuelveATodasEnElMapa() throws Exception {
        MainActivity main = abrirPrincipal();
        EditText busqueda = (EditText) main.findViewById(R.id.txtBusquedaUnidad);
        abrirUnidad(main, "Auto 05");

        // Lower-case "camioneta" matching both Camioneta rows shows the filter ignores case. It
        // also drops the open unit, which hides its buttons at once.
        busqueda.setText("camioneta");
        assertEquals(Arrays.asList("Camioneta 03", "Camioneta 04"), filas(main, android.R.id.text1));
        // ya no hay unidad elegida: sus botones se esconden
        assertEquals(View.INVISIBLE, main.botonInfo.getVisibility());
        assertEquals(View.INVISIBLE, main.botonMasPuntos.getVisibility());

        busqueda.setText("");
        // Clearing the query brings back all five units as markers.
        assertEquals(5, main.mapa.markers.size());

        busqueda.setText("xyz");
        assertEquals(0, main.unidadesListView.getAdapter().getCount());
        // A query that matches nothing empties both the list and the map.
        assertEquals(0, main.mapa.markers.size());
    }

    @Test
    public void lasFlotasMuestranSusUnidadesYUnaUnidadSeAbreEnElMapa() throws Exception {
        final MainActivity main = abrirPrincipal();

        // The first menu click closes the list container that is open at start. The second reopens
        // it showing fleets instead of units.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        esperar(() -> main.containerListView.getVisibility() == View.INVISIBLE);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        esperar(() -> main.containerListView.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Lima Norte", "Arequipa"), filas(main, android.R.id.text1));

        tocarFila(main, "Arequipa");
        // el toque no espera al servicio web: las unidades de la flota llegan después
        assertEquals(Arrays.asList("Lima Norte", "Arequipa"), filas(main, android.R.id.text1));
        esperar(() -> filas(main, android.R.id.text1).equals(Arrays.asList("Camioneta 03", "Camioneta 04", "Auto 05")));

        abrirUnidad(main, "Camioneta 04");
        assertEquals("Camioneta 04", main.getTitle().toString());
        // Opening a unit leaves only that unit's marker, at its last position, and titles the
        // activity with its name.
        assertEquals(1, main.mapa.markers.size());
        assertPosicion(-16.41, -71.52, main.mapa.markers.get(0).getPosition());
        assertEquals(View.VISIBLE, main.botonMasPuntos.getVisibility());
        assertEquals(View.VISIBLE, main.botonEnviarComando.getVisibility());

        // otra flota: la unidad abierta ya no está en la lista y sus botones se esconden
        shadowOf(main).clickMenuItem(R.id.menu_search);
        esperar(() -> main.containerListView.getVisibility() == View.VISIBLE);
        tocarFila(main, "Lima Norte");
        // The buttons hide as soon as the fleet is chosen, before its units arrive.
        assertEquals(View.INVISIBLE, main.botonInfo.getVisibility());
        esperar(() -> filas(main, android.R.id.text1).equals(Arrays.asList("Camion 01", "Camion 02")));
    }

    @Test
    public void todasMuestraCadaUnidadYTocarUnMarcadorLaAbre() throws Exception {
        MainActivity main = abrirPrincipal();

        // menu_all clears the selection and draws one marker per unit in list order, so index 2 is
        // the third unit.
        shadowOf(main).clickMenuItem(R.id.menu_all);
        esperar(() -> main.botonInfo.getVisibility() == View.INVISIBLE);
        assertEquals(5, main.mapa.markers.size());
        assertPosicion(-12.0464, -77.0428, main.mapa.markers.get(0).getPosition());

        // Calls the map's listener directly. A tapped marker opens its unit and leaves that unit's
        // one marker.
        main.mapa.onMarkerClickListener.onMarkerClick(main.mapa.markers.get(2));
        esperar(() -> main.botonInfo.getVisibility() == View.VISIBLE);
        assertEquals(1, main.mapa.markers.size());
        assertPosicion(-16.3989, -71.535, main.mapa.markers.get(0).getPosition());
    }

    @Test
    public void actualizarVuelveAPedirLasUnidadesYLasMuestraTodas() throws Exception {
        final MainActivity main = abrirPrincipal();
        abrirUnidad(main, "Camion 01");
        clic(main, R.id.buttonPuntos);
        // Loads six points first, so that refresh has a route to clear.
        esperar(() -> main.mapa.polylines.size() == 1 && main.mapa.polylines.get(0).getPoints().size() == 6);

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // Refresh asks for the units again and ends with five markers, no unit selected and no
        // polylines.
        esperar(() -> main.mapa.markers.size() == 5 && main.botonInfo.getVisibility() == View.INVISIBLE);
        assertEquals(0, main.mapa.polylines.size());

        // la unidad pedida de nuevo ya no trae el recorrido que se cargó antes
        main.mapa.onMarkerClickListener.onMarkerClick(main.mapa.markers.get(0));
        // The unit reopened after refresh draws a one-point polyline, which holds only its last
        // position.
        assertEquals(1, main.mapa.polylines.get(0).getPoints().size());
    }

    @Test
    public void infoMuestraElEstadoDeLaUnidadOElErrorSiNoSePuedeCargar() throws Exception {
        final MainActivity main = abrirPrincipal();
        abrirUnidad(main, "Camion 01");

        clic(main, R.id.buttonInfo);
        esperar(() -> main.containerInfo.getVisibility() == View.VISIBLE);
        // Camion 01's info request succeeds and fills all five text views.
        assertEquals("0 Km/h", main.textViewVelocidad.getText().toString());
        assertEquals("Apagado", main.textViewMotor.getText().toString());
        assertEquals("Si", main.textViewMovilizado.getText().toString());
        assertEquals("Abiertos", main.textViewPestillos.getText().toString());
        assertEquals("Mercado Central", main.textViewReferencia.getText().toString());

        // A second click on info hides the panel again.
        clic(main, R.id.buttonInfo);
        esperar(() -> main.containerInfo.getVisibility() == View.INVISIBLE);
        abrirUnidad(main, "Auto 05");
        clic(main, R.id.buttonInfo);
        esperar(() -> main.containerInfo.getVisibility() == View.VISIBLE);
        // For Auto 05 the info request fails. The panel still opens, a toast reports the error and
        // the fields stay empty.
        assertEquals("Error al Cargar la Información.", ShadowToast.getTextOfLatestToast());
        assertEquals("", main.textViewVelocidad.getText().toString());
    }

    @Test
    public void masPuntosDibujaElRecorridoYPideLosAnterioresAlMasAntiguo() throws Exception {
        final MainActivity main = abrirPrincipal();
        abrirUnidad(main, "Camion 01");

        clic(main, R.id.buttonPuntos);
        // The first load gives six markers and six polyline points. The route starts at the unit's
        // last position, and marker titles run back in time as the index grows.
        esperar(() -> main.mapa.markers.size() == 6);
        List<LatLng> recorrido = main.mapa.polylines.get(0).getPoints();
        assertEquals(6, recorrido.size());
        assertPosicion(-12.0464, -77.0428, recorrido.get(0));
        assertPosicion(-12.04, -77.038, recorrido.get(1));
        assertEquals("2015-06-01 08:00:00", main.mapa.markers.get(1).getTitle());
        assertEquals("2015-06-01 07:20:00", main.mapa.markers.get(5).getTitle());
        // The previous-point button only appears once the points have loaded.
        esperar(() -> main.botonAntes.getVisibility() == View.VISIBLE);

        // A second click asks for points older than the oldest one held and appends two more
        // markers, with the new oldest last.
        clic(main, R.id.buttonPuntos);
        esperar(() -> main.mapa.markers.size() == 8);
        assertEquals("2015-06-01 07:00:00", main.mapa.markers.get(7).getTitle());
    }

    @Test
    public void anteriorYSiguienteRecorrenLosPuntosTambienAlVolverAAbrirLaUnidad() throws Exception {
        final MainActivity main = abrirPrincipal();
        abrirUnidad(main, "Camion 01");
        clic(main, R.id.buttonPuntos);
        esperar(() -> main.mapa.markers.size() == 6 && main.botonAntes.getVisibility() == View.VISIBLE);

        // One step back moves the camera to marker 2 and opens its info window.
        clic(main, R.id.buttonAntes);
        assertPosicion(-12.035, -77.04, main.mapa.getCameraPosition().target);
        Marker punto = main.mapa.markers.get(2);
        assertTrue(punto.isInfoWindowShown());
        assertEquals("2015-06-01 07:50:00", punto.getTitle());

        clic(main, R.id.buttonDespues);
        clic(main, R.id.buttonDespues);
        // Two steps forward bring the camera back to the unit's last position with marker 1's
        // window closed.
        assertPosicion(-12.0464, -77.0428, main.mapa.getCameraPosition().target);
        assertFalse(main.mapa.markers.get(1).isInfoWindowShown());

        // Reopening the unit keeps its six loaded points. The same single step back lands on the
        // same point, so the stepping position starts over on reopening.
        abrirUnidad(main, "Camion 01");
        assertEquals(6, main.mapa.markers.size());
        clic(main, R.id.buttonAntes);
        assertPosicion(-12.035, -77.04, main.mapa.getCameraPosition().target);
        assertTrue(main.mapa.markers.get(2).isInfoWindowShown());
    }

    /** Abre la unidad, elige el comando en el diálogo y lo confirma; devuelve los comandos del diálogo y el toast. */
    static List<String> enviarComando(final MainActivity main, String unidad, String comando) throws Exception {
        abrirUnidad(main, unidad);
        clic(main, R.id.buttonComando);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        Spinner spinner = (Spinner) dialogo.findViewById(R.id.spinnerComando);
        List<String> comandos = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            comandos.add((String) spinner.getItemAtPosition(i));
        }
        // Chooses the command by its label from whatever the dialog offers for this unit.
        spinner.setSelection(comandos.indexOf(comando));
        dialogo.findViewById(R.id.btnagrega).performClick();
        AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message must contain the command in upper case.
        assertTrue(shadowOf(confirmacion).getMessage().toString().contains(comando.toUpperCase()));
        // Toasts are counted before confirming, so the wait below notices the new toast whatever
        // its text.
        final int toasts = ShadowToast.shownToastCount();
        confirmacion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.shownToastCount() > toasts);
        // The result toast goes after the commands, which is why callers find it at index 5 or 3.
        comandos.add(ShadowToast.getTextOfLatestToast());
        return comandos;
    }

    @Test
    public void cadaMarcaOfreceSusComandosYElServidorGpsLosRecibe() throws Exception {
        MainActivity main = abrirPrincipal();
        String ok = "Se envió el comando correctamente";

        assertEquals(Arrays.asList("Inmovilizar", "Movilizar", "Abrir Pestillos", "Cerrar Pestillos", "Reiniciar GPS", ok),
                enviarComando(main, "Camion 01", "Abrir Pestillos"));
        // Camion 02 is offered no latch commands, so its list has three entries before the toast.
        assertEquals(Arrays.asList("Inmovilizar", "Movilizar", "Reiniciar GPS", ok),
                enviarComando(main, "Camion 02", "Movilizar"));
        assertEquals(Arrays.asList("Inmovilizar", "Movilizar", "Abrir Pestillos", "Cerrar Pestillos", "Reiniciar GPS", ok),
                enviarComando(main, "Camioneta 03", "Abrir Pestillos"));
        assertEquals(ok, enviarComando(main, "Camioneta 04", "Cerrar Pestillos").get(5));
        // el equipo de "Auto 05" no está conectado al servidor GPS
        assertEquals("No se pudo enviar el Comando comuniquese con el CCMF al numero 080000000.",
                enviarComando(main, "Auto 05", "Inmovilizar").get(3));
    }

    @Test
    public void conLaSesionExpiradaVuelveAlLogin() throws Exception {
        Intent intent = ingresar("demo", "demo123");
        // After a real login the cookie is replaced, so MainActivity's first request is refused as
        // an expired session.
        Common.COOKIE = "SESION=caducada";
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "La sesi\ufffdn ha expirado.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The expiry dialog's negative button finishes the screen and opens LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laTramaDelUsuarioLlevaSuIdAlServidorDesdeElSocketDeEventos() throws Exception {
        MainActivity main = abrirPrincipal();
        // Port 0 binds any free port. Saving it with putInt under PREFERENCIAS_PUERTO_SERVIDOR
        // sends ConexionUDPID's datagram to this socket.
        DatagramSocket servidor = new DatagramSocket(0);
        servidor.setSoTimeout(5000);
        main.prefs.edit().putInt(Common.PREFERENCIAS_PUERTO_SERVIDOR, servidor.getLocalPort()).apply();

        // The id stored at login, "7", is parsed and sent as codigo.
        new Thread(new ConexionUDPID(main, Integer.parseInt(main.prefs.getString(Common.PREFERENCIAS_ID_USUARIO, "-1")))).start();
        DatagramPacket trama = new DatagramPacket(new byte[16], 16);
        servidor.receive(trama);
        servidor.close();
        assertEquals("7", new String(trama.getData(), 0, trama.getLength(), "UTF-8"));
        // The source port is 4500, so the frame left from Common.DGSocket, the socket that
        // receives events.
        assertEquals(4500, trama.getPort());

        // al destruirse la pantalla, su hilo de la trama termina
        ActivityController<MainActivity> pantalla = Robolectric.buildActivity(MainActivity.class, ingresar("demo", "demo123")).setup();
        pantalla.destroy();
        // join has a limit, so a thread that never ends fails the assertion instead of hanging the
        // test.
        pantalla.get().hiloTrama.join(5000);
        assertFalse(pantalla.get().hiloTrama.isAlive());
    }
}
