/*
 * Wires a button to the device's speech recogniser to fill an EditText. A tap first checks that
 * recognition is available. It then stops the current listening if a recogniser exists, or
 * otherwise creates one, so that field being non-null marks a dictation in progress. Every result
 * or error goes through termine, which hides the progress bar and releases the recogniser so that
 * the next tap starts afresh.
 */
package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Dictée dans un champ texte : le bouton lance (ou arrête) la reconnaissance vocale du terminal en
 * français, la barre de progression est visible pendant l'écoute, et le texte reconnu est ajouté
 * à la suite du texte déjà saisi.
 */
public class ReconnaissanceVoixUtils implements RecognitionListener {

    private Activity activity;
    private EditText editText;
    private ProgressBar progressBar;
    private SpeechRecognizer speechRecognizer;

    public ReconnaissanceVoixUtils(final Activity activity, EditText editText, ImageButton toggleButton, ProgressBar progressBar) {
        this.activity = activity;
        this.editText = editText;
        this.progressBar = progressBar;

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                    Toast.makeText(activity, "Reconnaissance vocale non disponible sur ce terminal", Toast.LENGTH_SHORT).show();
                } else if (speechRecognizer != null) {
                    // Second appui pendant l'écoute : fin de la dictée, le résultat arrive ensuite.
                    speechRecognizer.stopListening();
                } else {
                    ecoute();
                }
            }
        });
    }

    private void ecoute() {
        // A new recogniser is created for each dictation, because termine destroys the previous
        // one.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        speechRecognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
        // The bar is indeterminate because no progress amount is known, and it stays shown until
        // termine hides it.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        speechRecognizer.startListening(intent);
    }

    private void termine() {
        progressBar.setVisibility(View.INVISIBLE);
        speechRecognizer.destroy();
        speechRecognizer = null;
    }

    @Override
    public void onResults(Bundle results) {
        // Only the first candidate is kept; a null or empty list leaves the field unchanged but
        // still ends the dictation.
        ArrayList<String> textes = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (textes != null && !textes.isEmpty()) {
            // A space separates the new text from what is already typed, so "Porte" followed by a
            // dictated "ouverte" gives "Porte ouverte"; an empty field gets no leading space.
            if (editText.length() > 0)
                editText.append(" ");
            editText.append(textes.get(0));
        }
        termine();
    }

    @Override
    public void onError(int error) {
        // Only no-match and speech timeout are reported to the user; every other error ends the
        // dictation silently.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
            Toast.makeText(activity, "Aucun texte reconnu", Toast.LENGTH_SHORT).show();
        termine();
    }

    /**
     * The remaining callbacks are required by RecognitionListener and do nothing here.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
