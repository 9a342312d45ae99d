package com.telroren.logipol.android.util;

import android.util.Base64;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class WSToolkit
{
    public static WSFile getFile(JSONObject objectFile)
    {
        WSFile file = new WSFile();
        int attenduTaille = objectFile.optInt("taille", 0);
        String content = objectFile.optString("contenu");
        file.contenu = Base64.decode(content.getBytes(), Base64.CRLF);
        // valide compares "taille" with the length of the decoded bytes, not the Base64 text. For
        // example, 8 characters decode to 6 bytes.
        if (attenduTaille == file.contenu.length) file.valide = true;
        return file;
    }

    public static void saveFile(String cheminFileName, JSONObject objetFile) throws IOException
    {
        WSFile file = WSToolkit.getFile(objetFile);
        // The file is written even when valide is false.
        FileUtil.setFile(new File(cheminFileName), file.contenu);
    }

}
