package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.activities.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Start: the launcher, the terminal's activation and the login form. README's start command runs it. */
public class DemarrageTest extends AvecServeur {

    static LoginActivity lance() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent suivante = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), suivante.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, suivante).setup().get();
    }

    @Test
    public void leLanceurActiveLeTerminalPuisOuvreLaConnexion() {
        LoginActivity login = lance();
        attend("préparation du terminal", login::isFinishing);
        assertEquals(CODE_CLIENT, Constants.CODE_CLIENT);

        LoginActivity relance = lance();
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER);
        String ecran = ecran(relance);
        System.out.println("Écran atteint :\n" + ecran);
        assertTrue(ecran, ecran.contains("Connexion"));
    }
}
