/*
 * Runs the main map screen of a fleet-tracking client: it loads units and fleets from a web
 * service and draws each unit's last position as a custom marker. The user picks a unit from a
 * searchable list or from the map, steps through its earlier positions, fetches more history or
 * detail, and sends remote commands whose options depend on the unit's GPS brand. Every network
 * call runs on a plain background thread that fills a shared field (unidades, flotas, info or a
 * response string) and then posts a Runnable to the UI thread to redraw, so the UI side reads that
 * field only after its fetch has finished. Beside the UI run two long-lived loops: a thread that
 * starts a ConexionUDPID task with the stored user id every two minutes, and a UDPClient task that
 * listens on a UDP port and raises notifications whose tap reopens this activity with a unit code
 * in the "flag" extra. Any list service that answers "expiro" followed by a newline ends the
 * session through cerrarAplicacion.
 */
package com.prileren.prileren20.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nineoldandroids.animation.Animator;
import com.prileren.prileren20.R;
import com.prileren.prileren20.adapter.AdapterFlotas;
import com.prileren.prileren20.adapter.AdapterUnidades;
import com.prileren.prileren20.broadcastReceiver.Ubicacion;
import com.prileren.prileren20.common.Common;
import com.prileren.prileren20.common.JSONParser;
import com.prileren.prileren20.model.FlotaVO;
import com.prileren.prileren20.model.InfoVO;
import com.prileren.prileren20.model.UnidadVO;
import com.prileren.prileren20.services.ConexionUDPID;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla Principal.
 */
public class MainActivity extends FragmentActivity {



    private static final String TAG = "MAINACTIVITY";

    /**
     * Set by initMapa and cleared and redrawn by every drawing method. initMapa catches any
     * exception, so if the fragment lookup fails this stays null.
     */
    GoogleMap mapa;
    /**
     * Units currently loaded. Each fetch replaces the whole list with a new ArrayList. Each unit's
     * orden equals its index here, which is what lets seleccionado index back into this list.
     */
    private List<UnidadVO> unidades;
    /**
     * Maps each unit marker on the map to its unit so the marker-click listener can recover the
     * unit. Rebuilt whenever mostrarTodos, mostrarAlgunos or mostrarUnidad clears the map, because
     * markers from before a clear no longer exist.
     */
    HashMap<Marker, UnidadVO> markerMap;
    /**
     * Maps each history marker drawn by mostrarUnidad to its index in the unit's posiciones list.
     */
    HashMap<Marker, Integer> markerPuntos;
    Button botonInfo;
    Button botonEnviarComando;
    Button botonMasPuntos;
    /**
     * Index into unidades of the chosen unit, copied from its orden. The search watcher sets it to
     * -1. Commands, info, navigation and "more points" all read unidades.get(seleccionado).
     */
    int seleccionado;
    Button botonAntes;
    Button botonDespues;
    AlertDialog confirmacionDialog;
    Dialog dialogoComando;
    LinearLayout containerListView;
    ScrollView containerInfo;
    ListView unidadesListView;
    private List<FlotaVO> flotas;
    private List<InfoVO> info;
    /**
     * Set to 1 by cargarMasPuntos.
     */
    int flagMasPuntos = 0;
    /**
     * Cursor over the selected unit's history, in the range 0..n where n is posiciones.size(). The
     * value n stands for ultimaPosicion rather than a history entry. mostrarUnidad resets it to 0.
     */
    int puntoSeleccionado = 0;
    /**
     * History markers in the same order as posiciones, so index i taken from puntoSeleccionado
     * picks the marker whose info window mostrarPosicion shows.
     */
    List<Marker> puntosMarker;
    EditText textBusqueda;
    boolean esPrimero;
    /**
     * Private preferences file "uvi", read by enviarTrama for the user id.
     */
    SharedPreferences prefs;
    /**
     * Units whose name equals this, ignoring case, get no marker in mostrarTodos and
     * mostrarAlgunos but still widen the camera bounds. initServices sets it.
     */
    String nombreUsuario;



    /**
     * Hand-off state between the background step and the UI step of mostrarEvento. product keeps
     * the pipe-split fields of the last array element parsed.
     */
    String nCodUniG;
    String response1;
    String codigos;
    String datos;
    String[] product;

    /**
     * Platform line separator, read once from System properties.
     */
    public static String nuevalinea = System.getProperty("line.separator");

    //Variables para notificacion
    NotificationCompat.Builder mBuilder;
    /**
     * mgr and the mBuilder field above are created at the end of onCreate. UDPClient reuses the
     * single builder for every notification it posts.
     */
    NotificationManager mgr;
    Intent notIntent;
    PendingIntent contIntent;


    //TextViews para las Informaciones de los Puntos
    TextView textViewVelocidad;
    TextView textViewMotor;
    TextView textViewMovilizado;
    TextView textViewPestillos;
    TextView textViewReferencia;

    /**
     * Written by a sender's background thread and read in its UI-thread callback. The second field
     * is shared by the Suntech and Cellocator senders.
     */
    String ResultadoRuptela = "";
    String ResultadoSuntech = "";

    EditText ingresar;
    Context ctx;
    double latitudemap;
    Ubicacion ub;
    Location location;

