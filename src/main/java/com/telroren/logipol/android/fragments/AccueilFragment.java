/*
 * Builds the home grid of nine modules and decides for each one whether it is open or locked,
 * using BlockData.autorisations and whether the user has an agent id. The modules go to
 * ModuleAdapter in a three-column grid, and ItemTouchHelper allows them to be dragged to a new
 * position. A locked module carries the INTERDIT message.
 */
package com.telroren.logipol.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.adapters.ModuleAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.Module;
import com.telroren.logipol.android.util.draggableRecyclerView.ItemMoveCallback;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Accueil : les modules en tuiles (ModuleAdapter), réordonnables par glisser-déposer. Un module
 * que l'utilisateur n'a pas le droit d'ouvrir est affiché verrouillé.
 */
public class AccueilFragment extends Fragment {

    private static final String INTERDIT = "Indisponible pour cet utilisateur";

    public static AccueilFragment newInstance() {
        return new AccueilFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accueil, container, false);
        Autorisations a = BlockData.autorisations;
        // agent is true only when a user is set and its idAgent is neither null nor empty.
        boolean agent = BlockData.utilisateur != null && BlockData.utilisateur.getIdAgent() != null && !BlockData.utilisateur.getIdAgent().equals("");
        // Tant que les autorisations ne sont pas reçues, aucune tuile n'est verrouillée : le menu refuse lui-même.
        List<Module> modules = new ArrayList<>();
        // && binds tighter than ||, so this reads a == null || (agent && level >= ECRITURE). For
        // example, with autorisations loaded and no agent id, the tile is locked whatever the
        // level is.
        modules.add(module("MAIN_COURANTE", "Main courante", R.drawable.ic_assignment, a == null || agent && a.getAutorisationMC() >= Autorisations.ECRITURE));
        modules.add(module("FOURRIERE", "Fourrière", R.drawable.ic_fourriere, a == null || agent && a.getAutorisationFourriere() >= Autorisations.LECTURE));
        modules.add(module("CHIENS_DANGEREUX", "Animaux", R.drawable.certificate, true));
        modules.add(module("RELEVE_IDENTITE", "Recueil d'identité", R.drawable.ic_id, a == null || agent && a.getAutorisationPV() >= Autorisations.ECRITURE));
        // Unlike the other checked modules, OTV needs no agent id; the read level alone decides.
        modules.add(module("OTV", "OTV", R.drawable.houses, a == null || a.getAutorisationOtvPatrouille() >= Autorisations.LECTURE));
        modules.add(module("ACTIVITE", "Activité", R.drawable.calendar, a == null || agent && a.getAutorisationActivite() >= Autorisations.ECRITURE));
        // The last four modules, Animaux, GPS, Scan QR and Infractions, are always open.
        modules.add(module("GPS", "GPS", R.drawable.ic_tracker, true));
        modules.add(module("SCAN_QR", "Scan QR", R.drawable.scan_qr, true));
        modules.add(module("SITE_INFS", "Infractions", R.drawable.ic_infs, true));

        ModuleAdapter adapter = new ModuleAdapter(getActivity(), getParentFragmentManager(), modules);
        RecyclerView rv = view.findViewById(R.id.rv_modules);
        // Nine modules in three columns give three rows.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.setAdapter(adapter);
        new ItemTouchHelper(new ItemMoveCallback<>(adapter, true)).attachToRecyclerView(rv);
        return view;
    }

    /**
     * The id and the label are wrapped in an Item. An open module gets a null message and a locked
     * one gets INTERDIT.
     */
    private static Module module(String id, String libelle, int photoId, boolean actif) {
        return new Module(new Item(id, libelle), libelle, photoId, actif, actif ? null : INTERDIT);
    }
}
