/*
 * Keeps twelve shared MidiPlayer slots: 0 for the logo, 1 for the intro and 2 to 11 for in-game
 * effects. The effects load in three groups (enemy 6, 7, 8, 10; ambient 2, 3, 4, 5, 11; ship 9),
 * and a flag per group records what is loaded so that unloading releases only those. Load and
 * unload methods return 0 when they acted and 1 when there was nothing to do.
 */
package main;

import common.GameUtil;
import common.MidiPlayer;

public final class SoundManager {
	private static MidiPlayer sounds[] = new MidiPlayer[12];
	// Which sound groups are currently loaded
	static boolean enemySoundsLoaded = false;
	static boolean ambientSoundsLoaded = false;
	static boolean shipSoundLoaded = false;
	
	/**
	 * Out-of-range ids, empty slots and disabled sound are ignored silently; starting an effect
	 * first stops every slot from 2 to 11, so at most one effect plays at a time while slots 0 and
	 * 1 can overlap it.
	 */
	public static final void playSound(int id, boolean loop) {
		if (id < 0 || id >= 12) return;
		if (sounds[id] == null) return;
		if (!GameUtil.soundEnabled) return;

		if (id > 1) stopEffects();
		
		sounds[id].play(-1, -1, loop);
	}
	
	
	/**
	 * Unlike playSound this ignores the sound setting, so a playing sound can still be stopped
	 * after sound is turned off.
	 */
	public static final void stopSound(int id) {
		if (id < 0 || id >= 12) return;
		if (sounds[id] == null) return;
		
		sounds[id].stopPlayback();
	}
		
	
	public static final void stopEffects() {
		for (int i = 2; i < 12; ++i) {
			stopSound(i);
		}
	}
	
	
	public static final int loadLogoSound() {
		if (!GameUtil.soundEnabled) return 1;
		
		if (sounds[0] == null) {
			sounds[0] = new MidiPlayer();
			sounds[0].load("gflogo");
			return 0;
		}
		return 1;
	}
	
	
	public static final int loadIntroSound() {
		if (!GameUtil.soundEnabled) return 1;
		
		if (sounds[1] == null) {
			sounds[1] = new MidiPlayer();
			sounds[1].load("intro_betty");
			return 0;
		}
		return 1;
	}
	
	
	public static final int loadLevelSounds(int level) {	
		// 255 marks the disabled case, distinct from the 0 returned after loading.
		if (!GameUtil.soundEnabled) return 255;
		
		// The enemy group is loaded once and kept across levels until unloadLevelSounds or
		// unloadAll.
		if (!enemySoundsLoaded) {
			sounds[6] = new MidiPlayer();
			sounds[7] = new MidiPlayer();
			sounds[8] = new MidiPlayer();
			sounds[10] = new MidiPlayer();
			
			sounds[6].load("enemy_explode");
			sounds[7].load("enemy_shoot");
			sounds[8].load("item_pickup");
			sounds[10].load("watch_alarm");
			
			enemySoundsLoaded = true;
		}
		
		// Levels 3, 4, 6 and 7 reload the ship sound and every other level reloads the ambient
		// group; the group not chosen is left as it was, so both can be loaded at once.
		if (level == 3 || level == 4 || level == 6 || level == 7) {
			unloadShipSound();
			sounds[9] = new MidiPlayer();
			sounds[9].load("ship_accel");
			
			shipSoundLoaded = true;
		} else {
			unloadAmbientSounds();
			sounds[2] = new MidiPlayer();
			sounds[3] = new MidiPlayer();
			sounds[5] = new MidiPlayer();
			sounds[4] = new MidiPlayer();
			sounds[11] = new MidiPlayer();
			
			sounds[2].load("amb_forcefield");
			sounds[3].load("amb_jumper");
			sounds[5].load("betty_punch");
			sounds[4].load("betty_miss");
			sounds[11].load("watch_ray");
			
			ambientSoundsLoaded = true;
		}
		return 0;
	}
	
	
	public static final int unloadAll() {
		unloadLogoSound();
		unloadIntroSound();
		unloadLevelSounds();
		return 0;
	}
	
	
	public static final int unloadLogoSound() {
		if (sounds[0] != null) {
			sounds[0].release();
			sounds[0] = null;
			return 0;
		}
		return 1;
	}
	
	
	public static final int unloadIntroSound() {
		if (sounds[1] != null) {
			sounds[1].stopPlayback();
			sounds[1].release();
			sounds[1] = null;
			return 0;
		}
		return 1;
	}
	
	
	public static final int unloadLevelSounds() {
		unloadEnemySounds();
		unloadAmbientSounds();
		unloadShipSound();
		return 0;
	}
	
	
	private static final int unloadEnemySounds() {
		// The flag is set only after all four players are created, so each of these slots is
		// filled here.
		if (enemySoundsLoaded) {
			sounds[6].release(); sounds[6] = null;
			sounds[7].release(); sounds[7] = null;
			sounds[8].release(); sounds[8] = null;
			sounds[10].release();
			sounds[10] = null;
			enemySoundsLoaded = false;
			return 0;
		}
		return 1;
	}
	
	
	private static final int unloadAmbientSounds() {
		if (ambientSoundsLoaded) {
			sounds[2].release(); sounds[2] = null;
			sounds[3].release(); sounds[3] = null;
			sounds[5].release(); sounds[5] = null;
			sounds[4].release(); sounds[4] = null;
			sounds[11].release();
			sounds[11] = null;
			ambientSoundsLoaded = false;
			return 0;
		}
		return 1;
	}
	
	
	private static final int unloadShipSound() {
		if (shipSoundLoaded) {			
			sounds[9].release(); sounds[9] = null;
			shipSoundLoaded = false;
			return 0;
		}
		return 1;
	}
}
