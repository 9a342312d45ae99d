/*
 * Performs one HTTP call and turns its response into a JSONObject. Callers set the URL, query
 * parameters, an optional JSON body, Basic credentials and an optional PKCS12 client certificate,
 * then call execute. execute builds the query string, opens the connection, writes the body and
 * reads the reply through getReponse. It then turns a JSON object, a JSON array or binary content
 * into one JSONObject. Network failures become {"error": 100, "message": ...}. clearParametres
 * resets the parameters, body and last result between calls.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief classe d'appels au serveur
 * @details Cette classe execute un appel HTTP et retourne le résultat en JSONObject
 *
 * **/

public class AppelServeur  {

    //Constantes
    static final String GET = "GET";
    static final String POST = "POST";
    static final String PUT = "PUT";
    static final String DELETE = "DELETE";
    static final String PATCH = "PATCH";
    private final String TAG="WS_FNMS";

    //Variables
    private Response resultat=null;
    private List<Parametre> parametres;
    /**
     * Used as the HTTP method in execute; it starts as POST.
     */
    private String type="POST";
    private Object objet;

    private List<String> parametresUrl;
    private WSCallback callback;
    private int cle;
    /**
     * These fields are static, so the certificate set through any instance applies to every
     * instance.
     */
    private static String PEM;
    private static String CERTIFICAT;
    private static String CLES;
    private String user=null,password=null;
    private String url = null;
    /**
     * When true, execute also starts an InterruptThread for the calling thread and the connection.
     */
    private boolean requireTimeout=false;

    /**
     * @brief Constructeur
     * */
    public AppelServeur(Context context) {}

    /**
     * @brief Spécifie l'url à appeler
     */
    public void setUrl(String url){
        this.url = url;
    }

    public void setObjet(Object objet){
        this.objet = objet;
    }
    public void setUser(String nom, String pwd){
        this.user = nom;
        this.password = pwd;
    }

    /**
     * CERTIFICAT is the path of a PKCS12 file, and CLES is the password for both the store and its
     * keys.
     */
    public void setCertificat(String nom, String mdp){
        CERTIFICAT = nom;
        CLES = mdp;
    }
    /**
     * Stored only for getCallback and getCleCallback; execute does not call the callback.
     */
    public void setCallback(WSCallback loop, int cle){
        this.callback = loop;
        this.cle = cle;
    }
    public void setRequireTimeout(boolean require){
        this.requireTimeout = require;
    }
    public WSCallback getCallback(){
        return callback;
    }
    public int getCleCallback(){
        return cle;
    }

