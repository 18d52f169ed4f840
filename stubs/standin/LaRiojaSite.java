/*
 * Stand-in for La Rioja's appointment site (www.riojasalud.es, UTF-8), served by SiteServer: the
 * login form, and the login by card number (cip) and NIF, which answers the patient's name after
 * "Nombre:" as BLaRioja reads it, or the form again with the site's error.
 */
package standin;

public class LaRiojaSite implements SiteServer.Site {

    public String host() {
        return "www.riojasalud.es";
    }

    public String charset() {
        return "UTF-8";
    }

    public String page(SiteServer.Request r) {
        if (!r.path.equals("/citaprevia/acceso")) return null;
        String error = "";
        if (r.method.equals("POST")) {
            SiteServer.PatientRecord p = SiteServer.byCard("La Rioja", r.param("cip"));
            if (p != null && p.nif.equalsIgnoreCase(r.param("nif")))
                return "<html><head><title>Cita previa</title></head><body><ul><li>Nombre: <b>" + p.name
                        + "</b></li><li>M\u00e9dico: <b>" + p.doctor + "</b></li><li>Centro: <b>" + p.centres.get(0)
                        + "</b></li></ul></body></html>";
            error = "<p class=\"error\">Los datos introducidos no son correctos</p>";
        }
        return "<html><head><title>Cita previa</title></head><body>" + error + "<form method=\"post\" action=\"acceso\">"
                + "<label>CIP</label><input name=\"cip\" type=\"text\"/><label>NIF</label><input name=\"nif\" type=\"text\"/>"
                + "<input type=\"hidden\" name=\"version\" value=\"movil\"/><input type=\"submit\" name=\"Enviar\" value=\"Enviar\"/>"
                + "</form></body></html>";
    }
}
