/*
 * Drives the app from its launcher, through the terminal's activation against the test server, to
 * the login form and then to the main screen, using the helpers of AvecServeur.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.Constants;

import org.junit.Test;

/** Start: the launcher, the terminal's activation and the login form. README's start command runs it. */
public class DemarrageTest extends AvecServeur {

    @Test
    public void leLanceurActiveLeTerminalPuisOuvreLaConnexion() {
        LoginActivity login = ouvreConnexion();
        // The first pass ends when its login screen finishes, after activation has set the client
        // code that nouveauTerminal had cleared.
        attend("préparation du terminal", login::isFinishing);
        assertEquals(CODE_CLIENT, Constants.CODE_CLIENT);

        // A second launch, with the client code now kept, must stop on the login form so that
        // "Connexion" shows on screen.
        LoginActivity relance = ouvreConnexion();
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER && !enAttente());
        String ecran = ecran(relance);
        System.out.println("Écran atteint :\n" + ecran);
        assertTrue(ecran, ecran.contains("Connexion"));
    }

    @Test
    public void connexionOuvreLEcranPrincipal() {
        MainActivity main = connecte();
        // A01 is the agent id that the demo login brings back from the server.
        assertEquals("A01", com.telroren.logipol.android.mobile.BlockData.utilisateur.getIdAgent());
        System.out.println("Écran principal :\n" + ecran(main));
    }
}
