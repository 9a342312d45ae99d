package com.telroren.logipol.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaqueUtil{

	/**
	 * Each row is {format name, regex}: index 0 is the name returned by getPlaque, index 1 the
	 * pattern. With String.matches the whole serial must match, so ^ and $ matter only when a
	 * table is searched with find() in checkPlaqueScan.
	 */
	private static String[][] TAB_PLAQUES = new String[][]{
		{"PLAQUE_EN_TRANSIT", "^((([0-9]{1,3})(T[A-HJ-NP-Z]{2})([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))|(([0-9]{1,4})(IT)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976)))"},
		{"PLAQUE_TEMPORAIRE", "^(([0-9]{1,4})(W|WW|WW[A-HJ-NP-Z]|W[A-HJ-NP-Z]E|W[A-HJ-NP-Z]L)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))$"},
		{"PLAQUE_DOMAINE", "^([0-9]{2,3}|[2][AB])[DENR][0-9]{4}[A-Z]$"},
		{"PLAQUE_DOMAINE_DEPT_75", "^0?75[DENR][0-9]{4}[A-Z]$"},
		{"PLAQUE_GENDARMERIE_NATIONALE", "^2[0-9]{7}$"},
		{"PLAQUE_ARMEE_DE_TERRE", "^6[0-9]{7}$"},
		{"PLAQUE_ARMEE_DE_LAIR", "^7[0-9]{7}$"},
		{"PLAQUE_MARINE_NATIONALE", "^8[0-9]{7}$"},
		{"PLAQUE_AUTRES_CORPS_ARMEE", "^9[0-9]{7}$"},
		{"PLAQUE_DIPLOMATIQUE", "^(([ESU]?[0-9]{1,4}[K][0-9]{1,4}[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D]([0-9]|[0-9]{4})[XZ]?)|([ESU][0-9]{1,4}[C][M]?[D]([0-9]{3})[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D]([0-9]{3})[XZ])|([0-9]{1,4}[C][M]?[D]([0-8][0-9]{2}|9[0-68-9][0-9]|97[0-05-9]))|([ESU][0-9]{1,4}[C][M]?[D][0-9]{2}[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D][0-9]{2}[XZ])|([0-9]{4}[C][M][D][0-9]{2})|(([0-9]{1,4}[C][D]20)|([0-9]{1,3}[C][M][D]20)))$"},
		{"PLAQUE_DIPLOMATIQUE_DOUBLON_FR", "^([0-9]{1,4}[C][D]([0-13-9][0-9]|2[1-9]|971|972|973|974|975|976)|([0-9]{1,3}[C][M][D]([0-13-9][0-9]|2[1-9]|971|972|973|974|975|976)))$"},
		{"PLAQUE_CONSULAIRE", "^([ESU]?[0-9]{1,4}[C][0-9]{1,4}[X|Z]?([0-8][0-9]|9[0-5])?)$"},
		{"PLAQUE_TEMPORAIRE_NON_TRAITABLE_FNI", "^(([0-9]{1,4}(WW[A-HJ-NP-Z]{2,3}|WW1|WW2)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))|([0-9]{5}WWD)|([0-9]{6}W))$"},
		{"PLAQUE_EN_TRANSIT_NON_TRAITABLE_FNI", "^([0-9]{1,5})(TTQ|TTW)$"},
		{"PLAQUE_CORSE_DEPT_20", "^[0-9]{1,4}[A-Z]{1,3}20$"},
		{"PLAQUE_CORSE_DEPT_2A_2B", "^[0-9]{1,4}[A-Z]{1,3}2[AB]$"},
		{"PLAQUE_DOM_TOM", "^[0-9]{1,3}[A-HJ-NP-Z]{1,3}(971|972|973|974|975|976)$"},

		// Toutes les plaques FNI ont le format : 1 à 4 chiffres (le premier chiffre est différent de 0)
		// suivis de 1 à 3 lettres d'immatriculation, suivis par le numéro du département.
		{"PLAQUE_FNI", "^[1-9]((\\d{0,3})|(\\d{0,2}[A-HJ-NP-VXYZ]))[A-HJ-NP-Z]{2}(\\d\\d|2A|2B)$"},

		// Identique au SIV, mais en commençant par WW
		{"PLAQUE_SIV_PROVISOIRE", "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},

		// Toutes les plaques SIV ont le format : 2 lettres, suivies par 3 chiffres, suivis par 2 lettres.
		{"PLAQUE_SIV", "^[A-Z]{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
		// Plaque SIV Garage
		{"PLAQUE_SIV_GARAGE", "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},

		{"PLAQUE_CYCLOMOTEUR", "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"},

		{"PLAQUE_SIV_AVEC_ESPACES", "^\\s*([A-Z]{2})\\s*-?\\s*(\\d{3})\\s*-?\\s*([A-Z]{2})\\s*$"},
		{"PLAQUE_CYCLOMOTEUR_AVEC_ESPACES", "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"}
	};


	/**
	 * The lookahead limits the first FNI alternative (1 to 4 digits, 1 or 2 letters) to serials
	 * starting with two digits, for example "1234 AB 75". The second alternative takes 1 to 3
	 * digits and up to 3 letters, for example "1 ABC 75".
	 */
	public static String[][] TAB_PLAQUES_FPS = new String[][] {
			// Toutes les plaques FNI ont le format : 1 à 4 chiffres (le premier chiffre est différent de 0)
			// suivis de 1 à 3 lettres d'immatriculation, suivis par le numéro du département.
			{"PLAQUE_FPS_FNI", "(?=^[1-9]\\d)[1-9]\\d{0,3}\\s[A-Z]{1,2}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)|[1-9]\\d{0,2}\\s[A-Z]{1,3}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)"},
			{"PLAQUE_FPS_FNI_SANS_BLANC", "(?=^[1-9]\\d)[1-9]\\d{0,3}[A-Z]{1,2}(\\d\\d|2A|2B|971|972|973|974|975|976)|[1-9]\\d{0,2}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"},
			{"PLAQUE_FPS_SIV", "[A-Z]{2}-[0-9]{3}-[A-Z]{2}"},
			{"PLAQUE_FPS_SIV_SANS_TIRET", "[A-Z]{2}[0-9]{3}[A-Z]{2}"},
			{"PLAQUE_FPS_CYCLO", "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"},
			{"PLAQUE_CYCLOMOTEUR_AVEC_ESPACES", "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"},
			{"PLAQUE_CYCLOMOTEUR", "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"},
			// Plaque SIV Garage
			{"PLAQUE_SIV_GARAGE", "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
			// Plaque SIV Provisoire
			{"PLAQUE_SIV_PROVISOIRE", "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
			// Plaque Militaire
			{"PLAQUE_FPS_MILITAIRE", "[26789][0-9]{7}"},
			//PLAQUE_FPS_DIPLOMATIQUE
			{"PLAQUE_FPS_DIPLOMATIQUE_2", "(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"},
			{"PLAQUE_FPS_DIPLOMATIQUE_1", "(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"},
			//PLAQUE_FPS_CONSULAIRE
			{"PLAQUE_FPS_CONSULAIRE", "(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"},
			//PLAQUE_FPS_DOMAINE
			{"PLAQUE_FPS_DOMAINE", "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"},
			//PLAQUE_FPS_GARAGE
			{"PLAQUE_FPS_GARAGE_1", "W{1,2}-[0-9]{3}-[A-Z]{2}"},
			{"PLAQUE_FPS_GARAGE_2", "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"}
	};

	/**
	 * checkPlaqueFps always uses this table, so its row names are the ones checkPlaque tests for
	 * its extra FNI and SIV rules.
	 */
	public static String[][] TAB_PLAQUES_PVE = new String[][] {
			// Toutes les plaques FNI ont le format : 1 à 4 chiffres (le premier chiffre est différent de 0)
			// suivis de 1 à 3 lettres d'immatriculation, suivis par le numéro du département.
			{"PLAQUE_FPS_FNI", "[1-9]\\d{0,3}\\s[A-Z]{1,3}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)"},
			{"PLAQUE_FPS_FNI_SANS_BLANC", "[1-9]\\d{0,3}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"},
			{"PLAQUE_FPS_SIV", "[A-Z]{2}-[0-9]{3}-[A-Z]{2}"},
			{"PLAQUE_FPS_SIV_SANS_TIRET", "[A-Z]{2}[0-9]{3}[A-Z]{2}"},
			{"PLAQUE_FPS_CYCLO", "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"},
			{"PLAQUE_CYCLOMOTEUR_AVEC_ESPACES", "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"},
			{"PLAQUE_CYCLOMOTEUR", "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"},
			// Plaque SIV Garage
			{"PLAQUE_SIV_GARAGE", "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
			// Plaque SIV Provisoire
			{"PLAQUE_SIV_PROVISOIRE", "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
			// Plaque Militaire
			{"PLAQUE_FPS_MILITAIRE", "[26789][0-9]{7}"},
			//PLAQUE_FPS_DIPLOMATIQUE
			{"PLAQUE_FPS_DIPLOMATIQUE_2", "(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"},
			{"PLAQUE_FPS_DIPLOMATIQUE_1", "(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"},
			//PLAQUE_FPS_CONSULAIRE
			{"PLAQUE_FPS_CONSULAIRE", "(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"},
			//PLAQUE_FPS_DOMAINE
			{"PLAQUE_FPS_DOMAINE", "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"},
			//PLAQUE_FPS_GARAGE
			{"PLAQUE_FPS_GARAGE_1", "W{1,2}-[0-9]{3}-[A-Z]{2}"},
			{"PLAQUE_FPS_GARAGE_2", "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"}
	};

	/**
	 * Same rows as TAB_PLAQUES_PVE, except that there is no PLAQUE_FPS_MILITAIRE row.
	 */
	public static String[][] TAB_PLAQUES_MOBILE = new String[][] {
			// Toutes les plaques FNI ont le format : 1 à 4 chiffres (le premier chiffre est différent de 0)
			// suivis de 1 à 3 lettres d'immatriculation, suivis par le numéro du département.
			{"PLAQUE_FPS_FNI", "[1-9]\\d{0,3}\\s[A-Z]{1,3}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)"},
			{"PLAQUE_FPS_FNI_SANS_BLANC", "[1-9]\\d{0,3}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"},
			{"PLAQUE_FPS_SIV", "[A-Z]{2}-[0-9]{3}-[A-Z]{2}"},
			{"PLAQUE_FPS_SIV_SANS_TIRET", "[A-Z]{2}[0-9]{3}[A-Z]{2}"},
			{"PLAQUE_FPS_CYCLO", "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"},
			{"PLAQUE_CYCLOMOTEUR_AVEC_ESPACES", "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"},
			{"PLAQUE_CYCLOMOTEUR", "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"},
			// Plaque SIV Garage
			{"PLAQUE_SIV_GARAGE", "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
			// Plaque SIV Provisoire
			{"PLAQUE_SIV_PROVISOIRE", "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
			//PLAQUE_FPS_DIPLOMATIQUE
			{"PLAQUE_FPS_DIPLOMATIQUE_2", "(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"},
			{"PLAQUE_FPS_DIPLOMATIQUE_1", "(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"},
			//PLAQUE_FPS_CONSULAIRE
			{"PLAQUE_FPS_CONSULAIRE", "(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"},
			//PLAQUE_FPS_DOMAINE
			{"PLAQUE_FPS_DOMAINE", "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"},
			//PLAQUE_FPS_GARAGE
			{"PLAQUE_FPS_GARAGE_1", "W{1,2}-[0-9]{3}-[A-Z]{2}"},
			{"PLAQUE_FPS_GARAGE_2", "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"}
	};


	/**
	 * Vérification qu'une chaine matche avec au moins un format des plaques.
	 * @param TAB_PLAQUES formats de plaques à tester.
	 * @param serial numéro de plaque à tester.
	 * @return TRUE si la plaque immatriculation matche avec au moins un format.
	 */
	public static Boolean checkPlaque( String[][] TAB_PLAQUES, String serial ){
		// The patterns only use upper-case classes, so upper-casing first makes lower-case input
		// acceptable.
		String upCaseSerial = serial.toUpperCase();

		Boolean serialValide = false;

		for( int i = 0; i < TAB_PLAQUES.length; i++ ){
			if ( upCaseSerial.matches(TAB_PLAQUES[i][1]) ){
				serialValide = true;
				break;
			}
		}

		if ( serialValide ){
			// The format name always comes from TAB_PLAQUES_PVE, whatever table was passed in. The
			// rules below only apply to names from that table.
			String expressionRationnelle = checkPlaqueFps(upCaseSerial);
			// Vérification de l'expression rationnelle
			if ( expressionRationnelle != null ){
				// Contrôle du format des plaques FNI :
				// le département doit être numérique, 2A ou 2B,
				// les départements entre 96 et 99 sont incorrects
				if ( expressionRationnelle.equals("PLAQUE_FPS_FNI_SANS_BLANC") || expressionRationnelle.equals("PLAQUE_FPS_FNI") ){
					int l = upCaseSerial.length();
					// The department is taken from the last three characters. "123 AB 75" gives "
					// 75", trimmed to "75". "123AB75" gives "B75", and the first character is
					// dropped to leave "75". "123AB2A" gives "2A".
					String alphaNum = upCaseSerial.substring(l - 3).trim();
					if ( !MobileToolkit.isStringNumeric(alphaNum) && alphaNum.length() > 2 ){
						alphaNum = alphaNum.substring(1);
					}
					// Only 96 to 99 are rejected as numbers. Three-digit overseas codes such as
					// 971 are greater than 99 and pass.
					if ( (MobileToolkit.isStringNumeric(alphaNum) && Integer.parseInt(alphaNum) > 95 && Integer.parseInt(alphaNum) < 100) ||
							(!MobileToolkit.isStringNumeric(alphaNum) && !alphaNum.equalsIgnoreCase("2A") && !alphaNum.equalsIgnoreCase("2B")  ) ){
						serialValide = false;
					}
					// Contrôle spécifique des "SS" dans la plaque FNI :
					// refusée si "SS" n'est entouré d'aucune lettre
					if ( upCaseSerial.contains("SS") ){
						// codeSplit[0] is the text before the first "SS" and codeSplit[1] the text
						// after it. "12ASS75" is kept because 'A' precedes "SS". "12SS75" is
						// rejected.
						String[] codeSplit = upCaseSerial.split("SS");
						if ( !(Character.isLetter(codeSplit[0].charAt(codeSplit[0].length()-1)) ||
								Character.isLetter(codeSplit[1].charAt(0))) ){
							serialValide = false;
						}
					}
				}

				// Les lettres 'I' et 'O' ne sont pas autorisées dans la plaque
				if ( upCaseSerial.contains("I") || upCaseSerial.contains("O") ){
					serialValide = false;
				}

				// Les plaques SIV contenant 'U' ou "SS" sont refusées
				if ( (expressionRationnelle.equals("PLAQUE_FPS_SIV_SANS_TIRET") || expressionRationnelle.equals("PLAQUE_FPS_SIV")) &&
						(upCaseSerial.contains("U") || upCaseSerial.contains("SS")) ){
					serialValide = false;
				}
			}
		}

		return serialValide;
	}


	/**
	 * Recherche dans une chaine une plaque correspondant à au moins un format des plaques.
	 * @param TAB_PLAQUES formats de plaques à rechercher.
	 * @param serial texte dans lequel rechercher la plaque.
	 * @return la plaque trouvée, sinon null.
	 */
	public static String checkPlaqueScan( String[][] TAB_PLAQUES, String serial ){
		String upCaseSerial = serial.toUpperCase();
		String code = "";
		Boolean serialValide = false;

		for( int i = 0; i < TAB_PLAQUES.length; i++ ){
			// Newlines are removed so that a plate split across lines of scanned text can still be
			// found.
			String line = upCaseSerial.replace("\n", "");

			Matcher m = Pattern.compile(TAB_PLAQUES[i][1]).matcher(line);

			// find() matches anywhere in the text. An empty match is skipped so that a pattern
			// able to match nothing does not return "".
			if(m.find() && !m.group().equals("")) {
				System.out.println("Match: " + m.group());
				code = m.group();
				serialValide = true;
				break;
			}
		}

		// Returns the first match of the first pattern in table order, or null when no pattern
		// finds anything.
		if ( serialValide ) {
			return code;
		} else {
			return null;
		}

	}


	public static String checkPlaqueFps( String serial ){
		return getPlaque(TAB_PLAQUES_PVE, serial);
	}


	/**
	 * Vérification qu'une chaine matche une format des plaques.
	 * @param TAB_PLAQUES formats de plaques à tester.
	 * @param serial numéro de plaque à tester.
	 * @return le nom du format si la plaque matche avec un format, sinon une chaine vide.
	 */
	private static String getPlaque( String[][] TAB_PLAQUES, String serial ){
		// Table order decides which name is returned when several rows match. An empty string is
		// returned when no row matches.
		String upCaseSerial = serial.toUpperCase();
		String codePlaque = "";

		for( int i = 0; i < TAB_PLAQUES.length; i++ ){
			if ( upCaseSerial.matches(TAB_PLAQUES[i][1]) ){
				codePlaque = TAB_PLAQUES[i][0];
				break;
			}
		}
		return codePlaque;
	}

	public static String normalysePlaque( String plaque, String pays){
		String plaqueNorm = plaque.toUpperCase();
		// Only "FRA" (in any case) is reformatted. Plates from other countries are only
		// upper-cased.
		if( "FRA".equalsIgnoreCase(pays) ){
			String format = checkPlaqueFps(plaqueNorm);
			if ( format != null ){
				// A SIV plate without dashes gains them: "AB123CD" becomes "AB-123-CD".
				if ( format.equals("PLAQUE_FPS_SIV_SANS_TIRET") ){
					plaqueNorm = normalisePlaqueSIV(plaqueNorm);
				}else if ( format.equals("PLAQUE_FPS_FNI") ){
					// An FNI plate with spaces loses them: "123 AB 75" becomes "123AB75".
					plaqueNorm = normalisePlaqueFNISansBlanc(plaqueNorm);
				}
			}
		}
		return plaqueNorm;
	}


	private static String normalisePlaqueSIV( String plaqueNorm ){
		// The split is at fixed offsets 2 and 5, so the input needs at least 5 characters. The
		// 7-character SIV form is expected.
		String serial = plaqueNorm.substring(0, 2) + "-" + plaqueNorm.substring(2, 5) + "-" + plaqueNorm.substring(5);
		return serial;
	}


	private static String normalisePlaqueFNISansBlanc( String plaqueNorm ) {
		return plaqueNorm.replace(" ", "");
	}


	// Insère un espace avant la première lettre et avant le premier chiffre qui la suit
	private static String normalisePlaqueFNI( String plaqueNorm ) {
		// Example: "123AB75" becomes "123 AB 75". A serial starting with a letter gets a leading
		// space, for example "AB12" becomes " AB 12".
		char[] tab = plaqueNorm.toCharArray();
		String reponse = "";
		boolean spaceBeforeDigit = false;
		boolean firstLetter = true;
		for (int i = 0; i < tab.length; i++) {
			char c = tab[i];
			if (c >= '0' && c <= '9') {
				if (spaceBeforeDigit) {
					reponse += " ";
					spaceBeforeDigit = false;
				}
				reponse += tab[i];
			} else {
				if (firstLetter) {
					reponse += " ";
					spaceBeforeDigit = true;
					firstLetter = false;
				}
				reponse += tab[i];
			}
		}
		return reponse;
	}

}
