/*
 * Checks that both fields are filled, sends the credentials to the login service on a worker
 * thread and, back on the main thread, reads the session from the JSON reply. On success it stores
 * the cookie in Common.COOKIE and the user id in the "uvi" preferences, opens MainActivity and
 * closes itself. Any reply it cannot parse counts as a rejected login.
 */
package com.prileren.prileren20.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prileren.prileren20.R;
import com.prileren.prileren20.common.Common;
import com.prileren.prileren20.common.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inicio de sesión: guarda la cookie de la sesión y el id del usuario, y abre la pantalla principal.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "LOGINACTIVITY";

    EditText textUsuario;
    EditText textClave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        textUsuario = (EditText) findViewById(R.id.editTextUsuario);
        textClave = (EditText) findViewById(R.id.editTextClave);
    }

    public void ingresar(View view) {
        // Only the user name is trimmed, so a name made only of spaces counts as empty, while
        // spaces in the password are sent as typed.
        final String usuario = textUsuario.getText().toString().trim();
        final String clave = textClave.getText().toString();

        if (usuario.isEmpty() || clave.isEmpty()) {
            Toast.makeText(this, "Ingrese su usuario y contraseña.", Toast.LENGTH_LONG).show();
            return;
        }

        // Android forbids network calls on the main thread. The result is posted back with
        // runOnUiThread because iniciarSesion shows toasts and starts activities.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = new JSONParser().getResponse("http://203.0.113.10:2021/WebServicePrileren/login/" + usuario + "/" + clave);
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iniciarSesion(response);
                    }
                });
            }
        }).start();
    }

    private void iniciarSesion(String response) {
        try {
            JSONObject sesion = new JSONObject(response);
            // The cookie is assigned before "id" is read, so a reply with a cookie but no id
            // leaves the cookie set while the login is still reported as rejected.
            Common.COOKIE = sesion.getString("cookie");
            getSharedPreferences("uvi", MODE_PRIVATE).edit()
                    .putString(Common.PREFERENCIAS_ID_USUARIO, sesion.getString("id")).apply();

            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.putExtra("flag", "0");
            startActivity(intent);
            // The tests detect a successful login through isFinishing().
            finish();
        } catch (JSONException e) {
            // JSONParser returns "" on any failure, and parsing "" also lands here, so a network
            // error shows the same message as wrong credentials.
            Log.d(TAG, "Login rechazado: " + response);
            Toast.makeText(this, "Usuario o contraseña incorrectos.", Toast.LENGTH_LONG).show();
        }
    }
}
