/*
 * Stand-in for Andalucía's appointment site (ws003.juntadeandalucia.es), served by SiteServer in
 * ISO-8859-1: the login by card number, birth date and NIF, the patient's data page, the choice of
 * centre, the doctor's free days and times, the booking and its receipt, the booked appointment
 * shown instead of the centres, and the cancelling. Each page carries the markup that BAndalucia
 * reads.
 */
package standin;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import standin.SiteServer.Booking;
import standin.SiteServer.PatientRecord;
import standin.SiteServer.Request;

public class AndaluciaSite implements SiteServer.Site {

    private static final String REGION = "Andalucía", SERVICE = "Consulta de medicina familia";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    public String host() {
        return "ws003.juntadeandalucia.es";
    }

    public String charset() {
        return "ISO-8859-1";
    }

    public String page(Request r) {
        String page = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (page.equals("servicios.accesousuario")) return login(r);
        PatientRecord p = SiteServer.byCard(REGION, String.valueOf(r.session.getOrDefault("card", "")));
        if (p == null) return error("Su sesión ha caducado. Vuelva a identificarse.");
        String centre = String.valueOf(r.session.getOrDefault("centre", ""));
        Booking b = SiteServer.booking(p);
        switch (page) {
            case "servicios.datos_usuario_consulta":
                if (!r.param("id_us").equals(key(p))) return error("Usuario no identificado.");
                return html("<h2>CONSULTA DE DATOS ADMINISTRATIVOS</h2><p>Nombre: <span class=\"letra_negrita_adm\">"
                        + p.name + "</span></p><p>NUSS: <span class=\"letra_negrita_adm\">" + p.card
                        + "</span></p><a href=\"servicios.citaprimaria_iniciotramite?id_us=" + key(p) + "\">Cita previa</a>");
            case "servicios.citaprimaria_iniciotramite": {
                if (!r.param("id_us").equals(key(p))) return error("Usuario no identificado.");
                int ticket = new Random().nextInt();
                r.session.put("ticket", ticket);
                return html("<a href=\"https://ws003.juntadeandalucia.es/citaInternet/inicio_citamedico.jsp?id="
                        + Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(4).putInt(ticket).array()) + "\">Médico de familia</a>");
            }
            case "inicio_citamedico.jsp": {
                if (!Integer.valueOf(ByteBuffer.wrap(Base64.getUrlDecoder().decode(r.param("id"))).getInt()).equals(r.session.get("ticket")))
                    return error("Trámite no válido.");
                if (b != null) return booked(b);
                StringBuilder s = new StringBuilder("<form action=\"seleccion_previa.jsp\"><p>Seleccione el centro:</p>");
                for (int i = 0; i < p.centres.size(); i++)
                    s.append(String.format("<input id=\"cap%02d\" type=\"radio\" name=\"centroCAPElegido\" value=\"%s\">%s<br>",
                            i, p.centres.get(i), p.centres.get(i)));
                return html(s + "</form>");
            }
            case "seleccion_previa.jsp": {
                if (!p.centres.contains(r.param("centroCAPElegido"))) return error("Centro no válido.");
                if (b != null) return booked(b);
                r.session.put("centre", r.param("centroCAPElegido"));
                List<LocalDate> days = SiteServer.freeDays(p.doctor, 10);
                StringBuilder s = new StringBuilder("<form action=\"horas_cita.jsp\"><p>Días libres desde el " + days.get(0).format(DAY) + ":</p>");
                for (LocalDate d : days)
                    s.append("<input type=\"radio\" name=\"diacita\" value=\"" + d.format(DAY) + "\">" + d.format(DAY) + "<br>");
                String[] hidden = {"nombre_profesional", p.doctor, "actividad_agenda", "MF", "codigo_agenda", code("agenda" + p.doctor),
                        "codigo_profesional", code(p.doctor), "centro_codigo", code(r.param("centroCAPElegido")),
                        "centro_desc", r.param("centroCAPElegido"), "desplazado", "N", "domicilio_usuario", "",
                        "modalidad_agenda", "1", "nombre_usuario", p.name, "nuss_usuario", p.card, "tarea_desc", SERVICE,
                        "telefonos_usuario", "", "tipocita", "1"};
                return html(s + hidden(hidden) + "</form>");
            }
            case "horas_cita.jsp": {
                if (!r.param("nuss_usuario").equals(p.card) || !r.param("codigo_profesional").equals(code(p.doctor))
                        || !r.param("centro_codigo").equals(code(centre)))
                    return error("Datos de la agenda no válidos.");
                LocalDate day = LocalDate.parse(r.param("diacita"), DAY);
                StringBuilder s = new StringBuilder("<form action=\"solicitar_cita.jsp\">" + hidden(new String[] {"nuss_usuario", p.card}));
                for (LocalDateTime t : SiteServer.freeTimes(p.doctor, day))
                    s.append("<label><input type=\"radio\" name=\"horacita\" value=\"" + code("agenda" + p.doctor) + code(p.doctor)
                            + code(centre) + t.format(DAY) + t.format(HOUR).replace(":", "") + "\">" + t.format(HOUR) + "</label><br>");
                return html(s + hidden(new String[] {"centro_ubicacion_agenda", code(centre), "codigo_tarea_agenda", "MF01",
                        "profesional_agenda", code(p.doctor)}) + "</form>");
            }
            case "solicitar_cita.jsp": {
                String id = r.param("horacita");
                if (id.length() != 32 || !id.startsWith(code("agenda" + p.doctor) + code(p.doctor) + code(centre))
                        || !r.param("nuss_usuario").equals(p.card))
                    return error("Datos de la cita no válidos.");
                Booking done = SiteServer.book(p, centre, p.doctor,
                        LocalDate.parse(id.substring(18, 28), DAY).atTime(Integer.parseInt(id.substring(28, 30)), Integer.parseInt(id.substring(30))));
                return done == null ? error("La hora elegida ya no está libre.") : receipt(p, done);
            }
            case "justificante_cita.jsp":
                return b == null || !b.id.equals(r.param("id_cita")) ? error("No tiene cita.") : receipt(p, b);
            case "cancelar_cita.jsp":
                if (b == null || !b.id.equals(r.param("id_cita")) || !r.param("nuss").equals(p.card)) return error("No existe la cita.");
                SiteServer.cancel(p);
                return html("<p>Su cita ha sido anulada.</p>");
        }
        return null;
    }

    private String login(Request r) {
        r.session.remove("card");
        PatientRecord p = SiteServer.byCard(REGION, r.param("id_us"));
        if (p == null || !p.dob.equals(r.param("dia") + "/" + r.param("mes") + "/" + r.param("anio")) || !p.nif.equalsIgnoreCase(r.param("dni")))
            return error("Los datos introducidos no son correctos.");
        r.session.put("card", p.card);
        return html("<a href=\"servicios.datos_usuario_consulta?id_us=" + key(p) + "\">Mis datos</a>");
    }

    /** The page that shows the booked appointment, with the link to its receipt. */
    private static String booked(Booking b) {
        return html("<p>Ya tiene una cita.</p><div class=\"wrap_btn_cita\"><a href=\"justificante_cita.jsp?id_cita=" + b.id + "\">Ver cita</a></div>");
    }

    private static String receipt(PatientRecord p, Booking b) {
        String row = "<p><span class=\"etiqueta\">%s</span><span class=\"dato\">%s</span></p>";
        return html(String.format(row, "Usuario:", "&nbsp;" + p.name) + "<p>" + SERVICE + "</p>"
                + "<p><span class=\"letra_justificante_cita_negrita_big\">" + b.time.format(DAY) + "</span></p>"
                + String.format(row, "Hora:", b.time.format(HOUR)) + String.format(row, "Orden:", b.order)
                + String.format(row, "Profesional:", b.doctor) + String.format(row, "Centro:", "&nbsp;" + b.centre)
                + String.format(row, "Ubicación:", "&nbsp;Consulta " + (1 + Integer.parseInt(code(b.doctor)) % 20))
                + "<a href=\"cancelar_cita.jsp?id_cita=" + b.id + "&amp;nuss=" + p.card + "\">Anular cita</a>");
    }

    /** The patient's user id on the site. */
    private static String key(PatientRecord p) {
        return Integer.toString(Math.abs((p.card + p.nif).hashCode()), 36).toUpperCase();
    }

    /** A six-digit code for a name. */
    private static String code(String name) {
        return String.format("%06d", Math.abs(name.hashCode() % 1000000));
    }

    private static String hidden(String[] namesAndValues) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2)
            s.append("<input type=\"hidden\" name=\"" + namesAndValues[i] + "\" value=\"" + namesAndValues[i + 1] + "\">");
        return s.toString();
    }

    private static String error(String message) {
        return html("<p class=\"error\">" + message + "</p>");
    }

    private static String html(String body) {
        return "<html><head><title>Cita previa - Servicio Andaluz de Salud</title></head><body>" + body + "</body></html>";
    }
}
