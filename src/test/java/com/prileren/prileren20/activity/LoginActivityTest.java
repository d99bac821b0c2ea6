/*
 * Drives LoginActivity through Prueba against the local web service. A good login must leave the
 * session cookie and user id behind, and hand MainActivity an intent whose first screen shows the
 * map and the unit list with every unit control hidden. An empty field or a rejected password must
 * show a toast and leave the login open.
 */
package com.prileren.prileren20.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.prileren.prileren20.R;
import com.prileren.prileren20.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Prueba {

    @Test
    public void elLoginGuardaLaSesionYAbreLaPantallaPrincipal() throws Exception {
        Intent intent = ingresar("demo", "demo123");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0", intent.getStringExtra("flag"));
        // The service gives demo a cookie beginning "SESION=" and the id "7", which is the same id
        // the UDP frame test later expects on the wire.
        assertTrue(Common.COOKIE.startsWith("SESION="));
        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences("uvi", Context.MODE_PRIVATE).getString(Common.PREFERENCIAS_ID_USUARIO, null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNotNull(((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap());
        assertEquals(View.VISIBLE, main.findViewById(R.id.listViewUnidades).getVisibility());
        // No unit is selected yet, so each per-unit control starts INVISIBLE rather than GONE.
        for (int id : new int[]{R.id.buttonPuntos, R.id.buttonAntes, R.id.buttonDespues, R.id.buttonComando, R.id.buttonInfo, R.id.containerInfo}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals("Flotas", menu.findItem(R.id.menu_search).getTitle().toString());
    }

    @Test
    public void unCampoVacioOUnLoginRechazadoAvisanYSeQuedan() throws Exception {
        LoginActivity login = intentar("demo", "");
        // No wait is needed: the empty-field check shows its toast synchronously, before any
        // thread starts.
        assertEquals("Ingrese su usuario y contraseña.", ShadowToast.getTextOfLatestToast());

        final LoginActivity rechazado = intentar("demo", "otra");
        // The rejection only arrives after the background request, so the test waits for that
        // toast.
        esperar(() -> "Usuario o contraseña incorrectos.".equals(ShadowToast.getTextOfLatestToast()));
        for (LoginActivity activity : new LoginActivity[]{login, rechazado}) {
            // Neither attempt may finish the login or start another activity.
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
