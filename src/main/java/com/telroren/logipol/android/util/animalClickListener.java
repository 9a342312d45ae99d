package com.telroren.logipol.android.util;

import com.telroren.logipol.android.objets.Animal;

/*
 * Listener notified when an animal is selected
 */
public interface animalClickListener {
	public void onAnimalClick(Animal animal);
}
