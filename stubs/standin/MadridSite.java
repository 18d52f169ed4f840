/*
 * Stand-in for Madrid's appointment site (www.citaprevia.sanidadmadrid.org), served by SiteServer in
 * UTF-8: the login by card number, birth date and NIF (Acceso.aspx); the request of an appointment
 * with the doctor or the nurse in its steps, the view state carried from page to page (Solicitar.aspx);
 * the cancelling in its steps (Anular.aspx). A Madrid patient's doctor field in patients.txt holds
 * "doctor;nurse". Its pages carry the markup that the app's control/BMadrid.java reads.
 */
package standin;

import standin.SiteServer.Booking;
import standin.SiteServer.PatientRecord;
import standin.SiteServer.Request;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MadridSite implements SiteServer.Site {

    private static final String P = "ctl00$cphPrincipal$", ID = "ctl00_cphPrincipal_";
    private static final DateTimeFormatter LABEL =
            DateTimeFormatter.ofPattern("EEEE 'día' dd 'de' MMMM 'de' yyyy 'a las' HH:mm", new Locale("es", "ES"));
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Day 0 of the calendar's day numbers (its postback argument). */
    private static final LocalDate DAY_ZERO = LocalDate.of(2000, 1, 1);
    /** How many free times are offered around the time asked. */
    private static final int NEAR = 5;

    public String host() {
        return "www.citaprevia.sanidadmadrid.org";
    }

    public String charset() {
        return "UTF-8";
    }

    public String page(Request r) {
        String page = r.path.replaceAll(".*/", "");
        if (page.equals("Acceso.aspx")) return login(r);
        PatientRecord p = (PatientRecord) r.session.get("mad.patient");
        if (!page.equals("Solicitar.aspx") && !page.equals("Anular.aspx")) return null;
        if (p == null) return loginForm(r, "Su sesión ha caducado: identifíquese de nuevo.");
        if (!r.params.isEmpty() && !r.param("__VIEWSTATE").equals(r.session.get("mad.vs")))
            return "<html><body><p>La página ha caducado. Vuelva a empezar.</p></body></html>";
        return page.equals("Solicitar.aspx") ? request(r, p) : cancel(r, p);
    }

    private String login(Request r) {
        r.session.remove("mad.patient");
        String a = P + "ctrlAcceso$", card = r.param(a + "txtTarjeta");
        if (card.isEmpty()) return loginForm(r, "");
        PatientRecord p = SiteServer.byCard("Madrid", card);
        String dob = r.param(a + "txtDia") + "/" + r.param(a + "txtMes") + "/" + r.param(a + "txtAño");
        if (p == null || !p.dob.equals(dob) || !p.nif.equalsIgnoreCase(r.param(a + "txtDocumento")))
            return loginForm(r, "Los datos introducidos no son correctos.");
        r.session.put("mad.patient", p);
        return html(r, "login", "<span id=\"" + ID + "InfoUsuario1_lblNombrePaciente\">" + p.name + "</span>"
                + appointments(p, false) + professionals(p));
    }

    private static String loginForm(Request r, String error) {
        StringBuilder s = new StringBuilder("<h1>Cita previa: acceso</h1>");
        for (String f : new String[] {"txtTarjeta", "txtDia", "txtMes", "txtAño", "txtDocumento"})
            s.append(input("ctrlAcceso$" + f, ""));
        s.append("<input type=\"submit\" name=\"" + P + "ctrlAcceso$btnEntrar$btnBoton\" value=\"Acceder\" />");
        return html(r, "access", s + "<span id=\"" + ID + "ctrlAcceso_lblError\">" + error + "</span>");
    }

    /** The request: form, calendar, day chosen, times found, confirmation. */
    private String request(Request r, PatientRecord p) {
        String step = r.params.isEmpty() ? "" : (String) r.session.get("mad.step");
        String[] who = p.doctor.split(";");
        if (step.isEmpty())
            return html(r, "form", professionals(p) + radios("rblProfesional", "Medicina de Familia/Pediatría", "Enfermería")
                    + input("txtContacto", "") + "<input type=\"image\" name=\"" + P + "ibFecPres$ibtnSeleccionable\" />");
        if (step.equals("form") && r.params.containsKey(P + "ibFecPres$ibtnSeleccionable.x")) {
            StringBuilder s = new StringBuilder("<table id=\"" + ID + "Calendario1_cldCalendario\"><tr>");
            for (LocalDate d = LocalDate.now(); d.isBefore(LocalDate.now().plusDays(31)); d = d.plusDays(1))
                s.append("<td><a href=\"javascript:__doPostBack('" + P + "Calendario1$cldCalendario','"
                        + (d.toEpochDay() - DAY_ZERO.toEpochDay()) + "')\">" + d.getDayOfMonth() + "</a></td>");
            return html(r, "calendar", s + "</tr></table>");
        }
        if (step.equals("calendar") && r.param("__EVENTTARGET").equals(P + "Calendario1$cldCalendario")) {
            LocalDate day = DAY_ZERO.plusDays(Long.parseLong(r.param("__EVENTARGUMENT")));
            r.session.put("mad.day", day);
            StringBuilder s = new StringBuilder(input("txtFecha", day.format(DAY)) + "<select name=\"" + P + "ddlHora\">");
            for (int h = 8; h <= 20; h++) s.append(String.format("<option>%02d:00</option>", h));
            return html(r, "day", s + "</select>" + professionals(p) + radios("rblProfesional", "Medicina de Familia/Pediatría", "Enfermería")
                    + input("txtContacto", r.param(P + "txtContacto")) + "<input type=\"submit\" name=\"" + P + "btnBuscar$btnBoton\" value=\"Buscar\" />");
        }
        if (step.equals("day") && r.params.containsKey(P + "btnBuscar$btnBoton")) {
            String prof = who[r.param(P + "rblProfesional").equals("1") ? 1 : 0];
            LocalDateTime asked = ((LocalDate) r.session.get("mad.day")).atTime(LocalTime.parse(r.param(P + "ddlHora")));
            List<LocalDateTime> times = asked.getDayOfWeek().getValue() > 5
                    ? new ArrayList<LocalDateTime>() : SiteServer.freeTimes(prof, asked.toLocalDate());
            times.sort(Comparator.comparing((LocalDateTime t) -> Math.abs(Duration.between(asked, t).toMinutes())));
            times = new ArrayList<LocalDateTime>(times.subList(0, Math.min(NEAR, times.size())));
            Collections.sort(times);
            r.session.put("mad.prof", prof);
            r.session.put("mad.times", times);
            String[] labels = new String[times.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = "El " + times.get(i).format(LABEL) + " horas";
            return html(r, "times", (times.isEmpty() ? "<p>No hay citas disponibles.</p>" : radios("rblCitas", labels))
                    + "<input type=\"image\" name=\"" + P + "btnConfirmarCita\" />");
        }
        if (step.equals("times") && r.params.containsKey(P + "btnConfirmarCita.x")) {
            @SuppressWarnings("unchecked")
            List<LocalDateTime> times = (List<LocalDateTime>) r.session.get("mad.times");
            String i = r.param(P + "rblCitas");
            Booking b = !i.matches("\\d+") || Integer.parseInt(i) >= times.size() ? null
                    : SiteServer.book(p, p.centres.get(0), (String) r.session.get("mad.prof"), times.get(Integer.parseInt(i)));
            return html(r, "booked", b == null ? "<p>No se ha podido registrar la cita.</p>"
                    : "<p>Su cita ha quedado registrada.</p>" + appointments(p, false));
        }
        return html(r, "", "<p>Operación no válida.</p>");
    }

    /** The cancelling: the appointments, the one chosen, its cancelling confirmed. */
    private String cancel(Request r, PatientRecord p) {
        String step = r.params.isEmpty() ? "" : (String) r.session.get("mad.step");
        if (step.isEmpty())
            return html(r, "list", SiteServer.booking(p) == null ? "<p>No tiene citas pendientes.</p>" : appointments(p, true));
        for (String list : new String[] {"Medico", "Enfermera"})
            if (step.equals("list") && r.params.containsKey(P + "dtlCitas" + list + "$ctl01$btnAnularCita" + list + "$btnBoton")) {
                r.session.put("mad.cancel", list);
                return html(r, "confirm", "<p>¿Desea anular esta cita?</p><input type=\"submit\" name=\""
                        + P + "btnConfirmarAnularCita$btnBoton\" value=\"Confirmar anulación de cita\" />");
            }
        Booking b = SiteServer.booking(p);
        if (step.equals("confirm") && r.params.containsKey(P + "btnConfirmarAnularCita$btnBoton") && b != null
                && isNurse(p, b) == r.session.get("mad.cancel").equals("Enfermera") && SiteServer.cancel(p))
            return html(r, "cancelled", "<p>Su cita ha sido anulada.</p>");
        return html(r, "", "<p>No se ha podido anular la cita.</p>");
    }

    private static boolean isNurse(PatientRecord p, Booking b) {
        return b.doctor.equals(p.doctor.split(";")[1]);
    }

    /** The patient's booked appointment, in the doctor's or the nurse's list, with its cancel button. */
    private static String appointments(PatientRecord p, boolean button) {
        Booking b = SiteServer.booking(p);
        if (b == null) return "";
        String list = isNurse(p, b) ? "Enfermera" : "Medico", nurse = isNurse(p, b) ? "Enfermera" : "";
        String id = ID + "dtlCitas" + list + "_ctl0";
        return "<table id=\"" + ID + "dtlCitas" + list + "\"><tr><td><span id=\"" + id + "0_lblCita" + list + "2\">" + b.doctor
                + "</span></td></tr><tr><td><span id=\"" + id + "1_lblCentro\">Centro: <b>" + b.centre + "</b></span>"
                + "<span id=\"" + id + "1_lblInfoDireccionCentro" + nurse + "\">Dirección: <b></b></span>"
                + "<span id=\"" + id + "1_lblFechaFinal" + nurse + "\">El " + b.time.format(LABEL) + " horas, <b>" + b.centre + "</b></span>"
                + (button ? "<input type=\"submit\" name=\"" + P + "dtlCitas" + list + "$ctl01$btnAnularCita" + list
                        + "$btnBoton\" value=\"Anular\" />" : "") + "</td></tr></table>";
    }

    /** The patient's doctor and nurse, and their centre. */
    private static String professionals(PatientRecord p) {
        String[] who = p.doctor.split(";");
        return input("txtTitularMedico", who[0]) + input("txtCentroMedico", p.centres.get(0))
                + input("txtTitularEnfermera", who[1]) + input("txtCentroEnfermera", p.centres.get(0));
    }

    private static String input(String name, String value) {
        return "<input name=\"" + P + name + "\" type=\"text\" value=\"" + value + "\" id=\"" + ID + name.replace('$', '_') + "\" />";
    }

    private static String radios(String name, String... labels) {
        StringBuilder s = new StringBuilder("<table id=\"" + ID + name + "\">");
        for (int i = 0; i < labels.length; i++)
            s.append("<tr><td><input id=\"" + ID + name + "_" + i + "\" type=\"radio\" name=\"" + P + name + "\" value=\"" + i
                    + "\" /><label for=\"" + ID + name + "_" + i + "\"> " + labels[i] + "</label></td></tr>");
        return s + "</table>";
    }

    /** The page, with a new view state that the next request must send back. */
    private static String html(Request r, String step, String body) {
        String state = "dDw" + UUID.randomUUID().toString().replace("-", "");
        r.session.put("mad.vs", state);
        r.session.put("mad.step", step);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><title>Cita previa</title></head><body>"
                + "<form method=\"post\" id=\"aspnetForm\"><input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\""
                + state + "\" />" + body + "</form></body></html>";
    }
}
