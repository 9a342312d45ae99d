/*
 * Serializable user record holding login and identity strings. Every field is set once by the
 * constructor and then only read through getters. There are no setters and no checks, so null
 * arguments are stored as given.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

public class Utilisateur implements Serializable{

	private String mail ;
	private String password ;
	private String nom ;
	private String prenom;
	private String matricule ;
	
	private String idUtilisateur;
	private String idAgent;
	
	/**
	 * The argument order differs from the field order: the two ids come third and fourth, before
	 * nom, prenom and matricule, so callers must pass values in this order.
	 */
	public Utilisateur(String mail, String password, String idUtilisateur, String idAgent,
			String nom, String prenom, String matricule) {

		this.mail = mail;
		this.password = password;
		this.idUtilisateur = idUtilisateur;
		this.idAgent = idAgent;
		this.nom = nom;
		this.prenom = prenom;
		this.matricule = matricule;
		
	}


	public String getMail() {
		return mail;
	}


	public String getPassword() {
		return password;
	}


	public String getNom() {
		return nom;
	}


	public String getPrenom() {
		return prenom;
	}


	public String getMatricule() {
		return matricule;
	}


	public String getIdUtilisateur() {
		return idUtilisateur;
	}


	public String getIdAgent() {
		return idAgent;
	}
}
