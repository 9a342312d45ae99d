/*
 * Shows the home-screen module cards in a RecyclerView and lets the user reorder them by dragging.
 * The constructor reads a saved id-to-position JSON file and rebuilds the list order from it. Each
 * drag step through onRowMoved reorders the list, notifies the view and rewrites that file through
 * saveRecyclerView, so the file follows the list order. Binding a card wires its click either to a
 * navigation drawer action held in BlockData.navigationView or, for an inactive module, to a
 * warning snackbar. onRowSelected and onRowClear tint and then reset the card during a drag.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.draggableRecyclerView.ItemMoveCallback;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drag contract of ItemMoveCallback so the touch helper can call onRowMoved,
 * onRowSelected and onRowClear.
 */
public class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ModuleViewHolder> implements ItemMoveCallback.ItemTouchHelperContract<ModuleAdapter.ModuleViewHolder> {

    Activity activity;
    FragmentManager fragmentManager;
    /**
     * Display order of the cards; once a saved order is loaded this is a new list, so the list the
     * caller passed keeps its own order.
     */
    List<com.telroren.logipol.android.objets.Module> modules;
    /**
     * JSON file under Constants.DIR_V5 holding each module id with its last position; read in the
     * constructor and written after every move.
     */
    File fileOrder;

    public ModuleAdapter(Activity activity, FragmentManager fragmentManager, List<com.telroren.logipol.android.objets.Module> modules) {
        fileOrder = new File(Constants.DIR_V5 + "/modulesOrder.txt");
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.modules = modules;
        // The saved order is applied only when the file exists; otherwise the list keeps the order
        // it was passed in.
        if (fileOrder.exists())
            getSavedRecyclerView();
    }