    /**
     * @brief execute l'appel
     * */
    public JSONObject execute() throws Exception {
        String data = "", lReponse = null;
        JSONObject json=null;

        try {

            // Ensures the encoding loop has a list even when no parameter was added.
            initParametres();

            try {
                //encodage des paramètres
                for (int i = 0; i < this.parametres.size(); i++) {
                    Log.d(TAG, "execute: " + this.parametres.get(i).cle+ " / " +this.parametres.get(i).valeur);

                    // Keys are sent as given and values are URL-encoded. For example, ("a","x y")
                    // and ("b","1") build "&a=x+y&b=1", which the next step trims to "a=x+y&b=1".
                    data += "&" + this.parametres.get(i).cle + "=" + URLEncoder.encode(this.parametres.get(i).valeur, "UTF-8");
                }

                if(data.length() > 0){
                    data = data.substring(1);
                }

                Log.d(TAG,"  url..... = " + this.url);
                Log.d(TAG,"  params.. = " + data);

                String lsUrl = this.url;
                // With no URL, no connection is made; resultat stays as it was, which is null
                // after clearParametres, and the error branch reports a null message.
                if(lsUrl != null ) {
                    long lTS = System.currentTimeMillis();
                    // Parameters always go in the query string, even when a body is sent.
                    if( data.length()>0 ) {
                        lsUrl += "?" + data;
                    }
                    Log.d(TAG, "sUrl.......... = " + lsUrl);

                    if( this.objet != null ){
                        Log.d(TAG, "question.......... = " + this.objet);
                    }

                    Log.d(TAG, "CERTIFICAT.... = " + CERTIFICAT);
                    HttpURLConnection connexion = null;
                    try {
                        URL url = new URL(lsUrl);

                        connexion = (HttpURLConnection) url.openConnection();
                        // A client certificate is used only for https URLs once setCertificat has
                        // been called; trust managers are left null, so the platform default trust
                        // applies.
                        if (lsUrl.startsWith("https") && CERTIFICAT != null) {
                            Log.d(TAG, ConstantsUtil.DIR_DATA);

                            // Chargement du certificat client
                            KeyStore cKS = KeyStore.Builder.newInstance("PKCS12", null, new File(CERTIFICAT), new KeyStore.PasswordProtection(CLES.toCharArray())).getKeyStore();
                            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                            kmf.init(cKS, CLES.toCharArray());
                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(kmf.getKeyManagers(), null, null);
                            if (connexion instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) connexion).setSSLSocketFactory(sslContext.getSocketFactory());
                            }
                        }
                        if (this.user != null && this.password != null) {
                            String userpass = this.user + ":" + this.password;
                            // NO_WRAP keeps the Base64 of "user:password" on one line, as an HTTP
                            // header requires.
                            byte[] res = Base64.encode(userpass.getBytes(), Base64.NO_WRAP);
                            connexion.setRequestProperty("Authorization", "Basic " + new String(res));
                        }
                        connexion.setRequestMethod(this.type);
                        // Timeout de 1 minute
                        connexion.setConnectTimeout(60 * 1000);
                        connexion.setReadTimeout(60 * 1000);
                        if (requireTimeout) {
                            Thread t = new Thread(new InterruptThread(Thread.currentThread(), connexion));
                            t.start();
                        }

                        connexion.setRequestProperty("Accept", "application/json");
                        // setDoOutput must be true before getOutputStream, and it is set only when
                        // there is a body.
                        if (this.objet != null) {
                            connexion.setRequestProperty("Content-Type", "application/json");
                            connexion.setDoOutput(true);

                            OutputStream outputStream = connexion.getOutputStream();
                            OutputStreamWriter wr = new OutputStreamWriter(outputStream, "ISO-8859-1");
                            wr.write(this.objet.toString());
                            wr.flush();
                            wr.close();

                        }
                        this.resultat = getReponse(connexion);
                        long lTFin = System.currentTimeMillis();
                        Log.d(TAG, "TS.............. = " + (lTFin - lTS) + " ms");
                    } catch (Exception e) {
                        Log.d(TAG, "On a une erreur");
                        Log.d(TAG, e.getMessage());
                        lReponse = e.toString();

                    } finally {
                        // Runs after both success and failure.
                        if(connexion!=null)
                            connexion.disconnect();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                lReponse = e.toString();
                Log.d(TAG, e.getMessage());
            }

            if(this.resultat !=null ) {
                //  vérifie dans quel format on a la réponse
                if (this.resultat.resultat != null) {
                    // Text starting with "{" is parsed as an object; text starting with "[" is
                    // wrapped under "liste" with date and currentOffset, which keep their defaults
                    // (0) because getReponse never sets them. Any other text leaves json null, and
                    // execute returns null.
                    if (this.resultat.resultat.startsWith("{")) {
                        json = new JSONObject(this.resultat.resultat);
                    } else if (this.resultat.resultat.startsWith("[")) {
                        JSONArray reponse = new JSONArray(this.resultat.resultat);
                        json = new JSONObject();
                        json.put("liste", reponse);
                        json.put("date", this.resultat.date);
                        json.put("currentOffset", this.resultat.currentOffset);

                    }
                }

                else if (this.resultat.rawBytes != null) {
                    json = new JSONObject();
                    json.put("fichier", Base64.encodeToString(this.resultat.rawBytes, Base64.DEFAULT));
                }
            }else{
                // on encode l'erreur
                if(json==null)
                    json=new JSONObject();

                // Error code 100 marks a call that produced no readable response.
                json.put("error",100);
                json.put("message",lReponse);
            }
        }catch (Throwable e) {
           throw e;
        }

        return  json;
    }

