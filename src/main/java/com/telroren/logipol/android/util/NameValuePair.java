/*
 * Holds one key with its value stored as text. Each constructor converts its value type to a
 * string: numbers in decimal, and booleans as "true" or "false".
 */
package com.telroren.logipol.android.util;

class NameValuePair {
    String cle;
    String valeur;

    public NameValuePair(String nom, String valeur)
    {
        this.cle = nom;
        this.valeur = valeur;
    }

    /**
     * For example, 42 is stored as "42".
     */
    public NameValuePair(String nom, int valeur)
    {
        this.cle = nom;
        this.valeur = Integer.toString(valeur);
    }

    public NameValuePair(String nom, long valeur) {
        this.cle = nom;
        this.valeur = Long.toString(valeur);
    }

    public NameValuePair(String nom, boolean valeur) {
        this.cle = nom;
        this.valeur = "false";
        if (valeur) {
            this.valeur = "true";
        }
    }

    public String getCle() {
        return cle;
    }

    public String getValeur() {
        return valeur;
    }
}