    @Override
    public ModuleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_accueil, viewGroup, false);
        ModuleViewHolder pvh = new ModuleViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ModuleViewHolder moduleViewHolder, int i) {
        final com.telroren.logipol.android.objets.Module module = modules.get(i);
        // The toolbar is looked up in the activity's layout at bind time and may be absent, so
        // every title change below is guarded by a null check.
        final Toolbar toolbar = (Toolbar) activity.findViewById(com.telroren.logipol.android.R.id.toolbar);
        moduleViewHolder.nomArticle.setText(module.getNom().getLibelle());
        moduleViewHolder.photoArticle.setImageResource(module.getPhotoId());

        if (module.isActif()) {
            moduleViewHolder.photoLock.setVisibility(View.GONE);

            moduleViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each known id fires the matching drawer menu action and marks that item
                    // checked; GPS and SCAN_QR leave the toolbar title unchanged, and SITE_INFS
                    // also leaves the checked item as it was.
                    switch (module.getNom().getId()) {
                        case "MAIN_COURANTE":
                            if (toolbar != null) {
                                toolbar.setTitle("Main courante");
                            }
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_mc, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_mc);
                            break;
                        case "FOURRIERE":
                            if (toolbar != null) {
                                toolbar.setTitle("Fourrière");
                            }
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_fourriere, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_fourriere);
                            break;
                        case "CHIENS_DANGEREUX":
                            if (toolbar != null) {
                                toolbar.setTitle("Animaux");
                            }
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_chiens_dangereux, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_chiens_dangereux);
                            break;
                        case "RELEVE_IDENTITE":
                            if (toolbar != null) {
                                toolbar.setTitle("Recueil d'identité");
                            }
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_releve_identite, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_releve_identite);
                            break;
                        case "OTV":
                            if (toolbar != null) {
                                toolbar.setTitle("OTV");
                            }
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_fiche_patrouille, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_fiche_patrouille);
                            break;
                        case "ACTIVITE":
                            if (toolbar != null) {
                                toolbar.setTitle("Activité");
                            }
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_activite, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_activite);
                            break;
                        case "GPS":
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_gps, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_gps);
                            break;
                        case "SCAN_QR":
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_scan_qr, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_scan_qr);
                            break;
                        case "SITE_INFS":
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_site_infs, 0);
                            break;
                        // Ids not listed above only show a short toast.
                        default:
                            Toast.makeText(activity, "Bientôt disponible", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            // Locked modules show the lock icon; the GONE set on the active branch is undone here
            // because holders are reused between positions.
            moduleViewHolder.photoLock.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock));
            moduleViewHolder.photoLock.setVisibility(View.VISIBLE);
            moduleViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to a fixed text when the module carries no inactive message.
                    final String messageModuleInactif = module.getMessageInactif() != null ? module.getMessageInactif() : "Module indisponible";
                    V5Toolkit.afficheTopSnackbar(activity, messageModuleInactif, 0, R.color.rouge);
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    public com.telroren.logipol.android.objets.Module getModule(int position) {
        return modules.get(position);
    }


    /**
     * Moves the item at fromPosition to toPosition through a chain of neighbour swaps, shifting
     * the items in between by one place. Example: [A,B,C,D] moved from 1 to 3 swaps 1↔2 then 2↔3,
     * giving [A,C,D,B].
     */
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(modules, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(modules, i, i - 1);
            }
        }
        // The view is notified before saving so it animates the move; the whole new order is then
        // written once for each move step reported during the drag.
        notifyItemMoved(fromPosition, toPosition);
        saveRecyclerView();

    }

    /**
     * Called when a card is picked up for dragging; the highlight stays until onRowClear sets the
     * background back to white.
     */
    @Override
    public void onRowSelected(ModuleAdapter.ModuleViewHolder moduleViewHolder) {
        moduleViewHolder.layoutCv.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryLight));
    }

    @Override
    public void onRowClear(ModuleAdapter.ModuleViewHolder moduleViewHolder) {
        moduleViewHolder.layoutCv.setBackgroundColor(Color.WHITE);
    }

    /**
     * Looks up the card's views once per inflated layout so binding does not search the view tree
     * again.
     */
    public static class ModuleViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView nomArticle;
        ImageView photoArticle;
        ImageView photoLock;
        RelativeLayout layoutCv;

        ModuleViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            layoutCv = (RelativeLayout) itemView.findViewById(R.id.layout_cv);
            nomArticle = (TextView) itemView.findViewById(R.id.nom_fp);
            photoArticle = (ImageView) itemView.findViewById(R.id.photo_fp);
            photoLock = (ImageView) itemView.findViewById(R.id.photo_lock_fp);
        }
    }

    /**
     * Rebuilds the order from the saved file: each saved id is inserted at its stored index,
     * clamped to the current size of the rebuilt list so add never goes out of bounds. Saved ids
     * with no matching module are ignored. On a read or JSON error the list is left unchanged,
     * since modules is only replaced at the very end.
     */
    private void getSavedRecyclerView() {
        try {
            JSONObject ordre = FileUtil.deserializeJSON(fileOrder);
            List<com.telroren.logipol.android.objets.Module> modulesTemp = new ArrayList<>();
            // Keys are handled in the order names() returns them, so a later key can push earlier
            // ones back. Example: with GPS:2 read before OTV:0, GPS goes in at min(2,0)=0 and OTV
            // then at 0, giving [OTV, GPS].
            for (int i = 0; i < ordre.names().length(); i++) {
                final String nomModule = ordre.names().getString(i);
                final int position = (int) ordre.get(ordre.names().getString(i));
                for (com.telroren.logipol.android.objets.Module module : modules) {
                    if (module.getNom().getId().equals(nomModule)) {
                        // Every module carrying this id is inserted, so modules sharing an id all
                        // land around the same index.
                        modulesTemp.add(Math.min(position, modulesTemp.size()), module);
                    }
                }
            }
            /* Si un module se retrouve dans la liste des modules
            mais n'apparaît pas dans les préférences de l'utilisateur (donc pas présent dans le modulesTemp)*/
            if (modules.size() > modulesTemp.size()){
                // Modules absent from the saved file are appended after the saved ones in their
                // original relative order; membership is decided by Module equality.
                for (com.telroren.logipol.android.objets.Module module : modules) {
                    if (!modulesTemp.contains(module)){
                        modulesTemp.add(module);
                    }
                }
            }
            modules = modulesTemp;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh JSON object from the current order and hands it to FileUtil.serializeJSON.
     * Example: the order [OTV, GPS] is saved as OTV:0, GPS:1. If two modules share an id, put
     * keeps the later index.
     */
    private void saveRecyclerView() {

        JSONObject ordre = new JSONObject();

        for (int i = 0; i < getItemCount(); i++) {
            com.telroren.logipol.android.objets.Module module = getModule(i);
            try {
                // A failed put is logged and that module is skipped; the remaining ids are still
                // saved.
                ordre.put(module.getNom().getId(), i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // An I/O failure is only logged, so the on-screen order still changes but the
            // constructor may not find it in the file later.
            FileUtil.serializeJSON(fileOrder, ordre);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