    /**
     * Reads the whole body in 2048-byte chunks, using the input stream for status 200 and the
     * error stream otherwise. Content typed exactly "application/octet-stream" is kept as bytes;
     * anything else is decoded as UTF-8 text. Returns null on IOException, which sends execute
     * into its error branch.
     */
    private Response getReponse( HttpURLConnection connexion ) throws AppelServeurException {
        Response lResultat = new Response();
        int lCodeRetour;
        ByteArrayOutputStream baos;
        InputStream is = null;

        try {
            if( connexion != null ) {
                lCodeRetour = connexion.getResponseCode();
                Log.d(TAG, "Code au retour de l'appel " + lCodeRetour);
                baos = new ByteArrayOutputStream();

                if( lCodeRetour == 200 ){
                    is = connexion.getInputStream();
                }else {
                    is = connexion.getErrorStream();
                }

                // lecture de la réponse

                int len = 0;
                byte buf2[] = new byte[2048];


                Log.d(TAG,"connexion.getContentType().........." +  connexion.getContentType());
                Log.d(TAG,"connexion.getResponseCode()........." + connexion.getResponseCode());


                while ((len = is.read(buf2)) != -1) {
                    baos.write(buf2, 0, len);
                }

                // Si les headers contiennent un type de contenu
                // octet-stream on copie les données dans rawBytes
                if( "application/octet-stream".equals(connexion.getContentType())) {
                    lResultat.rawBytes = baos.toByteArray();
                }else {
                    lResultat.resultat = baos.toString("UTF-8");
                    // An empty body becomes null, so execute builds no JSON from it.
                    if(lResultat.resultat!=null && "".equals(lResultat.resultat)){
                        lResultat.resultat=null;
                    }

                }

                baos.close();
            }
        } catch (IOException e) {
            Log.d(TAG,"IOException dans getReponse");
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            lResultat = null;

        }

        return lResultat;
    }


    /**
     * @brief initialise les paramètres de l'appel
     * */
    private void initParametres() {
        // Created lazily, so addParametre and execute both work right after clearParametres.
        if( this.parametres == null ) {
            this.parametres = new ArrayList<Parametre>();
        }
    }

    /**
     * @brief efface les paramètres de l'appel
     * */
    public void clearParametres() {
        // The URL, credentials, certificate and callback are kept; only the data of one call is
        // reset.
        this.parametres = null;
        this.objet = null;
        // The previous response is dropped here only, so execute never reuses an old result.
        this.resultat=null;
    }
    public void setParametres(List<Parametre> pParametres) {
        this.parametres = pParametres;
    }
    public void addParametre(String cle, String valeur) {
        // Pairs with a null key are ignored.
        if( cle != null ) {
            addParametre( new Parametre(cle, valeur));
        }
    }
    public void addParametre(Parametre pair){ initParametres(); this.parametres.add(pair);}
    public void addParametre(Parametre[] listePair){
        for (int i=0;i<listePair.length;i++)
            addParametre(listePair[i]);
    }
    public void addParametre(String cle, Date date ) {
        // A date is sent as epoch milliseconds, for example "1700000000000".
        addParametre( cle,  date.getTime());
    }
    public void addParametre(String cle, int valeur ) {
        addParametre( cle,  Integer.toString( valeur ));
    }
    public void addParametre(String cle, long valeur ) {
        addParametre( cle,  Long.toString( valeur ));
    }
    /**
     * Both this method and addParametreCommeObjet replace the single request body; neither adds to
     * it.
     */
    public void addParametre(JSONObject objet){ this.objet = objet;}
    public void addParametreCommeObjet(Object objet){ this.objet = objet;}
    private class Parametre {
        String cle;
        String valeur;

        public Parametre(String cle, String valeur) {
            this.cle = cle;
            this.valeur = valeur;
        }

    }
    /**
     * Either rawBytes or resultat is filled by getReponse, never both.
     */
    private class Response{
        byte[] rawBytes;

        String resultat;
        public long date;
        public int currentOffset=0;
    }

}
