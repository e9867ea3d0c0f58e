/*
 * Runs the current level for the game canvas. start builds the Level once and reuses it, then
 * loads the data for GameUtil.savedSlot (or its bonus variant) and that slot's sounds. While
 * active, onTick passes elapsed time to Level.update and turns the returned action into canvas
 * state changes, and stop releases the level and its sounds.
 */
package main;

import common.GameUtil;

public final class LevelController {
	/**
	 * Indexed by savedSlot; a true entry records that the slot's bonus level was loaded.
	 */
	public boolean levelPlayed[] = new boolean[13];
	private GameCanvas canvas;
	private boolean active;
	public Level level;
	public boolean bonusLevel;
		
	public LevelController(GameCanvas canvas) {
		this.canvas = canvas;
		if (GameUtil.savedSlot == -1){
			GameUtil.savedSlot = 1;
		}

		this.active = false;
	}
	
	
	/**
	 * The bonus flag is used up here, so the next load of the same slot gets the normal level; a
	 * normal load of slot 1 clears every played mark.
	 */
	private final void loadLevel() {
		if (bonusLevel) {
			level.load("level" + GameUtil.savedSlot + "_b");
			bonusLevel = false;
			level.bonus = true;
			levelPlayed[GameUtil.savedSlot] = true;
			return;
		}
		
		level.load("level" + GameUtil.savedSlot);
		level.bonus = false;
		if (GameUtil.savedSlot == 1) {
			for (int i = 0; i < levelPlayed.length; ++i) levelPlayed[i] = false;
		}
	}
	
	
	public final boolean isActive() {
		return this.active;
	}
	
	
	public final void start() {
		GameUtil.seedRandom((int)System.currentTimeMillis());
		
		if (this.level == null) level = new Level(this.canvas.levelData, this.canvas);
        
        this.canvas.setState(33);

        loadLevel();
        this.canvas.setState(40);
					
		SoundManager.loadLevelSounds(GameUtil.savedSlot);
		this.canvas.setState(47);
		this.active = true;
	}
	
	
	public final void stop() {
		this.active = false;
		if (this.level != null) {
			this.level.release();
			SoundManager.unloadLevelSounds();
		}
	}
	
	
	public final void onTick(int t) {
		try {
			if (!active) return;

			// Long frames on the first two levels are split into two half steps
			if ((t > 70) && ((GameUtil.savedSlot == 1) || (GameUtil.savedSlot == 2))) {
				// The second half step runs only if the first returned no state-changing action
				// and the canvas state counter did not move; t = 91 gives two updates of 45,
				// dropping the odd unit.
				int sc = canvas.stateCounter;
				
				if (handleAction(level.update(t / 2))) {					
					if (sc == canvas.stateCounter) {
						handleAction(level.update(t / 2));
					}
				}
			} else {
				handleAction(level.update(t));
			}
		}
		catch (Exception e) {
		}
	}

	
	/**
	 * Returns false when the action switched the canvas state (1 or 3), so onTick skips any
	 * further half step.
	 */
	private final boolean handleAction(int action) {
		if (action == 1) {
			canvas.setState(37);
			return false;
		} else {
			if (action == 3) {
				canvas.setState(23);
				this.level.finished = true;
				// The soft keys differ depending on whether the cutscene has more than one page.
				if (this.canvas.cutsceneLastPage > 0) {
					this.canvas.menuRenderer.setLeftLabel(this.canvas.strings.getString(31));
					this.canvas.menuRenderer.setRightLabel(this.canvas.strings.getString(32));
				} else {
					this.canvas.menuRenderer.setLeftLabel(this.canvas.strings.getString(29));
					this.canvas.menuRenderer.setRightLabel("");
				}
				return false;
			}
		}
		
		return true;
	}
	
	
	public final void keyPressed(int action, int key) {
		// start must have run first, since level is used here without a null check.
		if (level.state == 1) return;
		
		if (action == -12) {
			canvas.setState(25);
			return;
		}
				
		level.keyPressed(action, key);
	}
	
	
	public final void keyReleased(int action, int key) {
		if (level.state == 1) return;
		
		level.keyReleased(action);
	}
}