    /**
     * The three dash-separated parts of the last UDP datagram received by UDPClient.
     */
    String razTra;
    String CodUni;
    String MatUni;
    /**
     * The two-minute send loop. onDestroy interrupts it.
     */
    Thread hiloTrama;
    /**
     * Order matters here. The "flag" extra is handled first, but mostrarEvento's UI step is posted
     * from a background thread, so it runs only after onCreate returns, by which time initServices
     * and initWidgets have assigned mapa and the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"ENTRO MAIN");
        setContentView(R.layout.activity_main);
        esPrimero=false;


        setTitle("");




        Intent mIntent = getIntent();
        Log.i(TAG,"INTENT: " + mIntent.toString());
        Bundle extras = mIntent.getExtras();
        Log.i(TAG,"EXTRAS: " + extras);
        // A "flag" of "0" means no event. Any other value is treated as a unit code and passed to
        // mostrarEvento. Notifications built by UDPClient put the unit code into this extra.
        if (extras != null) {
            String dato;

            dato = extras.getString("flag");
            Log.i(TAG,"DATO: " + dato );
            if("0".compareToIgnoreCase(dato) == 0){
                Log.i(TAG,"No hace nada");
            }else {
                mostrarEvento(dato);
                Log.i(TAG,"Entro flag");
            }
        }

        // Draws the map and starts the first fetch. Its UI callback, initLista, needs
        // unidadesListView, which initWidgets assigns next; the callback cannot run before
        // onCreate ends.
        initServices();


        initWidgets();


        // Starts the background loop. Its first send happens only after its first two-minute
        // sleep.
        actualizar2min();


        // Binds port 4500 with address reuse and an 8000 ms receive timeout. The timeout makes
        // receive throw periodically; UDPClient's loop catches that and waits again. UDPClient
        // reads Common.DGSocket, so the socket must exist before execute. If binding throws
        // SocketException, no listener is started.
        try{
            Common.DGSocket = new DatagramSocket(4500);
            Common.DGSocket.setReuseAddress(true);
            Common.DGSocket.setSoTimeout(8000);
            new UDPClient().execute();
        }catch(SocketException e){
            Log.i(TAG,"ERROR UDPCLIENT: " + e.toString());
        }

        //Notificacion
        ctx = this;
        mgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
    }
    /**
     * Fetches one unit by code off the UI thread, then shows it on the UI thread. The code is
     * stored in nCodUniG because both steps, and the id parse in mostrarDatosUnidad, read it from
     * there.
     */
    public void mostrarEvento(String nCod) {

        nCodUniG = nCod;
        new Thread(new Runnable() {
            @Override
            public void run() {

                sincronizarDatosUnidad(nCodUniG);

                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mostrarDatosUnidad();
                    }
                });
            }
        }).start();
    }
    /**
     * Stores the raw response in response1 for mostrarDatosUnidad. If the call throws, an alert is
     * posted to the UI thread and response1 keeps whatever value it held before, which
     * mostrarDatosUnidad then parses.
     */
    public void sincronizarDatosUnidad(String nCod){
        Log.d("Lista","UNIDAD: " + nCod);
        try {
            JSONParser service = new JSONParser();
            response1 = service.getResponse("http://203.0.113.10:2021/WebServicePrileren/listardatosUnidades/" + nCod);
            Log.d(TAG,"URL: http://203.0.113.10:2021/WebServicePrileren/listardatosUnidades/" + nCod);
            Log.d(TAG,"response1: "+response1);

        } catch (Exception e) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("El servidor no esta activo");
                    builder.setMessage("Hubo un error al conectar al Servidor, revise que este conectado a la red correcta.").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

    }
    /**
     * Parses response1 as a JSON array and reads each element's "codigo" and pipe-joined "placa"
     * field. Only the last element's fields survive in product, and they become the single unit
     * shown. It replaces the contents of unidades with that unit, clears the map, draws its marker
     * with no click listener and zooms to level 18. JSON errors raise an alert; any other
     * exception is only logged.
     */
    public void mostrarDatosUnidad(){

        try{
            JSONArray entrada = new JSONArray(response1);
            for(int i = 0; i < entrada.length();i++){
                JSONObject objeto = entrada.getJSONObject(i);
                codigos = objeto.getString("codigo");
                datos = objeto.getString("placa");
                // split takes a regex, so the pipe is escaped; an unescaped "|" would split
                // between every character. Example: "A|-12.5|-77.0|<date>" gives name "A",
                // latitude -12.5, longitude -77.0, and a date in yyyy-MM-dd HH:mm:ss form.
                product = datos.split("\\|");
                Log.d(TAG, "codigos: " + codigos);
                Log.d(TAG, "Nombre: " + product[0]);
                Log.d(TAG, "Lat: " + product[1]);
                Log.d(TAG, "Long: " + product[2]);
                Log.d(TAG,"Fecha: "+product[3]);
            }
            UnidadVO nuevo = new UnidadVO();

            // The id comes from the flag code, so the code must be a decimal integer. Otherwise
            // NumberFormatException reaches the generic catch, which only logs it.
            nuevo.setId(Integer.parseInt(nCodUniG));
            Log.d(TAG, "ID: " + nCodUniG);
            LatLng latLng = new LatLng(Double.parseDouble(product[1]), Double.parseDouble(product[2]));
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // A date that fails to parse is printed and skipped, and drawing continues.
            try {
                nuevo.setFecha(df.parse(product[3]));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            nuevo.setNombre(product[0]);
            nuevo.setUltimaPosicion(latLng);

            mapa.setOnMarkerClickListener(null);
            mapa.clear();
            mapa.setPadding(0, 0, 0, 0);

            // Anchor (0.5, 1.0) puts the bitmap's bottom centre on the coordinate, where
            // obtenerIcono draws its arrow.
            Marker marker = mapa.addMarker(new MarkerOptions().position(nuevo.getUltimaPosicion()).icon(obtenerIcono(nuevo)).anchor(0.5f, 1.0f));
            Log.d(TAG,"10");
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18);
            mapa.animateCamera(cameraUpdate);
            // markerMap is not recreated here, so the new entry is added beside any earlier ones.
            unidades.clear();
            unidades.add(nuevo);

            aparecer(botonInfo);

            markerMap.put(marker, nuevo);

        }catch(JSONException e){
            Log.d(TAG,e.toString());
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Error en el webService");
                    builder.setMessage("Hubo un error al conectar al Servidor, revise que este conectado a la red correcta.").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        }catch(Exception e){
            Log.d(TAG,"ERROR 5 "+e.toString());
        }
    }

    //Envia la trama del usuario cada 2 minutos
    public void actualizar2min(){

        hiloTrama = new Thread(new Runnable() {

            @Override
            public void run() {
                while(!Thread.currentThread().isInterrupted()){
                    enviarTrama();

                }



            }
        });
        hiloTrama.start();
    }


    /**
     * Sleeps 120000 ms (two minutes), then posts to the UI thread, which reads the user id from
     * preferences (default "-1", parsed to -1) and starts a ConexionUDPID runnable on a new
     * thread. A non-numeric stored id makes parseInt throw, and the exception is only logged.
     */
    public void enviarTrama(){
        try{
            try {
                Thread.sleep(120000);
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try{
                            Log.d(TAG,"ENVIO");
                            String idUsuario = prefs.getString(Common.PREFERENCIAS_ID_USUARIO, "-1");
                            new Thread(new ConexionUDPID(ctx, Integer.parseInt(idUsuario))).start();


                        }catch(Exception e){
                            Log.d(TAG,e.toString());
                        }

                    }
                });

            } catch (InterruptedException e) {
                Log.d(TAG, e.toString());
                // Catching InterruptedException clears the thread's interrupt status. Setting it
                // again is what lets the while check in actualizar2min see the interrupt and stop;
                // without it the loop would keep going after onDestroy.
                Thread.currentThread().interrupt();
            }
        }catch(Exception e){
            Log.d(TAG,e.toString());
        }

    }

    /**
     * Inflates the menu. The action bar icon is set only on API levels above ICE_CREAM_SANDWICH.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        //SOLO EN VERSIONES POSTERIORES A ICE CREAM SANDWICH
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActionBar().setIcon(R.drawable.prileren);
        }

        return true;
    }




    /**
     * The search item toggles the list panel: a visible panel is hidden, otherwise the fleet list
     * is reloaded into the ListView and the panel is shown. The "all" item redraws every loaded
     * unit, and refresh refetches units and fleets.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:

                if(containerListView.getVisibility() == View.VISIBLE){
                    esconderContainerLista();
                }else{
                    cargarFlotas();
                    mostrarContainerLista();
                }
                return true;
            case R.id.menu_all:
                mostrarTodos();
                return true;
            case R.id.menu_refresh:
                actualizar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fades the panel out over 350 ms. It becomes INVISIBLE only when the animation ends, so the
     * fade stays visible while it plays.
     */
    private void esconderContainerLista() {
        YoYo.with(Techniques.FadeOutLeft)
                .duration(350)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        containerListView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Toast.makeText(MainActivity.this, "canceled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(containerListView);
    }

    /**
     * Fades the panel in over 350 ms. It is made VISIBLE at animation start; otherwise the fade
     * would play on a view that cannot be seen.
     */
    private void mostrarContainerLista() {
        YoYo.with(Techniques.FadeInLeft)
                .duration(350)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        containerListView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Toast.makeText(MainActivity.this, "canceled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(containerListView);
    }

    /**
     * Refetches units, then fleets, one after the other on one background thread, and redraws
     * everything with mostrarTodos once both have finished. The progress dialog cannot be
     * cancelled and is dismissed in that same UI callback.
     */
    public void actualizar() {

        final ProgressDialog myPd_ring = ProgressDialog.show(this, "Actualizar:", "Actualizando...", true);
        myPd_ring.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {

                obtenerunidadesDeWebService();
                obtenerflotasDeWebService();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mostrarTodos();
                        if (myPd_ring != null && myPd_ring.isShowing()) {
                            myPd_ring.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Looks up every view the activity uses, so it must run before any method touches these
     * fields. The navigation and command buttons start hidden until a unit is chosen.
     */
    private void initWidgets() {
        initTextBusqueda();


            containerListView = (LinearLayout) findViewById(R.id.containerListViewUnidades);
            containerInfo = (ScrollView) findViewById(R.id.containerInfo);
            botonMasPuntos = (Button) findViewById(R.id.buttonPuntos);
            botonAntes = (Button) findViewById(R.id.buttonAntes);
            botonDespues = (Button) findViewById(R.id.buttonDespues);
            botonEnviarComando = (Button) findViewById(R.id.buttonComando);
            botonInfo = (Button) findViewById(R.id.buttonInfo);

            unidadesListView = (ListView) findViewById(R.id.listViewUnidades);

            Log.d("WIDGETS","1");
            textViewVelocidad = (TextView) findViewById(R.id.textViewVelocidad);
            textViewMotor = (TextView) findViewById(R.id.textViewMotor);
            textViewMovilizado = (TextView) findViewById(R.id.textViewMovilizado);
            textViewPestillos = (TextView) findViewById(R.id.textViewPestillos);
            textViewReferencia = (TextView) findViewById(R.id.textViewReferencia);
        Log.d("WIDGETS","2");

            botonAntes.setText("<<");
            botonDespues.setText(">>");

        Log.d("WIDGETS","3");

            //OCULTANDO
            botonMasPuntos.setVisibility(View.INVISIBLE);
            botonAntes.setVisibility(View.INVISIBLE);
            botonDespues.setVisibility(View.INVISIBLE);
            botonEnviarComando.setVisibility(View.INVISIBLE);
        Log.d("WIDGETS", "4");
    }

    /**
     * Rebinds the shared ListView to the fleet adapter. Tapping a fleet fetches that fleet's units
     * and rebinds the same ListView to them, giving a two-level list in one view.
     */
    private void cargarFlotas() {
        AdapterFlotas adapter = new AdapterFlotas(flotas, this);
        unidadesListView.setAdapter(adapter);
        unidadesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FlotaVO flotaVO = (FlotaVO) parent.getItemAtPosition(position);
                int idFlota = flotaVO.getId();
                initListaUnidades(idFlota);
            }
        });
    }

    /**
     * Fetches the fleet's units off the UI thread, then shows them in the ListView. Tapping one
     * shows it on the map and hides the panel.
     */
    private void initListaUnidades(final int idFlota) {
        // la lista de unidades cambia: la unidad elegida ya no está en ella
        esconderBotones();
        new Thread(new Runnable() {
            @Override
            public void run() {
                obtenerunidadesFlotaDeWebService(idFlota);

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdapterUnidades adapter = new AdapterUnidades(unidades, MainActivity.this);
                        unidadesListView.setAdapter(adapter);
                        unidadesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                UnidadVO unidadVO = (UnidadVO) parent.getItemAtPosition(position);
                                mostrarUnidad(unidadVO);
                                esconderContainerLista();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the five unit buttons at once, without animation.
     */
    private void esconderBotones() {
        botonMasPuntos.setVisibility(View.INVISIBLE);
        botonAntes.setVisibility(View.INVISIBLE);
        botonDespues.setVisibility(View.INVISIBLE);
        botonEnviarComando.setVisibility(View.INVISIBLE);
        botonInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces unidades with the given fleet's units, sending the session cookie. It parses the
     * same fields as obtenerunidadesDeWebService. unidades is empty while the request runs. If an
     * element fails to parse, the loop stops and the units already added are kept.
     */
    private void obtenerunidadesFlotaDeWebService(int idFlota) {
        unidades = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date actual = Calendar.getInstance().getTime();

        JSONParser service = new JSONParser();
        String response = service.getResponse("http://203.0.113.10:2021/WebServicePrileren/devolverunidadesporflotaultimatransmision/" + idFlota, Common.COOKIE);

        // A session-expired reply routes to cerrarAplicacion, and unidades is left empty.
        if (response.equalsIgnoreCase("expiro\n")) {
            cerrarAplicacion();
        } else {
            try {
                JSONArray entrada = new JSONArray(response);
                for (int i = 0; i < entrada.length(); i++) {
                    UnidadVO nuevo = new UnidadVO();
                    JSONObject objeto = entrada.getJSONObject(i);
                    nuevo.setId(objeto.getInt("id"));
                    nuevo.setNombre(objeto.getString("nombre"));
                    nuevo.setFecha(df.parse(objeto.getString("fecha")));
                    // hace holds whole minutes since the last fix, using integer division.
                    // Example: a fix 150 s old gives 150000 / 60000 = 2. A fix dated in the future
                    // gives a negative value.
                    nuevo.setHace((int) ((actual.getTime() - nuevo.getFecha().getTime()) / (1000 * 60)));
                    nuevo.setUltimaPosicion(new LatLng(objeto.getDouble("latitud"), objeto.getDouble("longitud")));
                    nuevo.setKey(objeto.getString("key"));
                    // orden equals the index in unidades, and mostrarUnidad copies it into
                    // seleccionado.
                    nuevo.setOrden(i);
                    nuevo.setMarcagps(objeto.getString("marcaGPS"));
                    nuevo.setcNroGps(objeto.getString("cNroGps"));
                    unidades.add(nuevo);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The single-unit view. It restores the full unit list in the adapter, which drops any search
     * filter, selects the unit and resets the history cursor. It then shows the action buttons,
     * redraws the map with the unit's marker, one red square per history point and a line through
     * them, and moves the camera to fit them. cargarMasPuntos calls it again after extra history
     * arrives.
     */
    private void mostrarUnidad(UnidadVO unidadVO) {
        hideKeyboard();

        Log.d("Lista", "Nombre: " + unidadVO.getNombre());
        Log.d("Lista", "Marca: " + unidadVO.getMarcagps());

        textBusqueda.setText("");

        setTitle(unidadVO.getNombre());

        AdapterUnidades adapter = new AdapterUnidades(unidades, this);
        unidadesListView.setAdapter(adapter);


        seleccionado = unidadVO.getOrden();
        puntoSeleccionado = 0;

        // Each button flips in only if it is hidden, so an already visible button does not replay
        // the animation.
        if (botonMasPuntos.getVisibility() == View.INVISIBLE)
            aparecer(botonMasPuntos);
        if (botonEnviarComando.getVisibility() == View.INVISIBLE)
            aparecer(botonEnviarComando);
        if (botonInfo.getVisibility() == View.INVISIBLE)
            aparecer(botonInfo);

        // The << and >> buttons are shown only when the unit has history. Only botonAntes is
        // checked because both buttons are always toggled together.
        if (unidadVO.getPosiciones().size() > 0) {
            if (botonAntes.getVisibility() == View.INVISIBLE) {

                aparecer(botonAntes);
                aparecer(botonDespues);
            }
        } else {
            desaparecer(botonAntes);
            desaparecer(botonDespues);
        }
        // Fresh maps and marker list, because mapa.clear below removes every old marker, which
        // would leave old keys pointing at nothing.
        markerMap = new HashMap<>();
        markerPuntos = new HashMap<>();
        puntosMarker = new ArrayList<>();

        // With no listener, tapping falls back to the map's default behaviour. History markers
        // carry their time string as title, so a tap shows that time.
        mapa.setOnMarkerClickListener(null);
        mapa.clear();
        mapa.setPadding(0, 0, 0, 0);

        Marker marker = mapa.addMarker(new MarkerOptions().position(unidadVO.getUltimaPosicion())
                .icon(obtenerIcono(unidadVO)).anchor(0.5f, 1.0f));
        markerMap.put(marker, unidadVO);

        // The line starts at the last position and then follows posiciones in list order, drawn 8
        // px wide in red.
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.add(unidadVO.getUltimaPosicion());
        lineOptions.width(8);
        lineOptions.color(Color.RED);

        LatLngBounds.Builder builder = LatLngBounds.builder();
        int n = unidadVO.getPosiciones().size();

        builder.include(unidadVO.getUltimaPosicion());

        // Each history point widens the bounds, extends the line and gets a marker. markerPuntos
        // and puntosMarker both record it under index i so they stay aligned with posiciones.
        for (int i = 0; i < n; i++) {

            builder.include(unidadVO.getPosiciones().get(i));
            lineOptions.add(unidadVO.getPosiciones().get(i));

            Marker mark = mapa.addMarker(new MarkerOptions().position(unidadVO.getPosiciones().get(i))
                    .icon(obtenerIconoPunto(unidadVO.getPosiciones().get(i))).anchor(0.5f, 1.0f).title(unidadVO.getHorasPosiciones().get(i)));
            markerPuntos.put(mark, i);
            puntosMarker.add(mark);
        }

        mapa.addPolyline(lineOptions);


        // The camera fits bounds only when there are at least two history points. Example: one
        // point gives 1 - 1 = 0, so the camera instead animates to zoom 17 on the last position.
        if ((unidadVO.getPosiciones().size() - 1) > 0) {
            LatLngBounds bounds = builder.build();

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // 70 dp of padding converted to pixels and rounded down.
            int padding = (int) Math.floor(obtenerPX(70));

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mapa.moveCamera(cameraUpdate);
        } else {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(unidadVO.getUltimaPosicion())
                    .zoom(17)
                    .bearing(0)
                    .tilt(0)
                    .build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mapa.animateCamera(cameraUpdate);
        }
    }

    /**
     * Binds the full unidades list and its click handler. The handler reads the item through
     * parent.getItemAtPosition, so it still picks the right unit after buscarEnListaUsuarios swaps
     * in a filtered adapter.
     */
    private void initLista() {
        AdapterUnidades adapter = new AdapterUnidades(unidades, this);
        unidadesListView.setAdapter(adapter);
        unidadesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UnidadVO unidadVO = (UnidadVO) parent.getItemAtPosition(position);
                mostrarUnidad(unidadVO);
                esconderContainerLista();
            }
        });
    }

    /**
     * Sets up the map first so later drawing has mapa. It then loads preferences and fetches units
     * and then fleets on a background thread, and fills the list on the UI thread when the fetch
     * is done. The spinner dialog cannot be cancelled and is dismissed in that UI callback.
     */
    private void initServices() {
        initMapa();

        prefs = getSharedPreferences(
                "uvi", MODE_PRIVATE);
        nombreUsuario = "Demo";

        final ProgressDialog myPd_ring = new ProgressDialog(MainActivity.this);
        myPd_ring.setTitle("Actualizando.");
        myPd_ring.setMessage("Actualizando ubicación de Unidades");
        myPd_ring.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myPd_ring.setProgress(0);
        myPd_ring.setMax(20);
        myPd_ring.show();
        Log.i(TAG,"Entro init services");
        myPd_ring.setCancelable(false);
        if(myPd_ring.isShowing())
            myPd_ring.dismiss();
        myPd_ring.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                obtenerunidadesDeWebService();
                obtenerflotasDeWebService();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initLista();
                        if (myPd_ring != null && myPd_ring.isShowing()) {
                            myPd_ring.dismiss();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Replaces flotas with the fleets from the service, reading floId, floNombre and key, and
     * setting orden to the array index. A parse error stops the loop and keeps the fleets already
     * added.
     */
    private void obtenerflotasDeWebService() {
        flotas = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date actual = Calendar.getInstance().getTime();

            String response = new JSONParser().getResponse("http://203.0.113.10:2021/WebServicePrileren/devolverflotas", Common.COOKIE);

        if (response.equalsIgnoreCase("expiro\n")) {
            cerrarAplicacion();
        } else {
            try {
                JSONArray entrada = new JSONArray(response);
                for (int i = 0; i < entrada.length(); i++) {
                    FlotaVO nuevo = new FlotaVO();
                    JSONObject objeto = entrada.getJSONObject(i);
                    nuevo.setId(objeto.getInt("floId"));
                    nuevo.setNombre(objeto.getString("floNombre"));
                    nuevo.setKey(objeto.getString("key"));
                    nuevo.setOrden(i);
                    flotas.add(nuevo);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Click handler that toggles the info panel. When opening, it fetches detail for the selected
     * unit at the current history point, then fills the five text views from the first InfoVO. On
     * an empty result it shows a toast and blank fields. The panel flips in either way, after the
     * dialog closes.
     */
    public void info(View view) {

        if (containerInfo.getVisibility() == View.INVISIBLE) {

            final ProgressDialog myPd_ring = ProgressDialog.show(MainActivity.this, "Cargando Información:", "Cargando...", true);
            myPd_ring.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    obtenerInfo();

                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {


                            if (info != null && info.size() > 0) {
                                textViewVelocidad.setText(String.valueOf(info.get(0).getVelocidad()) + " Km/h");
                                textViewMotor.setText(String.valueOf(info.get(0).getEstadoMotor()));
                                textViewMovilizado.setText(String.valueOf(info.get(0).getInmovilizado()));
                                textViewPestillos.setText(String.valueOf(info.get(0).getPestillos()));
                                textViewReferencia.setText(String.valueOf(info.get(0).getReferencia()));
                            } else {
                                Toast.makeText(MainActivity.this, "Error al Cargar la Información.", Toast.LENGTH_LONG).show();
                                textViewVelocidad.setText("");
                                textViewMotor.setText("");
                                textViewMovilizado.setText("");
                                textViewPestillos.setText("");
                                textViewReferencia.setText("");
                            }

                            if (myPd_ring != null && myPd_ring.isShowing())
                                myPd_ring.dismiss();

                            aparecer(containerInfo);
                        }
                    });
                }
            }).start();
        } else {
            desaparecer(containerInfo);
        }


    }

    /**
     * Converts density-independent pixels to pixels using the display metrics. Example: at density
     * 2.0, 70 dp gives 140.0 and 110 dp gives 220.0.
     */
    private float obtenerPX(int heightX) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                heightX,
                r.getDisplayMetrics());
        return px;
    }


    /**
     * Redraws the given units, like mostrarTodos, when the search box is emptied. It differs in
     * three ways: buttons hide instantly, padding is 110 dp, and after fitting it sets map padding
     * and zooms out one level so markers clear the edges. A null list restarts the activity by
     * launching its own intent and finishing this instance.
     */
    private void mostrarAlgunos(List<UnidadVO> unidades) {
        if(unidades != null){
        setTitle("");

        botonMasPuntos.setVisibility(View.INVISIBLE);
        botonAntes.setVisibility(View.INVISIBLE);
        botonDespues.setVisibility(View.INVISIBLE);
        botonEnviarComando.setVisibility(View.INVISIBLE);
        botonInfo.setVisibility(View.INVISIBLE);

        mapa.clear();

        // At 300 or more units the map stays cleared and no markers or click listener are added.
        // mostrarTodos applies the same cap.
        if (unidades.size() < 300) {

            mapa.setOnMarkerClickListener(null);

            markerMap = new HashMap<>();
            markerPuntos = new HashMap<>();

            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (int i = 0; i < unidades.size(); i++) {
                if (!nombreUsuario.equalsIgnoreCase(unidades.get(i).getNombre())) {
                    Marker marker = mapa.addMarker(new MarkerOptions().position(unidades.get(i).getUltimaPosicion())
                            .icon(obtenerIcono(unidades.get(i))).anchor(0.5f, 1.0f));
                    markerMap.put(marker, unidades.get(i));
                }

                // Every unit widens the bounds, including the one skipped for nombreUsuario.
                builder.include(unidades.get(i).getUltimaPosicion());
            }

            if (unidades.size() > 0) {
                LatLngBounds bounds = builder.build();
                Display display = getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                int padding = (int) Math.floor(obtenerPX(110));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                mapa.moveCamera(cameraUpdate);
                mapa.setPadding(padding, padding, 0, padding);
                // Reads the zoom that moveCamera just set and animates one level out. Example: a
                // fitted zoom of 12.4 becomes 11.4.
                mapa.animateCamera(CameraUpdateFactory.zoomTo(mapa.getCameraPosition().zoom - 1));
            }

            // A tap on a unit marker looks the unit up in markerMap, shows it and hides the list
            // panel. Returning false keeps the map's default tap behaviour as well.
            mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    UnidadVO unidadVO = markerMap.get(marker);
                    mostrarUnidad(unidadVO);
                    esconderContainerLista();
                    return false;
                }
            });
        }
        }else{
            startActivity(getIntent());

            finish();

        }
    }

    /**
     * Replaces unidades with every unit's last transmission, sending the session cookie. Each
     * element supplies id, nombre, fecha, position, key, marcaGPS and cNroGps, and orden is set to
     * its array index. A parse error stops the loop and keeps the units already added.
     */
    private void obtenerunidadesDeWebService() {
        unidades = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date actual = Calendar.getInstance().getTime();

        JSONParser service = new JSONParser();
        String response = service.getResponse("http://203.0.113.10:2021/WebServicePrileren/devolverunidadesultimatransmision", Common.COOKIE);

        if (response.equalsIgnoreCase("expiro\n")) {
            cerrarAplicacion();
        } else {
            try {
                JSONArray entrada = new JSONArray(response);
                for (int i = 0; i < entrada.length(); i++) {

                    UnidadVO nuevo = new UnidadVO();
                    JSONObject objeto = entrada.getJSONObject(i);
                    nuevo.setId(objeto.getInt("id"));
                    nuevo.setNombre(objeto.getString("nombre"));
                    nuevo.setFecha(df.parse(objeto.getString("fecha")));
                    // Minutes since the last fix, truncated by integer division, as in the fleet
                    // variant.
                    nuevo.setHace((int) ((actual.getTime() - nuevo.getFecha().getTime()) / (1000 * 60)));
                    nuevo.setUltimaPosicion(new LatLng(objeto.getDouble("latitud"), objeto.getDouble("longitud")));
                    nuevo.setKey(objeto.getString("key"));
                    nuevo.setOrden(i);
                    nuevo.setMarcagps(objeto.getString("marcaGPS"));
                    nuevo.setcNroGps(objeto.getString("cNroGps"));
                    unidades.add(nuevo);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Click handler for the command button.
     */
    public void mandarComando(View view) {
        crearDialogoComando();
    }

    /**
     * Builds the command dialog for the selected unit's GPS brand. The brand is matched exactly
     * and case-sensitively against three strings; any other brand opens no dialog. Each branch
     * keeps parallel arrays of labels and keys, and the spinner position num indexes both.
     * Confirming then calls that brand's sender. The command dialog closes as soon as the
     * confirmation appears, so cancelling the confirmation returns straight to the map.
     */
    private void crearDialogoComando() {

        //obtener la marca del GPS de la unidad

        Log.d("Lista", "Marca del GPS: " + unidades.get(seleccionado).getMarcagps());

        if (unidades.get(seleccionado).getMarcagps().compareTo("Ruptela") == 0) {

            final String[] comandos = {"Inmovilizar", "Movilizar", "Abrir Pestillos", "Cerrar Pestillos", "Reiniciar GPS"};
            // claves[i] is the key sent for comandos[i], so the two arrays must stay the same
            // length and order.
            final String[] claves = {"1080700", "1080701", "1080702", "1080703", "1080704"};
            Log.d("Lista", "ENTRO RUPTELA");

            dialogoComando = new Dialog(MainActivity.this);
            dialogoComando.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoComando.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogoComando.setCancelable(false);
            dialogoComando.setContentView(R.layout.dialogo_enviar_comando);

            final Spinner comando = (Spinner) dialogoComando.findViewById(R.id.spinnerComando);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, comandos);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            comando.setAdapter(adapter);


            Button btncancela = (Button) dialogoComando.findViewById(R.id.btncancela);
            Button btnagrega = (Button) dialogoComando.findViewById(R.id.btnagrega);

            btncancela.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialogoComando.dismiss();
                }
            });
            btnagrega.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int num = comando.getSelectedItemPosition();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Envio de Comandos");
                    builder.setMessage("¿Desea enviar el comando de: " + comandos[num].toUpperCase() + " ? ").setCancelable(false)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("Lista", "ENTRO SOLO PA RUPTELA: " + unidades.get(seleccionado).getMarcagps());
                                    envioDeComandoWebServiceRuptela(claves[num]);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    confirmacionDialog = builder.create();
                    confirmacionDialog.show();
                    dialogoComando.dismiss();
                }
            });
            dialogoComando.show();

        }else if(unidades.get(seleccionado).getMarcagps().compareTo("Suntech") == 0) {

            final String[] comandosSuntech = {"Inmovilizar", "Movilizar", "Reiniciar GPS"};
            // Keys for the second brand's three labels, in the same order as the labels.
            final String[] clavesSuntech = {"102", "103", "-1"};
            Log.d("Lista", "ENTRO SUNTECH");

            Log.d("Lista", comandosSuntech[0]);
            Log.d("Lista", comandosSuntech[1]);
            Log.d("Lista", comandosSuntech[2]);

            dialogoComando = new Dialog(MainActivity.this);
            dialogoComando.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoComando.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogoComando.setCancelable(false);
            dialogoComando.setContentView(R.layout.dialogo_enviar_comando);

            final Spinner comandoSuntech = (Spinner) dialogoComando.findViewById(R.id.spinnerComando);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, comandosSuntech);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            comandoSuntech.setAdapter(adapter);

            Button btncancela = (Button) dialogoComando.findViewById(R.id.btncancela);
            Button btnagrega = (Button) dialogoComando.findViewById(R.id.btnagrega);

            btncancela.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialogoComando.dismiss();
                }
            });
            btnagrega.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int num = comandoSuntech.getSelectedItemPosition();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Envio de Comandos");
                    builder.setMessage("¿Desea enviar el comando de:   " + comandosSuntech[num].toUpperCase() + " ? ").setCancelable(false)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("Lista","MARCA: "+unidades.get(seleccionado).getMarcagps());
                                    Log.d("Lista","claves[num]: "+clavesSuntech[num]);
                                    envioDeComandoWebServiceSuntech(clavesSuntech[num]);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    confirmacionDialog = builder.create();
                    confirmacionDialog.show();
                    dialogoComando.dismiss();
                }
            });
            dialogoComando.show();
        }else if(unidades.get(seleccionado).getMarcagps().compareTo("Cellocator") == 0) {


            final String[] comandos = {"Inmovilizar", "Movilizar", "Abrir Pestillos", "Cerrar Pestillos", "Reiniciar GPS"};
            // In the third brand's keys "21" appears twice, so its sender receives the label as
            // well to tell the two apart.
            final String[] claves = {"21", "21", "29", "22", "-1"};
            Log.d("Lista", "ENTRO CELLOCATOR");

            dialogoComando = new Dialog(MainActivity.this);
            dialogoComando.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoComando.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogoComando.setCancelable(false);
            dialogoComando.setContentView(R.layout.dialogo_enviar_comando);

            final Spinner comando = (Spinner) dialogoComando.findViewById(R.id.spinnerComando);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, comandos);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            comando.setAdapter(adapter);


            Button btncancela = (Button) dialogoComando.findViewById(R.id.btncancela);
            Button btnagrega = (Button) dialogoComando.findViewById(R.id.btnagrega);

            btncancela.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialogoComando.dismiss();
                }
            });
            btnagrega.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int num = comando.getSelectedItemPosition();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Envio de Comandos");
                    builder.setMessage("¿Desea enviar el comando de: " + comandos[num].toUpperCase() + " ? ").setCancelable(false)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d("Lista", "ENTRO SOLO PA CELLOCATOR: " + unidades.get(seleccionado).getMarcagps());
                                    envioDeComandoWebServiceCellocator(claves[num], comandos[num]);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    confirmacionDialog = builder.create();
                    confirmacionDialog.show();
                    dialogoComando.dismiss();
                }
            });
            dialogoComando.show();

        }
    }

    /**
     * Copies brand and GPS number from the selected unit on the UI thread before starting the
     * thread. A later change to seleccionado cannot alter a request already in flight. The key
     * picks the URL path suffix; the reply is checked on the UI thread, and success or failure is
     * reported in a toast.
     */
    private void envioDeComandoWebServiceRuptela(final String key) {
        final ProgressDialog myPd_ring = ProgressDialog.show(this, "Enviar Comando:", "Enviando...", true);
        myPd_ring.setCancelable(false);
        Log.d("Lista", "key: " + key);
        Log.d("Lista", "Nombre: " + unidades.get(seleccionado).getNombre());
        Log.d("Lista", "Marca: " + unidades.get(seleccionado).getMarcagps());
        Log.d("Lista", "NroGps: " + unidades.get(seleccionado).getcNroGps());
        final String Marca = unidades.get(seleccionado).getMarcagps();
        final String NroGps = unidades.get(seleccionado).getcNroGps();
        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONParser service = new JSONParser();

                try {

                    // Each key appends a different pair of path segments after brand and GPS
                    // number. A key matching no branch sends nothing.
                    if (key.compareTo("1080700") == 0) {
                        //INMOVILIZAR
                        Log.d("Lista","Inmovilizar");
                        Log.i("Lista","http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/1");
                        ResultadoRuptela = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/1");

                    } else if (key.compareTo("1080701") == 0) {
                        //MOVILIZAR
                        Log.d("Lista", "Movilizar");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/0");
                        ResultadoRuptela = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/0");

                    } else if (key.compareTo("1080702") == 0) {
                        //ABRIR PESTILLOS
                        Log.d("Lista", "Abrir Pestillos");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/1");
                        ResultadoRuptela = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/1");


                    } else if (key.compareTo("1080703") == 0) {
                        //CERRAR PESTILLOS
                        Log.d("Lista", "Cerrar Pestillos");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/0");
                        ResultadoRuptela = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/0");


                    } else if (key.compareTo("1080704") == 0) {
                        //REINICIAR GPS
                        Log.d("Lista", "Reiniciar GPS");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/-1/1");
                        ResultadoRuptela = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/-1/1");

                    }

                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Strips all whitespace, inner spaces included, before the
                            // case-insensitive comparison. Example: " success\n" becomes "success"
                            // and counts as success.
                            ResultadoRuptela = ResultadoRuptela.replaceAll("\\s", "");
                            Log.d("Lista", "Resultado: " + ResultadoRuptela + "/");
                            Log.d("Lista", "Resultado: " + ResultadoRuptela + "/");
                            Log.d("Lista", "Resultado1: " + ResultadoRuptela.equals("SUCCESS"));
                            Log.d("Lista", "Resultado1: " + ResultadoRuptela.equalsIgnoreCase("SUCCESS"));
                            Log.d("Lista", "Resultado2: " + ResultadoRuptela.compareToIgnoreCase("SUCCESS"));
                            Log.d("Lista", "Resultado3: " + ResultadoRuptela.compareTo("SUCCESS"));
                            if (ResultadoRuptela.compareToIgnoreCase("SUCCESS") == 0) {
                                Toast.makeText(MainActivity.this, "Se envió el comando correctamente", Toast.LENGTH_LONG).show();
                                myPd_ring.dismiss();
                            } else {
                                Toast.makeText(MainActivity.this, "No se pudo enviar el Comando comuniquese con el CCMF al numero 080000000.", Toast.LENGTH_LONG).show();
                                myPd_ring.dismiss();

                            }


                        }
                    });


                    myPd_ring.dismiss();
                } catch (Exception e) {
                    Log.d("Lista", "Error: " + e.toString());
                    myPd_ring.dismiss();
                }
            }
        }).start();

    }

    /**
     * Same flow as the first brand's sender, with three keys, and the result is stored in
     * ResultadoSuntech.
     */
    private void envioDeComandoWebServiceSuntech(final String key) {
        final ProgressDialog myPd_ring = ProgressDialog.show(this, "Enviar Comando:", "Enviando...", true);
        myPd_ring.setCancelable(false);
        Log.d("Lista", "key: " + key);
        Log.d("Lista", "Nombre: " + unidades.get(seleccionado).getNombre());
        Log.d("Lista", "Marca: " + unidades.get(seleccionado).getMarcagps());
        Log.d("Lista", "NroGps: " + unidades.get(seleccionado).getcNroGps());
        final String Marca = unidades.get(seleccionado).getMarcagps();
        final String NroGps = unidades.get(seleccionado).getcNroGps();
        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONParser service = new JSONParser();

                try {

                    // Keys "102", "103" and "-1" each choose their own suffix; any other key sends
                    // nothing.
                    if(key.compareTo("102") == 0){
                        //INMOVILIZAR
                        Log.d("Lista", "Inmovilizar");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/1");
                        ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/1");

                    }else if(key.compareTo("103") == 0){
                        //MOVILIZAR
                        Log.d("Lista", "Movilizar");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/0");
                        ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/0");
                    }else if(key.compareTo("-1") == 0) {
                        //REINICIAR GPS
                        Log.d("Lista", "Reiniciar GPS");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/-1/1");
                        ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/-1/1");

                    }

                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            ResultadoSuntech = ResultadoSuntech.replaceAll("\\s", "");
                            Log.d("Lista", "Resultado: " + ResultadoSuntech + "/");
                            Log.d("Lista", "Resultado: " + ResultadoSuntech + "/");
                            Log.d("Lista", "Resultado1: " + ResultadoSuntech.equals("SUCCESS"));
                            Log.d("Lista", "Resultado1: " + ResultadoSuntech.equalsIgnoreCase("SUCCESS"));
                            Log.d("Lista", "Resultado2: " + ResultadoSuntech.compareToIgnoreCase("SUCCESS"));
                            Log.d("Lista", "Resultado3: " + ResultadoSuntech.compareTo("SUCCESS"));
                            if (ResultadoSuntech.compareToIgnoreCase("SUCCESS") == 0) {
                                Toast.makeText(MainActivity.this, "Se envió el comando correctamente", Toast.LENGTH_LONG).show();
                                myPd_ring.dismiss();
                            } else {
                                Toast.makeText(MainActivity.this, "No se pudo enviar el Comando comuniquese con el CCMF al numero 080000000.", Toast.LENGTH_LONG).show();
                                myPd_ring.dismiss();

                            }


                        }
                    });


                    myPd_ring.dismiss();
                } catch (Exception e) {
                    Log.d("Lista", "Error: " + e.toString());
                    myPd_ring.dismiss();
                }
            }
        }).start();
    }


    /**
     * Same flow as the other senders, except that each branch matches both key and label, because
     * key "21" serves two labels. The result is stored in ResultadoSuntech.
     */
    private void envioDeComandoWebServiceCellocator(final String key, final String comandos) {
        final ProgressDialog myPd_ring = ProgressDialog.show(this, "Enviar Comando:", "Enviando...", true);
        myPd_ring.setCancelable(false);
        Log.d("Lista", "key: " + key);
        Log.d("Lista", "comandos: " + comandos);
        Log.d("Lista","Nombre: "+unidades.get(seleccionado).getNombre());
        Log.d("Lista","Marca: "+unidades.get(seleccionado).getMarcagps());
        Log.d("Lista","NroGps: "+unidades.get(seleccionado).getcNroGps());
        final String Marca = unidades.get(seleccionado).getMarcagps();
        final String NroGps = unidades.get(seleccionado).getcNroGps();


        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONParser service = new JSONParser();

                try {

                    if(key.compareTo("21") == 0 && comandos.compareTo("Inmovilizar") == 0) {
                        //INMOVILIZAR
                        Log.d("Lista", "Inmovilizar");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/21/1");
                        ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/21/1");

                    }else if(key.compareTo("21") == 0 && comandos.compareTo("Movilizar") == 0){
                        //MOVILIZAR
                        Log.d("Lista", "Movilizar");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/21/0");
                        ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/21/0");
                    }else if(key.compareTo("29") == 0 && comandos.compareTo("Abrir Pestillos") == 0){
                        //ABRIR PESTILLOS
                        Log.d("Lista","Abrir Pestillos");
                        // For opening and closing locks, the length of the GPS number picks the
                        // suffix. Example: "1234567" (7 characters) takes the first request,
                        // "123456" (6) takes the second.
                        if (NroGps.length() > 6) {
                            Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/1");
                            ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/1");
                        }else{
                            Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/1");
                            ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/1");
                        }
                    }
                    else if(key.compareTo("22") == 0 && comandos.compareTo("Cerrar Pestillos") == 0){
                        //CERRAR PESTILLOS
                        Log.d("Lista","Cerrar Pestillos");
                        if (NroGps.length() > 6) {
                            Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/0");
                            ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/29/0");
                        }else{
                            Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/0");
                            ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/22/0");
                        }
                    }
                    else if(key.compareTo("-1") == 0 && comandos.compareTo("Reiniciar GPS") == 0){
                        //REINICIAR GPS
                        Log.d("Lista", "Reiniciar GPS");
                        Log.i("Lista", "http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/-1/1");
                        ResultadoSuntech = service.getResponse("http://203.0.113.10:2021/GPSServerRMI/enviocomando/" + Marca.toString() + "/" + NroGps.toString() + "/-1/1");

                    }

                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            ResultadoSuntech = ResultadoSuntech.replaceAll("\\s","");
                            Log.d("Lista","Resultado: "+ResultadoSuntech + "/");
                            Log.d("Lista", "Resultado: " + ResultadoSuntech + "/");
                            Log.d("Lista", "Resultado1: " + ResultadoSuntech.equals("SUCCESS"));
                            Log.d("Lista","Resultado1: "+ResultadoSuntech.equalsIgnoreCase("SUCCESS"));
                            Log.d("Lista","Resultado2: "+ResultadoSuntech.compareToIgnoreCase("SUCCESS"));
                            Log.d("Lista","Resultado3: "+ResultadoSuntech.compareTo("SUCCESS"));
                            if(ResultadoSuntech.compareToIgnoreCase("SUCCESS") == 0){
                                Toast.makeText(MainActivity.this, "Se envió el comando correctamente", Toast.LENGTH_LONG).show();
                                myPd_ring.dismiss();
                            }else{
                                Toast.makeText(MainActivity.this, "No se pudo enviar el Comando comuniquese con el CCMF al numero 080000000.", Toast.LENGTH_LONG).show();
                                myPd_ring.dismiss();

                            }



                        }
                    });


                    myPd_ring.dismiss();
                } catch (Exception e) {
                    Log.d("Lista","Error: "+ e.toString());
                    myPd_ring.dismiss();
                }
            }
        }).start();
    }




    /**
     * Dismisses any open command or confirmation dialog before the instance state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (dialogoComando != null && dialogoComando.isShowing()) {
            dialogoComando.dismiss();
        }

        if (confirmacionDialog != null && confirmacionDialog.isShowing()) {
            confirmacionDialog.dismiss();
        }

        super.onSaveInstanceState(bundle);
    }

    /**
     * Fetches history older than the given time and appends it to the unit. The time is the epoch
     * millis of the last stored hour string, or of fecha when there is no history. Each returned
     * fecha and coordinate go onto horasPosiciones and posiciones together, so index i of both
     * lists stays paired.
     */
    private void obtenerMasUbicacionesDeWebService(UnidadVO unidadVO) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long tiempo = 0;
        if (unidadVO.getPosiciones().size() > 0) {
            try {
                // Hour strings must match yyyy-MM-dd HH:mm:ss. One that fails to parse leaves
                // tiempo at 0, and that 0 is what the request sends.
                tiempo = df.parse(unidadVO.getHorasPosiciones().get(unidadVO.getHorasPosiciones().size() - 1)).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            tiempo = unidadVO.getFecha().getTime();
        }


        JSONParser service = new JSONParser();
        String response = service.getResponse("http://203.0.113.10:2021/WebServicePrileren/masubicaciones/" + unidadVO.getId() + "/" + tiempo, Common.COOKIE);
        if (response.equalsIgnoreCase("expiro\n")) {
            cerrarAplicacion();
        } else {
            try {
                JSONArray entrada = new JSONArray(response);
                for (int i = 0; i < entrada.length(); i++) {
                    JSONObject objeto = entrada.getJSONObject(i);
                    unidadVO.getHorasPosiciones().add(objeto.getString("fecha"));
                    unidadVO.getPosiciones().add(new LatLng(objeto.getDouble("latitud"), objeto.getDouble("longitud")));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the map from the layout fragment and animates to a fixed starting coordinate at zoom 5.
     * Any exception is only logged.
     */
    private void initMapa() {
        Log.i(TAG, "Entro mapa");
        try {
            mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            LatLng latLng = new LatLng(-9.785528, -74.904785);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(latLng)
                            .zoom(5).bearing(0).tilt(0).build());
            mapa.animateCamera(cameraUpdate);
        }catch (Exception e){
            Log.i(TAG,e.toString());
        }

    }

    /**
     * Shows every loaded unit: it flips out the unit buttons and info panel, clears the map, draws
     * one marker per unit and fits the camera with 70 dp padding. Padding is reset to 0 first
     * because mostrarPosicion and mostrarAlgunos leave padding set.
     */
    private void mostrarTodos() {

        setTitle("");

        desaparecer(botonMasPuntos);
        desaparecer(botonAntes);
        desaparecer(botonDespues);
        desaparecer(botonEnviarComando);
        desaparecer(botonInfo);
        desaparecer(containerInfo);

        mapa.clear();

        if (unidades.size() < 300) {

            mapa.setOnMarkerClickListener(null);

            markerMap = new HashMap<>();
            markerPuntos = new HashMap<>();

            mapa.setPadding(0, 0, 0, 0);

            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (int i = 0; i < unidades.size(); i++) {
                if (!nombreUsuario.equalsIgnoreCase(unidades.get(i).getNombre())) {

                    Marker marker = mapa.addMarker(new MarkerOptions().position(unidades.get(i).getUltimaPosicion())
                            .icon(obtenerIcono(unidades.get(i))).anchor(0.5f, 1.0f));
                    markerMap.put(marker, unidades.get(i));

                }

                builder.include(unidades.get(i).getUltimaPosicion());
            }

            // An empty list leaves the camera where it is, since LatLngBounds cannot be built from
            // no points.
            if (unidades.size() > 0) {
                LatLngBounds bounds = builder.build();
                Display display = getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                int padding = (int) Math.floor(obtenerPX(70));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                mapa.moveCamera(cameraUpdate);
            }

            mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    UnidadVO unidadVO = markerMap.get(marker);
                    mostrarUnidad(unidadVO);
                    esconderContainerLista();
                    return false;
                }
            });
        }


    }

    /**
     * Reserves 110 dp on the right of the map so the camera centres the target in the remaining
     * area, then animates to zoom 17 with a 70-degree tilt. Only the info window of the marker at
     * puntoSeleccionado is shown. When the cursor equals the history size, no index matches, so
     * every window is hidden.
     */
    private void mostrarPosicion(LatLng coordenada) {
        int padding = (int) Math.floor(obtenerPX(110));
        mapa.setPadding(0, 0, padding, 0);

        //TRANSICION CON ANIMACION
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(coordenada)
                .zoom(17)
                .bearing(0)
                .tilt(70)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mapa.animateCamera(cameraUpdate);

        for (int i = 0; i < unidades.get(seleccionado).getPosiciones().size(); i++) {
            if (puntoSeleccionado == i) {
                puntosMarker.get(i).showInfoWindow();
            } else {
                puntosMarker.get(i).hideInfoWindow();
            }
        }


    }

    /**
     * Recreates info with detail for the selected unit at the current cursor. The request time is
     * the hour string at puntoSeleccionado, or fecha when the cursor equals the history size (the
     * last position). Runs on a background thread; info() reads the result on the UI thread.
     */
    private void obtenerInfo() {
        info = new ArrayList<>();
        info.clear();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UnidadVO unidadVO = unidades.get(seleccionado);

        long tiempo = 0;
        if (puntoSeleccionado != unidadVO.getPosiciones().size()) {
            try {
                tiempo = df.parse(unidadVO.getHorasPosiciones().get(puntoSeleccionado)).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            tiempo = unidadVO.getFecha().getTime();
        }

        Log.d("Probando", "ID: " + unidadVO.getId());

        JSONParser service = new JSONParser();
        String response = service.getResponse("http://203.0.113.10:2021/WebServicePrileren/masinfo/" + unidadVO.getId() + "/" + tiempo, Common.COOKIE);
        Log.d("Probando", response);

        if (response.equalsIgnoreCase("expiro\n")) {
            cerrarAplicacion();
        } else {
            try {
                JSONArray entrada = new JSONArray(response);
                for (int i = 0; i < entrada.length(); i++) {
                    JSONObject objeto = entrada.getJSONObject(i);
                    InfoVO infoVO = new InfoVO(objeto);
                    info.add(infoVO);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Click handler for <<: closes the info panel and moves the cursor forward through history,
     * wrapping around. Example with 3 points: 0→1→2→3→0. Reaching 3 (the size) shows the last
     * position and shakes botonMasPuntos three times in a row through chained listeners, hinting
     * that more history can be loaded.
     */
    public void antes(View view) {

        if (containerInfo.getVisibility() == View.VISIBLE) {
            desaparecer(containerInfo);
        }

        // Wraps to 0 once the cursor would pass the size. The size itself is still allowed, so the
        // last position is reachable.
        if ((puntoSeleccionado + 1) > unidades.get(seleccionado).getPosiciones().size()) {
            puntoSeleccionado = 0;
        } else {
            puntoSeleccionado++;
        }

        if (unidades.get(seleccionado).getPosiciones().size() == puntoSeleccionado) {
            mostrarPosicion(unidades.get(seleccionado).getUltimaPosicion());
            YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            YoYo.with(Techniques.Shake)
                                    .duration(1000)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            YoYo.with(Techniques.Shake)
                                                    .duration(1000)
                                                    .playOn(botonMasPuntos);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                            Toast.makeText(MainActivity.this, "canceled", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    })
                                    .playOn(botonMasPuntos);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            Toast.makeText(MainActivity.this, "canceled", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(botonMasPuntos);
        } else {
            mostrarPosicion(unidades.get(seleccionado).getPosiciones().get(puntoSeleccionado));
        }


    }

    /**
     * Click handler for >>: moves the cursor back. Example with 3 points: 3→2→1→0→3. Going below 0
     * wraps to the size, which shows the last position.
     */
    public void despues(View view) {
        if (containerInfo.getVisibility() == View.VISIBLE) {
            desaparecer(containerInfo);
        }

        if ((puntoSeleccionado - 1) >= 0) {
            puntoSeleccionado--;
        } else {
            puntoSeleccionado = unidades.get(seleccionado).getPosiciones().size();
        }

        if (unidades.get(seleccionado).getPosiciones().size() == puntoSeleccionado) {
            mostrarPosicion(unidades.get(seleccionado).getUltimaPosicion());
        } else {
            mostrarPosicion(unidades.get(seleccionado).getPosiciones().get(puntoSeleccionado));
        }
    }

    /**
     * Appends older history to the unit off the UI thread, then redraws it with mostrarUnidad,
     * which also resets the cursor to 0. The progress dialog cannot be cancelled and is dismissed
     * in that callback.
     */
    private void cargarMasPuntos(final UnidadVO unidadVO) {
        flagMasPuntos = 1;
        final ProgressDialog myPd_ring = ProgressDialog.show(MainActivity.this, "Espere:", "Conectando...", true);
        myPd_ring.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                obtenerMasUbicacionesDeWebService(unidadVO);

                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mostrarUnidad(unidadVO);
                        if (myPd_ring != null && myPd_ring.isShowing()) {
                            myPd_ring.dismiss();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Appends six random points around a fixed base and redraws. Each offset is in [0, 50/4000) =
     * [0, 0.0125) degrees. r in 0..3 picks which of the four sign combinations is applied to the
     * offsets. An hour string is added with every point so the two lists stay the same length.
     */
    private void cargarMasPuntosDePrueba(UnidadVO unidadVO) {
        for (int i = 0; i < 6; i++) {
            double latitud = -16.418297;
            double longitud = -71.548634;
            double randomLat = (Math.random() * 50 / 4000);
            double randomLng = (Math.random() * 50 / 4000);
            int r = (int) ((Math.random() * ((3 - 0) + 1)) + 0);
            switch (r) {
                case 0:
                    unidadVO.getPosiciones().add(new LatLng(latitud + randomLat, longitud + randomLng));
                    break;
                case 1:
                    unidadVO.getPosiciones().add(new LatLng(latitud - randomLat, longitud + randomLng));
                    break;
                case 2:
                    unidadVO.getPosiciones().add(new LatLng(latitud + randomLat, longitud - randomLng));
                    break;
                default:
                    unidadVO.getPosiciones().add(new LatLng(latitud - randomLat, longitud - randomLng));
                    break;
            }
            unidadVO.getHorasPosiciones().add("2014-09-23 07:41");

        }
        mostrarUnidad(unidadVO);
    }

    /**
     * Click handler for the more-points button. It loads history for the selected unit.
     */
    public void puntos(View view) {

        cargarMasPuntos(unidades.get(seleccionado));
    }

    /**
     * Builds the 15×15 pixel solid square used for every history marker.
     */
    private BitmapDescriptor obtenerIconoPunto(LatLng coordinadas) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(15, 15, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        Paint color = new Paint();


        color.setColor(Color.parseColor("#D20000"));
        canvas.drawRect(0, 0, 15, 15, color);

        BitmapDescriptor icono = BitmapDescriptorFactory.fromBitmap(bmp);
        return icono;
    }

    /**
     * Screen size in pixels. Below HONEYCOMB_MR2 it reads getWidth and getHeight; from then on it
     * uses getSize.
     */
    private Point obtenerTamanioPantalla() {
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            int x = display.getWidth();
            int y = display.getHeight();
            Point tamanio = new Point();
            tamanio.set(x, y);
            return tamanio;
        } else {
            Point tamanio = new Point();
            display.getSize(tamanio);
            return tamanio;
        }
    }

    /**
     * Flips a view in over 500 ms, making it VISIBLE at animation start so the flip can be seen.
     */
    private void aparecer(final View v) {
        YoYo.with(Techniques.FlipInX)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        v.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Toast.makeText(MainActivity.this, "canceled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(v);
    }

    /**
     * Flips a view out over 500 ms and makes it INVISIBLE at animation end. Invisible views keep
     * their layout space, and the visibility checks elsewhere test for INVISIBLE.
     */
    private void desaparecer(final View v) {
        YoYo.with(Techniques.FlipOutX)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        v.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Toast.makeText(MainActivity.this, "canceled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(v);
    }

    /**
     * Draws a unit's marker bitmap sized from the screen: a third of the short side wide and a
     * tenth of the long side tall. It holds a bordered box with the user icon, the name in bold
     * and the date and time in italics, with an arrow below. Example: 1080×1920 in either
     * orientation gives x = 360, y = 192, a name font of (int)(192/3.5) = 54, a date font of
     * (int)(192/4.5) = 42, and the date baseline at 54*2+10 = 118.
     */
    private BitmapDescriptor obtenerIcono(UnidadVO unidad) {
        int x = 0;
        int y = 0;
        Point tamanio = obtenerTamanioPantalla();
        if (tamanio.x < tamanio.y) {
            x = tamanio.x / 3;
            y = tamanio.y / 10;
        } else {
            x = tamanio.y / 3;
            y = tamanio.x / 10;
        }

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(x, y, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        Paint color = new Paint();

        color.setTextSize(22);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outHeight = 20;
        Bitmap flecha = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_azul, opts);
        // The arrow is drawn near the bottom centre, below the box, which ends 20 px above the
        // bitmap's bottom edge. This lines it up with the (0.5, 1.0) marker anchor.
        canvas.drawBitmap(flecha, (x / 2) - 10, y - flecha.getHeight() - 2, color);

        color.setColor(Color.parseColor("#0007D2"));
        canvas.drawRect(0, 0, x, y - 20, color);

        color.setColor(Color.parseColor("#dAdAdA"));
        // The grey fill is inset 3 px inside the blue rectangle, leaving a 3 px border.
        canvas.drawRect(3, 3, x - 3, y - 23, color);

        BitmapFactory.Options opts1 = new BitmapFactory.Options();
        opts1.outHeight = y - 25;
        Bitmap iconoUsuario = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_azul, opts1);
        canvas.drawBitmap(iconoUsuario, (x / 2) - (iconoUsuario.getWidth() / 2), 6, color);

        color.setColor(Color.parseColor("#2B2B2B"));
        final int fontSize = (int) (y / 3.5);
        color.setTextSize(fontSize);
        color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Names longer than 14 characters keep their first 12 plus "...". Example: "Un Nombre BIEN
        // PINCHE LARGO" is drawn as "Un Nombre BI...".
        if (unidad.getNombre().length() > 14)
            canvas.drawText(unidad.getNombre().substring(0, 12) + "...", 10, fontSize, color);
        else
            canvas.drawText(unidad.getNombre(), 10, fontSize, color);
        int fontSize2 = (int) (y / 4.5);
        color.setTextSize(fontSize2);
        color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));


        //SDF
        Log.d("MAIN",""+unidad.getFecha());
        SimpleDateFormat sdfyyyymmdd = new SimpleDateFormat("yyyy/MM/dd");
        String fecha = sdfyyyymmdd.format(unidad.getFecha());
        Log.d("MAIN", fecha);
        SimpleDateFormat sdfhora = new SimpleDateFormat("HH:mm:ss");
        String hora = sdfhora.format(unidad.getFecha());
        Log.d("MAIN",hora);
        canvas.drawText(fecha + " " + hora,0,fontSize*2+10,color);

        BitmapDescriptor icono = BitmapDescriptorFactory.fromBitmap(bmp);
        return icono;
    }

    @Override
    protected void onResume() {
        super.onResume();



    }

    /**
     * Interrupts the send loop so its sleep throws and the loop ends with the activity.
     */
    @Override
    protected void onDestroy() {
        hiloTrama.interrupt();
        super.onDestroy();
    }

    /**
     * Posts to the UI thread because it is called from fetch threads. It shows a non-cancellable
     * alert whose OK opens LoginActivity and finishes this activity.
     */
    private void cerrarAplicacion() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("La sesi\ufffdn ha expirado.");
                builder.setMessage("Para continuar vuelva a iniciar Sesi\ufffdn.").setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intentProfile = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(intentProfile);
                                MainActivity.this.finish();
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        });
    }

    /**
     * Any edit to the search box clears the selection, hides the unit buttons and refilters the
     * list.
     */
    private void initTextBusqueda() {
        textBusqueda = (EditText) findViewById(R.id.txtBusquedaUnidad);
        textBusqueda.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seleccionado = -1;
                esconderBotones();
                buscarEnListaUsuarios(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Filters unidades by case-insensitive substring. Example: "uno" matches "Unidad Uno".
     * initLista runs first so the click handler is in place, then the filtered adapter replaces
     * the full one. No match clears the map. An empty query redraws all units through
     * mostrarAlgunos.
     */
    private void buscarEnListaUsuarios(String entrada) {
        Log.d("Lista","ENtrada: "+entrada);
        if (!entrada.equalsIgnoreCase("")) {
            initLista();
            List<UnidadVO> nuevo = new ArrayList<>();
            for (int i = 0; i < unidades.size(); i++) {
                if (unidades.get(i).getNombre().toUpperCase().contains(entrada.toUpperCase())) {
                    nuevo.add(unidades.get(i));
                }
            }
            AdapterUnidades adapter = new AdapterUnidades(nuevo, MainActivity.this);
            unidadesListView.setAdapter(adapter);
            if (nuevo.size() <= 0)
                mapa.clear();

        } else {
            mostrarAlgunos(unidades);
        }
    }

    /**
     * Replaces unidades with four fixed sample units. The fourth has a name longer than 14
     * characters, which triggers truncation in obtenerIcono, and six positions paired with six
     * hour strings.
     */
    private void crearunidadesDePrueba() {
        unidades = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date actual = Calendar.getInstance().getTime();
        UnidadVO unidadVO = new UnidadVO();
        unidadVO.setNombre("Unidad Uno");

        try {
            unidadVO.setFecha(df.parse("2014-09-22 14:58:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        unidadVO.setHace((int) ((actual.getTime() - unidadVO.getFecha().getTime()) / (1000 * 60)));
        unidadVO.setUltimaPosicion(new LatLng(-16.345051, -71.566342));
        unidades.add(unidadVO);

        UnidadVO unidadVO1 = new UnidadVO();
        unidadVO1.setNombre("Unidad Dos");
        try {
            unidadVO1.setFecha(df.parse("2014-09-22 15:00:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        unidadVO1.setHace((int) ((actual.getTime() - unidadVO1.getFecha().getTime()) / (1000 * 60)));
        unidadVO1.setUltimaPosicion(new LatLng(-16.389683, -71.533069));
        unidades.add(unidadVO1);

        UnidadVO unidadVO2 = new UnidadVO();
        unidadVO2.setNombre("Unidad Tres");
        try {
            unidadVO2.setFecha(df.parse("2014-09-22 15:01:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        unidadVO2.setHace((int) ((new Date().getTime() - unidadVO2.getFecha().getTime()) / (1000 * 60)));
        unidadVO2.setUltimaPosicion(new LatLng(-16.410000, -71.540000));
        unidades.add(unidadVO2);

        UnidadVO unidadVO3 = new UnidadVO();
        unidadVO3.setNombre("Un Nombre BIEN PINCHE LARGO");

        try {
            unidadVO3.setFecha(df.parse("2014-09-22 15:02:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        unidadVO3.setHace((int) ((new Date().getTime() - unidadVO3.getFecha().getTime()) / (1000 * 60)));
        unidadVO3.setUltimaPosicion(new LatLng(-16.418297, -71.548634));

        unidadVO3.getPosiciones().add(new LatLng(-16.418297, -71.548634));
        unidadVO3.getPosiciones().add(new LatLng(-16.418297, -71.548634));
        unidadVO3.getPosiciones().add(new LatLng(-16.416548, -71.548634));
        unidadVO3.getPosiciones().add(new LatLng(-16.414582, -71.544872));
        unidadVO3.getPosiciones().add(new LatLng(-16.413058, -71.542058));
        unidadVO3.getPosiciones().add(new LatLng(-16.412055, -71.540000));

        unidadVO3.getHorasPosiciones().add("2014-09-23 08:41");
        unidadVO3.getHorasPosiciones().add("2014-09-23 08:31");
        unidadVO3.getHorasPosiciones().add("2014-09-23 08:21");
        unidadVO3.getHorasPosiciones().add("2014-09-23 08:11");
        unidadVO3.getHorasPosiciones().add("2014-09-23 08:01");
        unidadVO3.getHorasPosiciones().add("2014-09-23 07:51");

        unidades.add(unidadVO3);
    }

    /**
     * Hides the soft keyboard from whichever view has focus. It does nothing when no view is
     * focused.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Background loop that receives datagrams on Common.DGSocket and turns two reason codes into
     * notifications. A notification tap reopens MainActivity with the unit code, which onCreate
     * passes to mostrarEvento. Every failure, receive timeouts included, is logged and the loop
     * continues; it never returns.
     */
    public class UDPClient extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "UDPCLIENTE";

        String result;
        @Override
        protected Void doInBackground(Void... arg0) {
            // Datagrams longer than 16 bytes are truncated to the buffer size on receive.
            byte[] messageByte = new byte[16];
            DatagramPacket p = new DatagramPacket(messageByte,messageByte.length);
            while(true) {
                try {
                    Common.DGSocket.receive(p);

                    result = new String(p.getData(), 0, p.getLength());

                    Log.e(TAG, "result1: " + result);

                    // Formato de la trama: razon-codigoUnidad-matricula
                    valorFinal = result.split("-");
                    // Example: "217-45-XYZ1" gives razTra "217", CodUni "45", MatUni "XYZ1". With
                    // fewer than two dashes an index exception is thrown, logged by the catch, and
                    // the datagram is dropped.
                    razTra = valorFinal[0];
                    CodUni = valorFinal[1];
                    MatUni = valorFinal[2];

                    // Only the first three characters are kept, and they are used for logging
                    // only.
                    result = result.substring(0, 3);

                    Log.e(TAG,"razTra" + razTra);
                    Log.e(TAG,"CodUni" + CodUni);
                    Log.e(TAG,"MatUni" + MatUni);

                    // Setting the action to the unit code makes intents for different units
                    // compare as different. With request code 0 and FLAG_UPDATE_CURRENT, an
                    // existing pending intent for the same unit gets its extras replaced.
                    notIntent = new Intent(MainActivity.this, MainActivity.class);
                    notIntent.setAction(CodUni);
                    notIntent.putExtra("flag", CodUni);


                    contIntent = PendingIntent.getActivity(
                            MainActivity.this,
                            0,
                            notIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    mBuilder.setContentIntent(contIntent);

                    // Each of the two reason codes builds a notification whose text names its
                    // event and the unit's matrícula. Any other code posts nothing.
                    if(razTra.compareToIgnoreCase("217") == 0){
                        Log.e(TAG, "ENTRO: " + result);

                        mBuilder.setContentTitle("PRILEREN")
                                .setContentText("La unidad " + MatUni  +" registró evento de choque").setSmallIcon(R.drawable.ic_launcher)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setLights(Color.RED, 3000, 3000)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setOngoing(false);

                        mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
                        mBuilder.setAutoCancel(true);
                        // Notification id 0 is reused, so each new alert replaces the previous
                        // one.
                        mgr.notify(0, mBuilder.build());
                    }

                    if(razTra.compareToIgnoreCase("214") == 0) {
                        Log.e(TAG, "ENTRO: " + result);

                        mBuilder.setContentTitle("PRILEREN")
                                .setContentText("La unidad " + MatUni + " registró evento de remolque").setSmallIcon(R.drawable.ic_launcher)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setLights(Color.RED, 3000, 3000)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setOngoing(false);


                        mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
                        mBuilder.setAutoCancel(true);
                        mgr.notify(0, mBuilder.build());
                    }

                }catch(Exception e) {

                    Log.e(TAG, e.toString());
                }

            }

        }
    }
    /**
     * Holds the split parts of the last datagram, shared by UDPClient's loop.
     */
    String[]valorFinal;
}
