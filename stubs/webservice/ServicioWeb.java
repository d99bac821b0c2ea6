/*
 * Stand-in for the app's web service (WebServicePrileren) and for the GPS server's HTTP entry
 * (GPSServerRMI), which live at 203.0.113.10:2021 and can't be had. Every answer is computed from
 * the data file given at the start (datos.txt beside this file). The GPS server commands devices,
 * which can't be had either: here it only checks that the device is one of those registered with it
 * (the "equipo" lines) and that the command is one the app sends.
 *
 *   java stubs/webservice/ServicioWeb.java PUERTO DATOS [MINUTOS_DE_SESION]
 *
 * PUERTO 0 takes a free port; the port is printed. The app reaches it through the HTTP proxy
 * setting (http.proxyHost=127.0.0.1, http.proxyPort=PUERTO): its requests arrive as absolute URLs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServicioWeb {

    static final int UBICACIONES_POR_PEDIDO = 5;
    static final String[] COMANDOS = {"21/0", "21/1", "22/0", "22/1", "29/0", "29/1", "-1/1"};

    static class Unidad {
        String[] campos; // unidad|id|nombre|idFlota|marcaGPS|cNroGps|key
        List<String[]> transmisiones = new ArrayList<>(); // de la más antigua a la más nueva
        long[] tiempos = new long[0];
    }

    final List<String[]> usuarios = new ArrayList<>();
    final List<String[]> flotas = new ArrayList<>();
    final List<String> equipos = new ArrayList<>(); // marca/nroGps
    final Map<String, Unidad> unidades = new java.util.LinkedHashMap<>();
    final Map<String, Long> sesiones = new ConcurrentHashMap<>(); // cookie -> último uso (ms)
    final long duracionSesion;
    final SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    ServicioWeb(String datos, long duracionSesion) throws IOException, ParseException {
        this.duracionSesion = duracionSesion;
        for (String linea : Files.readAllLines(Paths.get(datos), StandardCharsets.UTF_8)) {
            String[] c = linea.split("\\|");
            if (c[0].equals("usuario")) {
                usuarios.add(c);
            } else if (c[0].equals("flota")) {
                flotas.add(c);
            } else if (c[0].equals("unidad")) {
                Unidad unidad = new Unidad();
                unidad.campos = c;
                unidades.put(c[1], unidad);
            } else if (c[0].equals("equipo")) {
                equipos.add(c[1] + "/" + c[2]);
            } else if (c[0].equals("transmision")) {
                unidades.get(c[1]).transmisiones.add(c);
            }
        }
        for (Unidad unidad : unidades.values()) {
            unidad.transmisiones.sort((a, b) -> a[2].compareTo(b[2]));
            unidad.tiempos = new long[unidad.transmisiones.size()];
            for (int i = 0; i < unidad.tiempos.length; i++) {
                unidad.tiempos[i] = formato.parse(unidad.transmisiones.get(i)[2]).getTime();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        long minutos = args.length > 2 ? Long.parseLong(args[2]) : 30;
        ServicioWeb servicio = new ServicioWeb(args[1], minutos * 60000);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", servicio::atender);
        server.start();
        System.out.println("ServicioWeb escuchando en el puerto " + server.getAddress().getPort());
    }

    void atender(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        String respuesta;
        try {
            respuesta = responder(p, ex.getRequestHeaders().getFirst("Cookie"));
        } catch (RuntimeException e) {
            respuesta = null;
        }
        byte[] cuerpo = (respuesta == null ? "no encontrado" : respuesta).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(respuesta == null ? 404 : 200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    /** p: la ruta partida en "/" (p[0] vacío); null si nada responde en esa ruta. */
    String responder(String[] p, String cookie) {
        if (p[1].equals("GPSServerRMI") && p[2].equals("enviocomando")) {
            return enviarComando(p[3], p[4], p[5] + "/" + p[6]);
        }
        if (!p[1].equals("WebServicePrileren")) {
            return null;
        }
        switch (p[2]) {
            case "login":
                return iniciarSesion(p[3], p[4]);
            case "listardatosUnidades": {
                Unidad u = unidades.get(p[3]);
                if (u == null || u.transmisiones.isEmpty()) {
                    return "[]";
                }
                String[] t = ultima(u);
                return "[{\"codigo\":" + texto(p[3]) + ",\"placa\":"
                        + texto(u.campos[2] + "|" + t[3] + "|" + t[4] + "|" + t[2]) + "}]";
            }
            default:
        }
        if (!sesionViva(cookie)) {
            return "expiro";
        }
        switch (p[2]) {
            case "devolverunidadesultimatransmision":
                return listarUnidades(null);
            case "devolverunidadesporflotaultimatransmision":
                return listarUnidades(p[3]);
            case "devolverflotas": {
                List<String> lista = new ArrayList<>();
                for (String[] f : flotas) {
                    lista.add("{\"floId\":" + f[1] + ",\"floNombre\":" + texto(f[2]) + ",\"key\":" + texto(f[3]) + "}");
                }
                return "[" + String.join(",", lista) + "]";
            }
            case "masubicaciones": {
                Unidad u = unidades.get(p[3]);
                long hasta = Long.parseLong(p[4]);
                List<String> lista = new ArrayList<>();
                for (int i = u.tiempos.length - 1; i >= 0 && lista.size() < UBICACIONES_POR_PEDIDO; i--) {
                    if (u.tiempos[i] < hasta) {
                        String[] t = u.transmisiones.get(i);
                        lista.add("{\"fecha\":" + texto(t[2]) + ",\"latitud\":" + t[3] + ",\"longitud\":" + t[4] + "}");
                    }
                }
                return "[" + String.join(",", lista) + "]";
            }
            case "masinfo": {
                Unidad u = unidades.get(p[3]);
                long hasta = Long.parseLong(p[4]);
                int i = u.tiempos.length - 1;
                while (i >= 0 && u.tiempos[i] > hasta) {
                    i--;
                }
                if (i < 0 || u.transmisiones.get(i).length < 10) {
                    return "[]";
                }
                String[] t = u.transmisiones.get(i);
                return "[{\"velocidad\":" + t[5] + ",\"estadoMotor\":" + texto(t[6]) + ",\"inmovilizado\":" + texto(t[7])
                        + ",\"pestillos\":" + texto(t[8]) + ",\"referencia\":" + texto(t[9]) + "}]";
            }
            default:
                return null;
        }
    }

    String iniciarSesion(String nombre, String clave) {
        for (String[] u : usuarios) {
            if (u[1].equals(nombre) && u[2].equals(clave)) {
                String cookie = "SESION=" + UUID.randomUUID();
                sesiones.put(cookie, System.currentTimeMillis());
                return "{\"cookie\":" + texto(cookie) + ",\"id\":" + u[3] + "}";
            }
        }
        return "denegado";
    }

    /** Una sesión sigue viva mientras se use al menos una vez cada duracionSesion ms. */
    boolean sesionViva(String cookie) {
        if (cookie == null) {
            return false;
        }
        long ahora = System.currentTimeMillis();
        for (String parte : cookie.split(";")) {
            Long uso = sesiones.get(parte.trim());
            if (uso != null && ahora - uso <= duracionSesion) {
                sesiones.put(parte.trim(), ahora);
                return true;
            }
        }
        return false;
    }

    String listarUnidades(String idFlota) {
        List<String> lista = new ArrayList<>();
        for (Unidad u : unidades.values()) {
            if ((idFlota == null || u.campos[3].equals(idFlota)) && !u.transmisiones.isEmpty()) {
                String[] t = ultima(u);
                lista.add("{\"id\":" + u.campos[1] + ",\"nombre\":" + texto(u.campos[2]) + ",\"fecha\":" + texto(t[2])
                        + ",\"latitud\":" + t[3] + ",\"longitud\":" + t[4] + ",\"key\":" + texto(u.campos[6])
                        + ",\"marcaGPS\":" + texto(u.campos[4]) + ",\"cNroGps\":" + texto(u.campos[5]) + "}");
            }
        }
        return "[" + String.join(",", lista) + "]";
    }

    String enviarComando(String marca, String nroGps, String comando) {
        if (!equipos.contains(marca + "/" + nroGps)) {
            return "EQUIPO_DESCONOCIDO";
        }
        return java.util.Arrays.asList(COMANDOS).contains(comando) ? "SUCCESS" : "COMANDO_INVALIDO";
    }

    static String[] ultima(Unidad u) {
        return u.transmisiones.get(u.transmisiones.size() - 1);
    }

    static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
