/*
 * Stand-in for Extremadura's appointment site (www.saludextremadura.com), served by SiteServer in
 * UTF-8: the start pages, the login by card number (CIP) or by NIF and birth date, the search of a
 * day's free times from an hour, the two booking steps, the current appointment and its cancelling.
 * Each session holds a p_auth token, which every page's links carry and every step must send back,
 * the logged-in patient, and the times offered last. The markup is what BExtremadura reads.
 */
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ExtremaduraSite implements SiteServer.Site {
    private static final String REGION = "Extremadura", BASE = "/web/portalsalud/citaprevia";
    private static final Locale ES = new Locale("es", "ES");

    public String host() {
        return "www.saludextremadura.com";
    }

    public String charset() {
        return "UTF-8";
    }

    @SuppressWarnings("unchecked")
    public String page(SiteServer.Request r) {
        String token = (String) r.session.computeIfAbsent("p_auth", k -> UUID.randomUUID().toString().substring(0, 8));
        SiteServer.PatientRecord p = (SiteServer.PatientRecord) r.session.get("patient");
        if (r.path.equals("/web/portalsalud")) return html(token, "<h1>Portal de Salud de Extremadura</h1>");
        if (!r.path.startsWith(BASE)) return null;
        String step = r.path.substring(BASE.length());
        if (step.isEmpty()) return html(token, "<h1>Cita previa</h1>");
        if (!List.of("/acceso", "/inicio", "/consulta", "/huecos", "/reserva", "/confirmacion", "/citas", "/anulacion").contains(step)) return null;
        if (!step.equals("/inicio") && !step.equals("/consulta") && !r.param("p_auth").equals(token))
            return html(token, "<p class=\"portlet-msg-error\">La sesión ha caducado. Vuelva a empezar.</p>");
        try {
            switch (step) {
                case "/acceso":
                    p = null;
                    for (SiteServer.PatientRecord q : SiteServer.patients(REGION))
                        if (r.param("tipoDocumento").equals("CIP") ? q.card.equalsIgnoreCase(r.param("txtCip"))
                                : q.nif.equalsIgnoreCase(r.param("txtNIF")) && q.dob.equals(r.param("fechaNacimiento"))) p = q;
                    r.session.remove("patient");
                    if (p == null) return login(token, "<p class=\"portlet-msg-error\">Los datos introducidos no corresponden a ningún usuario.</p>");
                    r.session.put("patient", p);
                    return service(token, p);
                case "/inicio":
                    return p == null ? login(token, "") : service(token, p);
                case "/consulta":
                    return p == null ? login(token, "") : html(token, "<form action=\"" + BASE + "/citas?p_auth=" + token
                            + "&amp;p_p_id=citaprevia\" method=\"post\"><input type=\"hidden\" name=\"seleccioncentro\" value=\"0\"/>"
                            + "<input type=\"submit\" value=\"Consultar citas\"/></form>");
            }
            if (p == null) return login(token, "<p class=\"portlet-msg-error\">Debe identificarse.</p>");
            SiteServer.Booking b = SiteServer.booking(p);
            switch (step) {
                case "/huecos": {
                    String centre = p.centres.get(Integer.parseInt(r.param("radioCentro")));
                    LocalDate day = LocalDate.parse(r.param("txtFechaInicio"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                    LocalDateTime from = day.atTime(Integer.parseInt(r.param("horas")), Integer.parseInt(r.param("minutos")));
                    List<LocalDateTime> offered = new ArrayList<LocalDateTime>();
                    for (LocalDateTime t : SiteServer.freeTimes(p.doctor, day))
                        if (!t.isBefore(from) && offered.size() < 5) offered.add(t);
                    r.session.put("offered", offered);
                    r.session.put("centre", centre);
                    StringBuilder s = new StringBuilder("<form action=\"" + BASE + "/reserva?p_auth=" + token
                            + "&amp;p_p_id=citaprevia\" method=\"post\"><table>");
                    for (int i = 0; i < offered.size(); i++)
                        s.append("<tr><td class=\"th\"><input type=\"radio\" name=\"radioCita\" id=\"huecoId").append(i)
                                .append("\" value=\"").append(i).append("\"/><label for=\"huecoId").append(i).append("\">")
                                .append(offered.get(i).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                                .append("</label> </td> <td class=\"th\"> <label for=\"huecoId").append(i).append("\">")
                                .append(offered.get(i).format(DateTimeFormatter.ofPattern("HH:mm"))).append("</label></td><td>")
                                .append(centre).append("</td></tr>");
                    if (offered.isEmpty()) s.append("<tr><td>No hay huecos libres ese día a partir de esa hora.</td></tr>");
                    return html(token, s + "</table><input type=\"submit\" name=\"resultadoSubmit\" value=\"Siguiente\"/></form>");
                }
                case "/reserva": {
                    LocalDateTime t = ((List<LocalDateTime>) r.session.get("offered")).get(Integer.parseInt(r.param("radioCita")));
                    r.session.put("chosen", t);
                    return html(token, "<h2>Confirme su cita</h2>" + details((String) r.session.get("centre"), p.doctor, t)
                            + "<form action=\"" + BASE + "/confirmacion?p_auth=" + token + "&amp;p_p_id=citaprevia\" method=\"post\">"
                            + "<input type=\"submit\" name=\"resultadoSubmit\" value=\"Aceptar\"/></form>");
                }
                case "/confirmacion":
                    b = SiteServer.book(p, (String) r.session.get("centre"), p.doctor, (LocalDateTime) r.session.get("chosen"));
                    return html(token, b == null ? "<p class=\"portlet-msg-error\">No se ha podido reservar la cita.</p>"
                            : "<h2>Su cita ha quedado reservada</h2>" + details(b.centre, b.doctor, b.time));
                case "/citas":
                    return html(token, b == null ? "<p>No tiene citas pendientes.</p>" : details(b.centre, b.doctor, b.time)
                            + "<form action=\"" + BASE + "/anulacion?p_auth=" + token + "&amp;p_p_id=citaprevia\" method=\"post\">"
                            + "<input type=\"submit\" name=\"resultadoSubmit\" value=\"Anular\"/></form>");
                case "/anulacion":
                    return html(token, SiteServer.cancel(p) ? "<p>Su cita ha sido anulada.</p>" : "<p>No tiene citas que anular.</p>");
            }
        } catch (RuntimeException e) {
            return html(token, "<p class=\"portlet-msg-error\">Los datos enviados no son válidos.</p>");
        }
        return null;
    }

    /** The page, with the site's menu, whose links carry the session's token. */
    private static String html(String token, String body) {
        String q = "?p_auth=" + token + "&amp;p_p_id=citaprevia";
        return "<html><head><meta charset=\"UTF-8\"><title>Cita previa - Servicio Extremeño de Salud</title></head><body>"
                + "<ul class=\"menu\"><li><a href=\"" + BASE + "/inicio" + q + "\">Pedir cita</a></li><li><a href=\"" + BASE
                + "/consulta" + q + "\">Consultar y anular citas</a></li></ul>" + body + "</body></html>";
    }

    private static String login(String token, String message) {
        return html(token, message + "<form action=\"" + BASE + "/acceso?p_p_id=citaprevia&amp;p_auth=" + token + "\">"
                + "<input type=\"radio\" name=\"tipoDocumento\" value=\"CIP\"/>CIP <input name=\"txtCip\"/>"
                + "<input type=\"radio\" name=\"tipoDocumento\" value=\"NIFNIE\"/>NIF/NIE <input name=\"txtNIF\"/>"
                + "<input name=\"fechaNacimiento\"/><input type=\"submit\" value=\"Acceder\"/></form>");
    }

    /** The search form of a logged-in patient: the centres, each with the patient's doctor. */
    private static String service(String token, SiteServer.PatientRecord p) {
        StringBuilder s = new StringBuilder("<span class=\"title\"><strong>Solicitud de cita previa para</strong>&nbsp;")
                .append(p.name).append("</span><form action=\"" + BASE + "/huecos?p_auth=").append(token)
                .append("&amp;p_p_id=citaprevia\" method=\"post\"><table>");
        for (int i = 0; i < p.centres.size(); i++)
            s.append("<tr><td><input type=\"radio\" name=\"radioCentro\" id=\"radioCentro").append(i).append("\" value=\"")
                    .append(i).append("\"/><label for=\"radioCentro").append(i).append("\">").append(p.centres.get(i))
                    .append("</label></td><td><label for=\"radioCentro").append(i).append("\">").append(p.doctor)
                    .append("</label></td></tr>");
        return html(token, s + "</table>Día <input name=\"txtFechaInicio\"/> Hora <input name=\"horas\"/>:<input name=\"minutos\"/>"
                + "<input type=\"submit\" name=\"resultadoSubmit\" value=\"Siguiente\"/></form>");
    }

    private static String details(String centre, String doctor, LocalDateTime t) {
        String day = t.format(DateTimeFormatter.ofPattern("EEEE, dd-MM-yyyy", ES));
        return "<p>Centro: <span class=\"span\">" + centre + "</span></p><p>Nombre del profesional para esta cita: <span class=\"span\">"
                + doctor + "</span></p><p>Fecha: <span class=\"span\">" + day.substring(0, 1).toUpperCase(ES) + day.substring(1)
                + "</span></p><p>Hora: <span class=\"span\">" + t.format(DateTimeFormatter.ofPattern("HH:mm")) + "</span></p>";
    }
}
