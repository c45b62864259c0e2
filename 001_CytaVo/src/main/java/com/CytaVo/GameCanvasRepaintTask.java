package com.CytaVo;

import java.util.TimerTask;

final class GameCanvasRepaintTask extends TimerTask {
	private final GameScreen canvas;
	GameCanvasRepaintTask(GameScreen view) {
		this.canvas = view;
	}
	public final void run() {
		// While the step is 4, a tick starting a full frame interval or more past its
		// scheduled time is dropped.
		if (!GameScreen.isRunning(canvas)) return;
		// skip a tick that is already running late
		if (GameScreen.getStep(canvas) == 4) {
			long currentTime = System.currentTimeMillis();
			long scheduledTime = scheduledExecutionTime();
			if (currentTime - scheduledTime >= GameScreen.getInterval(canvas)) return;
		}
		System.currentTimeMillis();
		GameScreen.getGame(canvas).onTick();
		canvas.repaint();
		canvas.serviceRepaints();
	}
}
