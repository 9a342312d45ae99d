package com.telroren.logipol.android.util.scanPieceIdentite.ocr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.telroren.logipol.android.traitement.GenericFileProvider;
import com.telroren.logipol.android.util.AppareilPhoto;
import com.telroren.logipol.android.util.scanPieceIdentite.DecodeMRZUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scan d'une pièce d'identité : photo par l'appareil photo dans le fichier "photoName", lecture
 * du texte (Play Services Vision), puis décodage de la MRZ. Le résultat OK porte "json" (les
 * données de DecodeMRZUtil.decodeMRZ) et "photo" (le fichier de la photo).
 */
public class CaptureActivity extends AppCompatActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private String photoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoName = getIntent().getStringExtra("photoName");
        if (savedInstanceState != null)
            return;
        AppareilPhoto apn = new AppareilPhoto(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            apn.prendrePhoto(GenericFileProvider.getUriForFile(this, "com.telroren.logipol.mobile.provider", new File(photoName)), this);
        } else {
            apn.prendrePhoto(photoName, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE)
            return;
        JSONObject json = null;
        if (resultCode == RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(photoName, options);
            TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
            SparseArray<TextBlock> blocs = textRecognizer.detect(new Frame.Builder().setBitmap(bitmap).build());
            textRecognizer.release();
            List<String> textes = new ArrayList<>();
            for (int i = 0; i < blocs.size(); i++)
                textes.add(blocs.valueAt(i).getValue());
            json = lireMRZ(textes);
            if (json == null)
                Toast.makeText(this, "Aucune bande MRZ lisible, veuillez recommencer", Toast.LENGTH_LONG).show();
        }
        if (json != null) {
            Intent resultat = new Intent();
            resultat.putExtra("json", json.toString());
            resultat.putExtra("photo", photoName);
            setResult(RESULT_OK, resultat);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Cherche la MRZ dans les textes reconnus (un texte par bloc, lignes séparées par "\n") :
     * lignes de 30 ou 36 caractères [A-Z0-9<], espaces retirés, prises par 3, 2 ou 1 lignes qui se
     * suivent (CNI en 3x30, CNI en 2x36, permis en 1x30). Renvoie null si aucune n'est valide.
     */
    public static JSONObject lireMRZ(List<String> textes) {
        List<String> lignes = new ArrayList<>();
        for (String texte : textes) {
            for (String ligne : texte.split("\n")) {
                ligne = ligne.replaceAll("\\s", "").toUpperCase();
                if (ligne.matches("[A-Z0-9<]{30}|[A-Z0-9<]{36}"))
                    lignes.add(ligne);
            }
        }
        for (int i = 0; i < lignes.size(); i++) {
            for (int n = Math.min(3, lignes.size() - i); n > 0; n--) {
                String mrz = TextUtils.join("", lignes.subList(i, i + n));
                if (DecodeMRZUtil.isValidMRZ(mrz))
                    return DecodeMRZUtil.decodeMRZ(mrz);
            }
        }
        return null;
    }
}
