/*
 * Stand-in for Murcia's appointment site (sms.carm.es, ISO-8859-1), served by SiteServer: the JSF
 * login page and its view state, the login by card number and birth date, the user's page (name,
 * pending appointment, doctor, centre), the calendar of free days of this month and the next, a
 * day's free times, the two booking steps and the cancelling, in the markup that BMurcia reads.
 */
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public class MurciaSite implements SiteServer.Site {

    private static final Locale ES = new Locale("es", "ES");
    private static final DateTimeFormatter DAY_ID = DateTimeFormatter.ofPattern("'SIGDI'yyyyMMdd");
    private static final DateTimeFormatter TIME_ID = DateTimeFormatter.ofPattern("'SIGHO'HHmmss");
    private static final DateTimeFormatter PROPOSAL = DateTimeFormatter.ofPattern("'PR'yyyyMMddHHmm");

    public String host() {
        return "sms.carm.es";
    }

    public String charset() {
        return "ISO-8859-1";
    }

    public String page(SiteServer.Request r) {
        if (r.path.equals("/cmap/login.jsf")) return login(r);
        SiteServer.PatientRecord p = (SiteServer.PatientRecord) r.session.get("user");
        if (p == null) return loginForm(r, "Su sesi\u00f3n ha caducado");
        switch (r.path) {
            case "/cmap/proponerReserva.do": return user(p);
            case "/cmap/calendario.do": return calendar(p);
            case "/cmap/horas.do": return times(p, r);
            case "/cmap/reservar.do": return r.param("paso").equals("1") ? propose(p, r) : confirm(p, r);
            case "/cmap/anularReserva.do": {
                SiteServer.Booking b = SiteServer.booking(p);
                if (b == null || !b.id.equals(r.param("idCita"))) return null;
                SiteServer.cancel(p);
                return html("Anulaci\u00f3n", "<p>Su cita ha sido anulada.</p>");
            }
            default: return null;
        }
    }

    private static String html(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><form method=\"post\">" + body + "</form></body></html>";
    }

    private String login(SiteServer.Request r) {
        Object state = r.session.get("viewState");
        if (state != null && state.equals(r.param("javax.faces.ViewState")) && r.param("j_idt40").equals("Aceptar")) {
            SiteServer.PatientRecord p = SiteServer.byCard("Murcia", r.param("id_input"));
            if (p != null && p.dob.equals(r.param("fechaNacimiento_input"))) {
                r.session.put("user", p);
                return html("Cita previa", "<h3>Datos usuario</h3><p>" + p.name + "</p><a href=\"proponerReserva.do\">Pedir cita</a>");
            }
            return loginForm(r, "Los datos introducidos no son correctos");
        }
        return loginForm(r, "");
    }

    private String loginForm(SiteServer.Request r, String error) {
        r.session.remove("user");
        String state = ThreadLocalRandom.current().nextLong() + ":" + ThreadLocalRandom.current().nextInt();
        r.session.put("viewState", state);
        return html("Acceso", "<p class=\"error\">" + error + "</p>"
                + "<label>Tarjeta sanitaria</label><input id=\"id_input\" name=\"id_input\" type=\"text\"/>"
                + "<label>Fecha de nacimiento</label><input id=\"fechaNacimiento_input\" name=\"fechaNacimiento_input\" type=\"text\"/>"
                + "<button name=\"j_idt40\" value=\"Aceptar\">Aceptar</button>"
                + "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"j_id1:javax.faces.ViewState:0\" value=\"" + state + "\" autocomplete=\"off\"/>");
    }

    private static String row(String label, String value) {
        return "<tr><td><h4>" + label + "</h4></td><td><h5>" + value + "</h5></td></tr>";
    }

    private String user(SiteServer.PatientRecord p) {
        SiteServer.Booking b = SiteServer.booking(p);
        String centre = b == null ? p.centres.get(0) : b.centre;
        String body = "<table>" + row("Usuario", p.name) + row("M&eacute;dico", b == null ? p.doctor : b.doctor)
                + row("Centro", centre) + row("Direcci&oacute;n", "Plaza de la Salud s/n, " + centre.split(" ")[1]) + "</table>";
        if (b == null) return html("Reserva", body + "<p>No tiene citas pendientes.</p>");
        String when = b.time.format(DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy HH:mm", ES));
        return html("Reserva", body + "<p>Cita pendiente: <span id=\"CitaWebPendiente\">" + when + "</span></p>"
                + "<input type=\"hidden\" name=\"idCita\" value=\"\"/><a href=\"#\" onclick=\"document.forms[0].idCita.value = '"
                + b.id + "'; document.forms[0].action = 'anularReserva.do'; document.forms[0].submit();\">Anular</a>");
    }

    private static String title(YearMonth month) {
        return month.format(DateTimeFormatter.ofPattern("MMMM yyyy", ES)).toUpperCase(ES);
    }

    /** This month and the next, each free day a cell whose script chooses it. */
    private String calendar(SiteServer.PatientRecord p) {
        YearMonth first = YearMonth.now();
        List<LocalDate> free = SiteServer.freeDays(p.doctor, 50);
        StringBuilder s = new StringBuilder("<input type=\"hidden\" name=\"diaOMI\" value=\"\"/><div id=\"TIT_MES\"></div>");
        for (YearMonth m = first; !m.isAfter(first.plusMonths(1)); m = m.plusMonths(1)) {
            s.append("<table><tr><td align=\"center\" colspan=\"7\">").append(title(m)).append("</td></tr><tr>");
            for (int d = 1; d <= m.lengthOfMonth(); d++) {
                String id = m.atDay(d).format(DAY_ID);
                s.append(!free.contains(m.atDay(d)) ? "<td>" : "<td onclick=\"document.forms[0].diaOMI.value = '" + id
                        + "'; document.forms[0].submit();\" id=\"" + id + "\">").append(d).append("</td>");
                if (m.atDay(d).getDayOfWeek().getValue() == 7) s.append("</tr><tr>");
            }
            s.append("</tr></table>");
        }
        s.append("<script type=\"text/javascript\">document.getElementById('TIT_MES').innerHTML = '").append(title(first)).append("';</script>");
        return html("Calendario", s.toString());
    }

    private static LocalDate day(String id) {
        try {
            return LocalDate.parse(id, DAY_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /** The slot of a day's id and a time's id, or null. */
    private static LocalDateTime slot(String dayId, String timeId) {
        try {
            return day(dayId).atTime(LocalTime.parse(timeId, TIME_ID));
        } catch (Exception e) {
            return null;
        }
    }

    private String times(SiteServer.PatientRecord p, SiteServer.Request r) {
        LocalDate day = day(r.param("diaOMI"));
        if (day == null) return null;
        StringBuilder s = new StringBuilder("<input type=\"hidden\" name=\"horaOMI\" value=\"\"/><table id=\"TR_HORAS\"><tr>");
        for (LocalDateTime t : SiteServer.freeTimes(p.doctor, day)) {
            String id = t.format(TIME_ID);
            s.append("<td onclick=\"document.forms[0].horaOMI.value = '").append(id).append("'; document.forms[0].submit();\" id=\"")
                    .append(id).append("\">").append(t.toLocalTime()).append("</td>");
        }
        return html("Horas", s.append("</tr></table>").toString());
    }

    /** Step 1: the slot proposed, kept in the session until it is confirmed. */
    private String propose(SiteServer.PatientRecord p, SiteServer.Request r) {
        LocalDateTime slot = slot(r.param("diaOMI"), r.param("horaOMI"));
        if (slot == null || !SiteServer.freeTimes(p.doctor, slot.toLocalDate()).contains(slot))
            return html("Reserva", "<p class=\"error\">La hora elegida ya no est\u00e1 libre.</p>");
        r.session.put("proposal", slot);
        return html("Reserva", "<p>Cita con " + p.doctor + " el " + slot.format(DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy HH:mm", ES))
                + "</p><input type=\"hidden\" name=\"idCita\" value=\"" + slot.format(PROPOSAL) + "\"/>"
                + "<input type=\"hidden\" name=\"origen\" value=\"calendario\"/><input type=\"submit\" value=\"Confirmar\"/>");
    }

    /** Step 2: books the proposed slot. */
    private String confirm(SiteServer.PatientRecord p, SiteServer.Request r) {
        LocalDateTime slot = (LocalDateTime) r.session.remove("proposal");
        boolean ok = slot != null && slot.format(PROPOSAL).equals(r.param("idCita")) && r.param("origen").equals("calendario")
                && SiteServer.book(p, p.centres.get(0), p.doctor, slot) != null;
        return html("Reserva", ok ? "<p>Su cita ha quedado reservada.</p>" : "<p class=\"error\">No se ha podido reservar la cita.</p>");
    }
}
