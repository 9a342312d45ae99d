// Stand-in: a small replacement, for local runs and tests, of the app's remote servers (mobile API, provisioning, software service, WebView page).
package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serveur local qui remplace les hôtes distants de l'application :
 * l'API mobile (POST /mobile?action=..&token=.., POST /pve/ping, GET /gps/&lt;codeClient&gt;/&lt;imei&gt;),
 * le provisioning (/config, /terminal, authentification Basic), le service logiciel (/software)
 * et la page de la WebView (GET /mobile). Il part de donnees.json (copie neuve à chaque démarrage)
 * et garde en mémoire ce que l'application lui envoie.
 */
public final class ServeurLogipol {

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONObject etat;
    private final JSONObject recus = new JSONObject();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final byte[] apk;
    private long sequence = 1000;

    private ServeurLogipol(int port) throws IOException, JSONException {
        etat = new JSONObject(new String(ressource("donnees.json"), StandardCharsets.UTF_8));
        etat.put("recus", recus);
        apk = ressource(etat.getJSONObject("logiciel").getString("fichier"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::traite);
        http.setExecutor(pool);
        http.start();
    }

    public static ServeurLogipol demarre(int port) throws IOException {
        try {
            return new ServeurLogipol(port);
        } catch (JSONException e) {
            throw new IOException("donnees.json illisible", e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void arrete() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized JSONObject getDonnees() {
        try {
            return new JSONObject(etat.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ServeurLogipol s = demarre(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Serveur Logipol sur " + s.getUrl());
    }

    private static byte[] ressource(String nom) throws IOException {
        try (InputStream in = ServeurLogipol.class.getResourceAsStream(nom)) {
            if (in == null) throw new IOException("ressource absente : " + nom);
            return lit(in);
        }
    }

    private static byte[] lit(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /* ---------- transport ---------- */

    private static final class Requete {
        String methode, chemin, auth, agent;
        final Map<String, List<String>> params = new HashMap<>();
        JSONObject corps = new JSONObject();

        String p(String cle) {
            List<String> v = params.get(cle);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }
    }

    private static final class Reponse {
        final int statut;
        final String type;
        final byte[] octets;

        Reponse(int statut, String type, byte[] octets) {
            this.statut = statut;
            this.type = type;
            this.octets = octets;
        }
    }

    private static final class Refus extends Exception {
        private static final long serialVersionUID = 1L;
        final int statut;
        final JSONObject json;

        Refus(int statut, JSONObject json) {
            this.statut = statut;
            this.json = json;
        }
    }

    private void traite(HttpExchange ex) throws IOException {
        Reponse rep;
        try {
            Requete r = new Requete();
            r.methode = ex.getRequestMethod();
            r.chemin = ex.getRequestURI().getPath();
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            r.agent = ex.getRequestHeaders().getFirst("User-Agent");
            decodeParams(ex.getRequestURI().getRawQuery(), r.params);
            String corps = new String(lit(ex.getRequestBody()), StandardCharsets.ISO_8859_1).trim();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (corps.startsWith("{")) r.corps = new JSONObject(corps);
            else if (type != null && type.startsWith("application/x-www-form-urlencoded")) decodeParams(corps, r.params);
            synchronized (this) {
                rep = aiguille(r);
            }
        } catch (Refus e) {
            rep = json(e.statut, e.json);
        } catch (Exception e) {
            rep = json(500, erreurs("500", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.statut, rep.octets.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(rep.octets);
        }
    }

    private static void decodeParams(String brut, Map<String, List<String>> params) throws IOException {
        if (brut == null || brut.isEmpty()) return;
        for (String paire : brut.split("&")) {
            if (paire.isEmpty()) continue;
            int i = paire.indexOf('=');
            String cle = URLDecoder.decode(i < 0 ? paire : paire.substring(0, i), "UTF-8");
            String val = i < 0 ? "" : URLDecoder.decode(paire.substring(i + 1), "UTF-8");
            params.computeIfAbsent(cle, k -> new ArrayList<>()).add(val);
        }
    }

    private static Reponse json(int statut, JSONObject o) {
        return new Reponse(statut, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reponse aiguille(Requete r) throws Exception {
        String c = r.chemin;
        if (c.equals("/mobile") && r.methode.equals("GET") && r.p("action") == null) return page(r);
        if (c.equals("/mobile")) return json(200, mobile(r));
        if (c.equals("/pve/ping")) return json(200, ping(r.corps));
        if (c.startsWith("/gps/")) return json(200, gps(c.substring(5).split("/"), r));
        if (c.equals("/config") || c.equals("/terminal")) return json(200, provisioning(r));
        if (c.equals("/software")) return logiciel(r);
        throw new Refus(404, erreurs("404", "Adresse inconnue : " + c));
    }

    /* ---------- outils ---------- */

    private static JSONObject o(Object... cv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < cv.length; i += 2) o.put((String) cv[i], cv[i + 1]);
        return o;
    }

    private static JSONObject erreurs(String code, String message) {
        try {
            return o("errors", new JSONArray().put(o("codeRetour", code, "message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject erreur(int code, String message) throws JSONException {
        return o("error", code, "message", message);
    }

    private static JSONObject copie(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONArray tab(JSONObject o, String cle) throws JSONException {
        JSONArray a = o.optJSONArray(cle);
        if (a == null) o.put(cle, a = new JSONArray());
        return a;
    }

    private static JSONObject trouve(JSONArray a, String cle, String valeur) {
        if (a == null || valeur == null) return null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e != null && e.optString(cle).equalsIgnoreCase(valeur)) return e;
        }
        return null;
    }

    private static JSONArray filtre(JSONArray a, String cle, String valeur) {
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e != null && e.optString(cle).equals(valeur)) r.put(e);
        }
        return r;
    }

    private static String maintenant() {
        return date(new Date());
    }

    private static String date(Date d) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.FRANCE).format(d);
    }

    private String nouvelId() {
        return Long.toString(++sequence);
    }

    private static String numero(String prefixe, JSONArray a) {
        return String.format(Locale.ROOT, "%s%tY/%04d", prefixe, new Date(), a.length() + 1);
    }

    private JSONObject client(String code) {
        return trouve(etat.optJSONArray("clients"), "codeClient", code);
    }

    private static JSONArray liste(JSONObject client, String nom) {
        JSONArray a = client.optJSONObject("listes").optJSONArray(nom);
        return a == null ? new JSONArray() : a;
    }

    private static JSONArray sousListe(JSONObject client, String nom, String cle) {
        JSONObject m = client.optJSONObject("listes").optJSONObject(nom);
        JSONArray a = m == null ? null : m.optJSONArray(cle);
        return a == null ? new JSONArray() : a;
    }

    private static JSONObject stocke(JSONArray a, JSONObject corps, String id, String login) throws JSONException {
        JSONObject e = copie(corps).put("id", id).put("recu", maintenant()).put("auteur", login);
        a.put(e);
        return e;
    }

    private static String hex(byte[] octets) {
        StringBuilder sb = new StringBuilder();
        for (byte b : octets) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String b64(byte[] octets) {
        return Base64.getEncoder().encodeToString(octets);
    }

    /* ---------- API mobile ---------- */

    private JSONObject mobile(Requete r) throws Exception {
        String action = r.p("action");
        JSONObject b = r.corps;
        if (action == null) return erreurs("404", "Action manquante");
        if (action.equals("login")) return login(b);
        String[] s = r.p("token") == null ? null : sessions.get(r.p("token"));
        if (s == null) return erreurs("403", "Session expirée, veuillez vous reconnecter");
        JSONObject c = client(s[1]);
        JSONObject u = trouve(c.optJSONArray("utilisateurs"), "login", s[0]);
        String refus = droits(action, u.optJSONObject("autorisations"));
        if (refus != null) return erreurs("401", refus);
        switch (action) {
            case "logoff":
                sessions.remove(r.p("token"));
                return o("deconnexion", maintenant());
            case "getAutorisations":
                return copie(u.optJSONObject("autorisations"));
            case "mc.getRegistres":
                return o("registres", liste(c, "registresMc"));
            case "mc.getOrigines":
                return o("listeOrigines", liste(c, "originesMc"));
            case "mc.getNaturesFaits":
                return o("registre", b.optString("registre"), "listeNaturesFaits", sousListe(c, "naturesFaits", b.optString("registre")));
            case "mc.getMc": {
                JSONObject mc = trouve(c.optJSONArray("mainsCourantes"), "id", b.optString("idMc"));
                return mc == null ? erreurs("404", "Main courante inconnue") : o("mainCourante", mc);
            }
            case "mc.putMc":
                return putMc(c, u, b);
            case "activite.getRegistres":
                return o("registres", liste(c, "registresActivite"));
            case "activite.getType":
                return o("registre", b.optString("registre"), "typesActivite", sousListe(c, "typesActivite", b.optString("registre")));
            case "activite.putActivite":
                if (trouve(sousListe(c, "typesActivite", b.optString("registre")), "id", b.optString("type")) == null)
                    return erreurs("1000", "Type d'activité inconnu pour ce registre");
                return o("id", stocke(tab(c, "activites"), b, nouvelId(), s[0]).getString("id"));
            case "otv.getTypesEvenement":
                return o("typesEvenement", liste(c, "typesEvenement"));
            case "otv.patrouilles":
                return patrouilles(c);
            case "otv.passage":
                return passage(c, b, s[0]);
            case "pv.putReleveIdentite":
                if (b.length() == 0) return erreurs("1000", "Relevé vide");
                return o("id", stocke(tab(c, "releves"), b, nouvelId(), s[0]).getString("id"));
            case "getPhotos":
                return photos(c, b);
            case "getDocument": {
                JSONObject d = trouve(c.optJSONArray("documents"), "id", b.optString("idDocument"));
                if (d == null || !d.optString("idObjet").equals(b.optString("idObjet"))) return erreurs("404", "Document inconnu");
                return o("document", d);
            }
            case "putDocument":
                if (b.optString("contenu").isEmpty()) return erreurs("1000", "Document sans contenu");
                return o("id", stocke(tab(c, "documents"), b, nouvelId(), s[0]).getString("id"));
            case "getTypesVehicule":
                return o("typesVehicule", liste(c, "typesVehicule"));
            case "getCouleurs":
                return o("couleurs", liste(c, "couleurs"));
            case "fourriere.getFourrieres":
                return o("fourrieres", liste(c, "fourrieres"));
            default:
                if (action.startsWith("fourriere.")) return fourriere(c, u, action.substring(10), b);
                if (action.startsWith("animaux.")) return animaux(c, action.substring(8), b);
                return erreurs("404", "Action inconnue : " + action);
        }
    }

    private static String droits(String action, JSONObject niveaux) {
        String module = action.startsWith("mc.") ? "mc" : action.startsWith("activite.") ? "activite"
                : action.startsWith("otv.") ? "otv.patrouille" : action.startsWith("pv.") ? "pv"
                : action.startsWith("fourriere.") || action.equals("getTypesVehicule") || action.equals("getCouleurs") ? "fourriere" : null;
        if (module == null) return null;
        boolean ecriture = action.matches(".*\\.(put.*|passage|deplacement|enlevement|setFicheDescriptive|envoiFicheDescriptivePDF)");
        int requis = ecriture ? 3 : 2;
        return niveaux.optInt(module) >= requis ? null : "Droits insuffisants (" + module + ")";
    }

    private JSONObject login(JSONObject b) throws Exception {
        JSONObject proto = etat.getJSONObject("protocole");
        JSONObject c = client(b.optString("codeClient"));
        if (c == null) return erreurs("10", "Code client inconnu");
        String aut = b.optString("autorisation");
        String prefixe = proto.getString("prefixeAutorisation");
        if (!aut.startsWith(prefixe)) return erreurs("110", "Identifiant ou mot de passe incorrect");
        String id;
        try {
            id = new String(Base64.getMimeDecoder().decode(aut.substring(prefixe.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return erreurs("110", "Identifiant ou mot de passe incorrect");
        }
        int i = id.indexOf(':');
        JSONObject u = i < 0 ? null : trouve(c.optJSONArray("utilisateurs"), "login", id.substring(0, i).trim());
        if (u == null || !u.optString("motDePasse").equals(id.substring(i + 1)))
            return erreurs("110", "Identifiant ou mot de passe incorrect");
        if (!u.optBoolean("actif")) return erreurs("111", "Connexion impossible");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new String[]{u.getString("login"), c.getString("codeClient")});
        u.put("derniereConnexion", maintenant());
        JSONObject pm = c.getJSONObject("pm");
        return o("token", token,
                "utilisateur", o("id", u.optString("id"), "idAgent", u.optString("idAgent"), "nom", u.optString("nom"),
                        "prenom", u.optString("prenom"), "matricule", u.optString("matricule"), "dateDerniereConnexion", u.getString("derniereConnexion")),
                "pm", o("nom", pm.optString("nom"), "adresse", pm.optString("adresse"), "codeClient", c.getString("codeClient")));
    }

    private JSONObject putMc(JSONObject c, JSONObject u, JSONObject b) throws Exception {
        JSONObject nature = trouve(sousListe(c, "naturesFaits", b.optString("registre")), "id", b.optString("natureFaits"));
        if (trouve(liste(c, "registresMc"), "id", b.optString("registre")) == null || nature == null)
            return erreurs("1000", "Registre ou nature de faits inconnu");
        if (trouve(liste(c, "originesMc"), "id", b.optString("origine")) == null) return erreurs("1000", "Origine inconnue");
        if (b.optString("exposeFaits").trim().isEmpty()) return erreurs("1000", "Exposé des faits manquant");
        JSONArray mcs = tab(c, "mainsCourantes");
        String id = b.optString("id");
        boolean nouvelle = id.isEmpty() || id.equals("new");
        JSONObject mc = nouvelle ? null : trouve(mcs, "id", id);
        if (!nouvelle && mc == null) return erreurs("404", "Main courante inconnue");
        if (mc != null && mc.optBoolean("verouillee")) return erreurs("1000", "Main courante verrouillée");
        if (mc == null) {
            mc = o("id", nouvelId(), "identifiant", numero("MC", mcs), "verouillee", false);
            mcs.put(mc);
        }
        mc.put("idRegistre", b.optString("registre")).put("idOrigine", b.optString("origine"))
                .put("idNatureFait", nature.optString("id")).put("natureFait", nature.optString("libelle"))
                .put("date", b.optString("dateFaits")).put("dateSaisie", b.optString("date", maintenant()))
                .put("exposeFaits", b.optString("exposeFaits")).put("observations", b.optString("observations"))
                .put("agent", b.optString("agent", u.optString("idAgent")))
                .put("lieu", b.optJSONObject("lieu")).put("localisation", b.optJSONObject("localisation"));
        return o("mainCourante", mc);
    }

    private JSONObject patrouilles(JSONObject c) throws Exception {
        JSONArray res = new JSONArray(liste(c, "patrouilles").toString());
        JSONArray passages = tab(c, "passages");
        for (int i = 0; i < res.length(); i++) {
            JSONArray otv = res.getJSONObject(i).optJSONArray("otv");
            if (otv == null) continue;
            res.getJSONObject(i).put("nbOtv", otv.length());
            for (int j = 0; j < otv.length(); j++) {
                JSONArray faits = filtre(passages, "idPassage", otv.getJSONObject(j).optString("idPassage"));
                if (faits.length() > 0) otv.getJSONObject(j).put("heurePassage", faits.getJSONObject(faits.length() - 1).getString("recu"));
            }
        }
        return o("patrouilles", res);
    }

    private JSONObject habitation(JSONObject c, String idPassage) {
        JSONArray p = liste(c, "patrouilles");
        for (int i = 0; i < p.length(); i++) {
            JSONObject h = trouve(p.optJSONObject(i).optJSONArray("otv"), "idPassage", idPassage);
            if (h != null) return h;
        }
        return null;
    }

    private JSONObject passage(JSONObject c, JSONObject b, String login) throws Exception {
        if (habitation(c, b.optString("idPassage")) == null) return erreurs("404", "Passage inconnu");
        if (b.has("type") && trouve(liste(c, "typesEvenement"), "id", b.optString("type")) == null)
            return erreurs("1000", "Type d'événement inconnu");
        JSONObject p = stocke(tab(c, "passages"), b, nouvelId(), login);
        return o("id", p.getString("id"), "idPassage", p.optString("idPassage"), "heurePassage", p.getString("recu"));
    }

    private static JSONObject photos(JSONObject c, JSONObject b) throws Exception {
        JSONArray res = new JSONArray();
        JSONArray docs = c.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            if (!d.optString("typeObjet").equals(b.optString("typeObjet")) || !d.optString("idObjet").equals(b.optString("idObjet"))) continue;
            JSONObject p = o("id", d.optString("id"), "nom", d.optString("nom"), "commentaires", d.optString("commentaires"));
            if (b.optBoolean("contenu")) p.put("contenu", d.optString("contenu"));
            res.put(p);
        }
        return o("photos", res);
    }

    private static JSONObject animaux(JSONObject c, String nom, JSONObject b) throws Exception {
        JSONObject tous = c.optJSONObject("listes").optJSONObject("animaux");
        JSONArray a = tous == null ? null : tous.optJSONArray(nom);
        if (a == null) return erreurs("404", "Liste d'animaux inconnue : " + nom);
        String cle = b.optString("type"), val = b.optString("valeur").toLowerCase(Locale.ROOT);
        JSONArray res = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i);
            String texte = cle.isEmpty() ? f.toString() : cherche(f, cle);
            if (val.isEmpty() || (texte != null && texte.toLowerCase(Locale.ROOT).contains(val))) res.put(f);
        }
        return o("fiches", res, nom, res);
    }

    private static String cherche(JSONObject o, String cle) {
        if (o.has(cle)) return o.optString(cle);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            JSONObject sous = o.optJSONObject(it.next());
            String v = sous == null ? null : cherche(sous, cle);
            if (v != null) return v;
        }
        return null;
    }

    /* ---------- fourrière ---------- */

    private JSONObject fourriere(JSONObject c, JSONObject u, String action, JSONObject b) throws Exception {
        JSONArray fiches = tab(c, "fichesFourriere");
        JSONObject fds = c.optJSONObject("fichesDescriptives");
        if (fds == null) c.put("fichesDescriptives", fds = new JSONObject());
        if (action.equals("fichesFourriere")) return fiches(c, fiches, fds, "enlevement".equals(b.optString("type")));
        if (action.equals("putFiche")) return putFiche(c, u, fiches, b);
        JSONObject fiche = trouve(fiches, "id", b.optString("fiche"));
        if (fiche == null) return erreurs("404", "Fiche fourrière inconnue");
        String id = fiche.getString("id");
        JSONObject fd = fds.optJSONObject(id);
        switch (action) {
            case "deplacement":
                return o("id", stocke(tab(c, "deplacements"), b, nouvelId(), u.getString("login")).getString("id"));
            case "enlevement":
                if (filtre(tab(c, "enlevements"), "fiche", id).length() > 0) return erreurs("1000", "Véhicule déjà enlevé");
                if (trouve(liste(c, "fourrieres"), "id", b.optString("fourriere")) == null) return erreurs("1000", "Fourrière inconnue");
                return o("id", stocke(tab(c, "enlevements"), b, nouvelId(), u.getString("login")).getString("id"));
            case "putValve":
                return o("id", stocke(tab(c, "valves"), b, nouvelId(), u.getString("login")).getString("id"));
            case "setFicheDescriptive":
                if (b.optJSONObject("ficheDescriptive") == null) return erreurs("1000", "Fiche descriptive absente");
                fds.put(id, copie(b.getJSONObject("ficheDescriptive")).put("recu", maintenant()));
                return o("fiche", id);
            case "getFicheDescriptive":
                // sans fiche saisie : une fiche vierge, que l'agent remplit puis renvoie par setFicheDescriptive
                return o("ficheDescriptive", fd == null ? new JSONObject() : fd);
            case "getImageFicheDescriptive": {
                JSONObject im = fd == null ? null : fd.optJSONObject("images");
                String t = b.optString("typeImage"), image = "";
                for (String cle : t.equals("signature") ? new String[]{"signatureAgent", "signatureFourriere", "signatureConducteur"} : new String[]{t})
                    if (image.isEmpty() && im != null) image = im.optString(cle);
                // image non encore saisie : le modèle vierge (silhouette du véhicule, cadre de signature)
                if (image.isEmpty()) image = c.optJSONObject("modelesFicheDescriptive").optString(t);
                return image.isEmpty() ? erreurs("404", "Image absente") : o("image", image);
            }
            case "getFicheDescriptivePDF":
                if (fd == null) return erreurs("404", "Aucune fiche descriptive");
                return o("ficheDescriptive", b64(b64(pdf(fiche, fd)).getBytes(StandardCharsets.US_ASCII)));
            case "envoiFicheDescriptivePDF": {
                if (fd == null) return erreurs("1000", "Aucune fiche descriptive pour cette fiche");
                String dest = c.getJSONObject("pm").optString("mail");
                stocke(tab(c, "envois"), o("fiche", id, "destinataire", dest), nouvelId(), u.getString("login"));
                return o("fiche", id, "destinataire", dest);
            }
            default:
                return erreurs("404", "Action inconnue : fourriere." + action);
        }
    }

    private JSONObject putFiche(JSONObject c, JSONObject u, JSONArray fiches, JSONObject b) throws Exception {
        JSONObject v = b.optJSONObject("vehicule");
        if (v == null || v.optString("immatriculation").trim().isEmpty()) return erreurs("1000", "Immatriculation manquante");
        JSONObject loc = b.optJSONObject("localisation");
        // un id connu : la fiche modifiée remplace la fiche à sa place, avec son id et son identifiant ; "new" en crée une
        JSONObject ancienne = trouve(fiches, "id", b.optString("id"));
        JSONObject f = copie(b).put("id", ancienne == null ? nouvelId() : ancienne.getString("id"))
                .put("identifiant", ancienne == null ? numero("FF", fiches) : ancienne.getString("identifiant"))
                .put("date", b.optString("dateSaisie", maintenant())).put("abusif", b.optBoolean("abusif"))
                .put("responsable", u.optString("prenom") + " " + u.optString("nom")).put("recu", maintenant());
        if (loc != null) f.put("localisation", o("lattitude", loc.opt("latitude"), "longitude", loc.opt("longitude"), "deplacee", false));
        int i = 0;
        while (i < fiches.length() && fiches.opt(i) != ancienne) i++;
        fiches.put(i, f);
        return o("id", f.getString("id"), "identifiant", f.getString("identifiant"));
    }

    private JSONObject fiches(JSONObject c, JSONArray fiches, JSONObject fds, boolean enlevees) throws Exception {
        JSONArray res = new JSONArray();
        for (int i = 0; i < fiches.length(); i++) {
            JSONObject f = copie(fiches.getJSONObject(i));
            String id = f.getString("id");
            JSONArray enl = filtre(tab(c, "enlevements"), "fiche", id);
            if (enl.length() > 0) f.put("dateEnlevement", enl.getJSONObject(0).optString("date"));
            if (f.optJSONObject("localisation") != null && filtre(tab(c, "deplacements"), "fiche", id).length() > 0)
                f.getJSONObject("localisation").put("deplacee", true);
            f.put("ficheDescriptiveSaisie", fds.has(id));
            if (enlevees == (enl.length() > 0)) res.put(f);
        }
        return o("fichesFourriere", res);
    }

    private static byte[] pdf(JSONObject fiche, JSONObject fd) throws IOException {
        JSONObject v = fiche.optJSONObject("vehicule");
        List<String> lignes = new ArrayList<>();
        lignes.add("Fiche descriptive - fiche " + fiche.optString("identifiant", fiche.optString("id")));
        if (v != null) lignes.add("Vehicule : " + v.optString("immatriculation") + " " + v.optString("modele"));
        for (Iterator<String> it = fd.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!(fd.opt(k) instanceof JSONObject)) lignes.add(k + " : " + fd.opt(k));
        }
        StringBuilder t = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL\n");
        for (String l : lignes) t.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        t.append("ET");
        byte[] flux = t.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objets = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + flux.length + " >>\nstream\n" + new String(flux, StandardCharsets.ISO_8859_1) + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objets.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj\n" + objets[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int debutXref = out.size();
        out.write((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + debutXref + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /* ---------- ping et traceur GPS ---------- */

    private JSONObject ping(JSONObject b) throws Exception {
        JSONObject c = client(b.optString("codeClient"));
        JSONObject t = c == null ? null : trouve(c.optJSONArray("terminaux"), "imei", b.optString("termId"));
        if (t == null) return erreur(10, "Terminal ou code client inconnu");
        t.put("dernierPing", maintenant());
        return o("termId", t.optString("id"), "tsServeur", System.currentTimeMillis());
    }

    private JSONObject gps(String[] parties, Requete r) throws Exception {
        JSONObject c = parties.length == 2 ? client(parties[0]) : null;
        JSONObject t = c == null ? null : trouve(c.optJSONArray("terminaux"), "imei", parties[1]);
        if (t == null) throw new Refus(404, erreur(10, "Terminal ou code client inconnu"));
        JSONArray traces = tab(t, "traces");
        JSONObject cours = traces.length() == 0 ? null : traces.getJSONObject(traces.length() - 1);
        if (cours != null && cours.has("fin")) cours = null;
        String tracker = r.p("tracker");
        if ("stop".equals(tracker)) {
            if (cours != null) cours.put("fin", maintenant());
            return o("traces", traces.length());
        }
        if (cours == null || "start".equals(tracker)) {
            if (cours != null) cours.put("fin", maintenant());
            traces.put(cours = o("debut", maintenant()));
        }
        if (r.p("lat") != null) {
            JSONObject pt = o("lat", Double.parseDouble(r.p("lat")), "lon", Double.parseDouble(r.p("lon")),
                    "alt", r.p("alt") == null ? 0 : Double.parseDouble(r.p("alt")), "t", r.p("t") == null ? System.currentTimeMillis() : Long.parseLong(r.p("t")));
            if ("poi".equals(tracker)) tab(cours, "pois").put(pt.put("obs", r.p("obs") == null ? "" : r.p("obs")));
            else tab(cours, "points").put(pt);
        }
        return o("traces", traces.length(), "points", tab(cours, "points").length(), "pois", tab(cours, "pois").length());
    }

    /* ---------- provisioning ---------- */

    private String[] identifiants(String entete) {
        if (entete == null || !entete.trim().startsWith("Basic ")) return null;
        try {
            String s = new String(Base64.getMimeDecoder().decode(entete.trim().substring(6).trim()), StandardCharsets.ISO_8859_1);
            int i = s.indexOf(':');
            return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String motDePasseClient(String code, String sel) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update((code + sel + code).trim().getBytes("ISO-8859-1"));
        return b64(md.digest());
    }

    private JSONObject provisioning(Requete r) throws Exception {
        JSONObject proto = etat.getJSONObject("protocole");
        String[] id = identifiants(r.auth);
        JSONObject refus = erreur(401, "Authentification refusée");
        if (r.chemin.equals("/config")) {
            if (id == null || !id[0].equals(proto.getString("utilisateurService")) || !id[1].equals(proto.getString("motDePasseService")))
                throw new Refus(401, refus);
            if (!"prepareTerminal".equals(r.p("action"))) return erreur(12, "Action inconnue");
            JSONArray clients = etat.getJSONArray("clients");
            for (int i = 0; i < clients.length(); i++) {
                JSONObject t = trouve(clients.getJSONObject(i).optJSONArray("terminaux"), "imei", r.p("imei"));
                // un terminal enregistré par le client sans préparation ("prepare": false) attend le code saisi
                if (t != null && t.optBoolean("prepare", true)) return o("codeClient", clients.getJSONObject(i).getString("codeClient"));
            }
            return erreurs("10", "Terminal inconnu, saisissez le code client");
        }
        if (id == null || !id[1].equals(motDePasseClient(id[0], proto.getString("sel")))) throw new Refus(401, refus);
        JSONObject b = r.corps;
        JSONObject c = client(id[0]);
        if (c == null || (b.has("codeClient") && !id[0].equalsIgnoreCase(b.optString("codeClient")))) return erreur(10, "Code client inconnu");
        String action = r.p("action");
        if ("location".equals(action)) return location(c, b);
        if ("getRessource".equals(action)) {
            JSONObject res = new JSONObject();
            JSONArray noms = b.optJSONArray("listeRessources");
            for (int i = 0; noms != null && i < noms.length(); i++) res.put(noms.optString(i), liste(c, noms.optString(i)));
            return o("ressources", res);
        }
        JSONObject t = trouve(c.optJSONArray("terminaux"), "imei", b.optString("termId"));
        if (t == null) return erreur(11, "Terminal inconnu pour ce client");
        switch (action == null ? "" : action) {
            case "configTerminal": {
                JSONObject term = b.optJSONObject("terminal");
                t.put("modele", term == null ? "" : term.optString("modele")).put("derniereConfig", maintenant()).put("application", b.optString("application"));
                JSONObject rep = o("termId", t.optString("id"), "majAuto", t.optBoolean("majAuto"), "enDev", t.optBoolean("enDev"),
                        "peutSeConnecter", t.optBoolean("peutSeConnecter"), "forceGPS", t.optBoolean("forceGPS"), "tsServeur", System.currentTimeMillis());
                for (String k : new String[]{"tsConfigRues", "tsConfigPays", "tsConfigMarques", "tsModelesVehicules", "tsConfigArretes"})
                    rep.put(k, c.optLong(k));
                if (c.has("notificationGenerale")) rep.put("notificationGenerale", c.get("notificationGenerale"));
                return rep;
            }
            case "configVille":
                return o("villes", liste(c, "villes"));
            case "getListe": {
                if (!t.optBoolean("peutSeConnecter")) return erreur(13, "Terminal non autorisé");
                String nom = b.optString("liste");
                if (nom.equals("modelesVehicules")) return o("modeles", liste(c, nom));
                if (!nom.matches("pays|villes|marques|arretes")) return erreur(12, "Liste inconnue : " + nom);
                return o("items", liste(c, nom));
            }
            default:
                return erreur(12, "Action inconnue");
        }
    }

    private JSONObject location(JSONObject c, JSONObject b) throws Exception {
        double lat = b.optDouble("latitude"), lon = b.optDouble("longitude");
        if (Double.isNaN(lat) || Double.isNaN(lon)) return erreur(20, "Position indisponible");
        JSONArray a = c.optJSONArray("adresses");
        JSONObject proche = null;
        double min = Double.MAX_VALUE;
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject e = a.getJSONObject(i);
            double dx = (e.optDouble("longitude") - lon) * Math.cos(Math.toRadians(lat)), dy = e.optDouble("latitude") - lat;
            if (dx * dx + dy * dy < min) {
                min = dx * dx + dy * dy;
                proche = e;
            }
        }
        JSONObject ville = proche == null ? null : trouve(liste(c, "villes"), "id", proche.optString("idVille"));
        JSONObject rue = ville == null ? null : trouve(ville.optJSONArray("rues"), "id", proche.optString("idRue"));
        if (rue == null) return erreur(21, "Aucune adresse connue");
        return o("adresse", proche.optString("numero") + " " + rue.optString("libelle"), "commune", ville.optString("nom"),
                "codePostal", ville.optString("codePostal"), "distance", Math.round(Math.sqrt(min) * 111320));
    }

    /* ---------- service logiciel ---------- */

    private Reponse logiciel(Requete r) throws Exception {
        JSONObject l = etat.getJSONObject("logiciel");
        String action = r.p("action") == null ? "" : r.p("action");
        boolean apkConnu = l.getString("apk").equals(r.p("apk"));
        switch (action) {
            case "checkUpdate": {
                if (!apkConnu) return json(200, erreur(12, "Logiciel inconnu"));
                int installee = Integer.parseInt(r.p("numVersion"));
                boolean force = "1".equals(r.p("tsVersion"));
                return json(200, o("versionOk", !force && installee >= l.getInt("version"), "versionApk", l.getInt("version"),
                        "versionMinimum", l.getInt("versionMinimum"), "versionInstallee", installee,
                        "md5", hex(MessageDigest.getInstance("MD5").digest(apk))));
            }
            case "getUpdate":
                if (!apkConnu) throw new Refus(404, erreur(12, "Logiciel inconnu"));
                return new Reponse(200, "application/vnd.android.package-archive", apk);
            case "testService":
                return json(200, o("imei", r.p("imei"), "termId", r.p("termId"), "applicationName", r.p("applicationName"),
                        "tsServeur", System.currentTimeMillis()));
            case "uploadConfig": case "uploadLogs": case "uploadCtrlImpossible": case "uploadSonde": {
                JSONObject e = stocke(tab(recus, action), r.corps, nouvelId(), null);
                for (Map.Entry<String, List<String>> p : r.params.entrySet())
                    if (!p.getKey().equals("action")) e.put(p.getKey(), p.getValue().get(p.getValue().size() - 1));
                JSONArray logs = r.corps.optJSONArray("logs");
                return json(200, o("id", e.getString("id"), "nbLogs", logs == null ? 0 : logs.length()));
            }
            default:
                return json(200, erreur(12, "Action inconnue : " + action));
        }
    }

    /* ---------- page de la WebView ---------- */

    private Reponse page(Requete r) throws Exception {
        String imei = r.agent != null && r.agent.contains("(") ? r.agent.substring(r.agent.indexOf('(') + 1).split(";")[0].trim() : "";
        String titre = "Terminal inconnu";
        JSONArray clients = etat.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++)
            if (trouve(clients.getJSONObject(i).optJSONArray("terminaux"), "imei", imei) != null)
                titre = clients.getJSONObject(i).getJSONObject("pm").optString("nom");
        String html = "<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Logipol mobile</title></head><body><h1>Logipol mobile</h1><p id=\"pm\">" + titre.replace("<", "&lt;") + "</p>"
                + "<p>IMEI : <span id=\"imei\"></span></p><p>GPS : <span id=\"gps\"></span></p>"
                + "<button onclick=\"gps()\">Position</button> <button onclick=\"photo()\">Photo</button> "
                + "<button onclick=\"pont('ouvrePageParametres')\">Paramètres</button><div id=\"photos\"></div><script>"
                + "function pont(f,a){if(!window.Logipol){document.getElementById('gps').textContent='Pont Logipol absent';return null;}return window.Logipol[f](a);}"
                + "function gps(){var s=pont('callGPS');if(s===null)return;var g=JSON.parse(s);"
                + "document.getElementById('gps').textContent=g.disponible?g.latitude+', '+g.longitude+' ('+g.altitude+' m)':'indisponible';}"
                + "function photo(){pont('prendrePhotoAndroid','photo'+Date.now());}"
                + "function sendPhoto(id,data){var i=document.createElement('img');i.id=id;i.width=200;i.src=data.split('<cr>').join('');"
                + "document.getElementById('photos').appendChild(i);pont('showToast','Photo reçue');}"
                + "var imei=pont('getIMEI');if(imei!==null)document.getElementById('imei').textContent=imei;gps();"
                + "</script></body></html>";
        return new Reponse(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
