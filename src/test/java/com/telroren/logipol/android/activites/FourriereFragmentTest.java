/*
 * Checks the impound list screen against the test server's records. It covers which vehicles each
 * view shows, date order, search, and pull-to-refresh. Each test opens the screen with
 * ouvreFourriere from the base class. Conditions that settle after a UI event are polled with
 * attend on the shared ListesV5.listeFichesFourriere or the RecyclerView, not asserted at once.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SearchView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.mobile.R;

import org.junit.Test;

import java.util.List;

/** Job 18: the impound records the server holds, watched or removed, sorted, searched, refreshed. */
public class FourriereFragmentTest extends AvecFourriere {

    @Test
    public void laListeMontreLesVehiculesSurveillesPuisLesEnleves() {
        MainActivity main = ouvreFourriere();
        String liste = lignes(main);
        assertTrue(liste, liste.contains("AB-123-CD") && liste.contains("GH-789-JK"));
        assertFalse(liste, liste.contains("EF-456-GH"));

        // Clicking this card switches to the other view, where EF-456-GH is shown and AB-123-CD is
        // not.
        main.findViewById(R.id.cv_liste).performClick();
        liste = lignes(main);
        assertTrue(liste, liste.contains("EF-456-GH"));
        assertFalse(liste, liste.contains("AB-123-CD"));
    }

    @Test
    public void leTriParDateEtLaRechercheOrdonnentEtFiltrentLaListe() {
        MainActivity main = ouvreFourriere();
        // The list opens newest first; spinner position 1 turns it to oldest first.
        assertTrue(ordonnee(ListesV5.listeFichesFourriere, -1));
        ((Spinner) main.findViewById(R.id.sp_filtre_fp)).setSelection(1);
        attend("tri", () -> ordonnee(ListesV5.listeFichesFourriere, 1));

        ((SearchView) main.findViewById(R.id.sv_vehicules)).setQuery("gh-789", false);
        RecyclerView rv = main.findViewById(R.id.rv);
        attend("recherche", () -> rv.getAdapter().getItemCount() == 2);
        assertTrue(lignes(main).contains("GH-789-JK"));
    }

    @Test
    public void tirerLaListeLaRechargeDepuisLeServeur() throws Exception {
        MainActivity main = ouvreFourriere();
        List<FicheFourriere> avant = ListesV5.listeFichesFourriere;
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        // setRefreshing(true) alone does not call the refresh listener, so the private mListener
        // is read by reflection and its onRefresh is called, as a swipe would do.
        java.lang.reflect.Field ecouteur = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ecouteur.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ecouteur.get(refresh)).onRefresh();
        // != compares references, so the wait ends only once a new list object replaces the old
        // one and the spinner has stopped.
        attend("rechargement", () -> ListesV5.listeFichesFourriere != avant && !refresh.isRefreshing());
        assertEquals(ListesV5.listeFichesFourriere.size() + " véhicules", ((android.widget.TextView) main.findViewById(R.id.tv_titre_vehicules)).getText().toString());
    }

    /** Dates in the given order: -1 most recent first, 1 oldest first. */
    private static boolean ordonnee(List<FicheFourriere> fiches, int sens) {
        for (int i = 1; i < fiches.size(); i++) {
            // Fails when two neighbours compare with the forbidden sign; equal dates give 0 and
            // pass in both directions. Example: newest first (-1) over dates 3, 2, 1 gives signs
            // +1, +1, so nothing fails.
            if (Integer.signum(fiches.get(i - 1).getDate().compareTo(fiches.get(i).getDate())) == sens) {
                return false;
            }
        }
        // Zero or one record returns false, so an empty load cannot pass as sorted.
        return fiches.size() > 1;
    }
}
