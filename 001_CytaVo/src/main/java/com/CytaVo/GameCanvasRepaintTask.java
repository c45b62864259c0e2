package com.CytaVo;

import java.util.TimerTask;

final class GameCanvasRepaintTask extends TimerTask {
	private final GameScreen canvas;
	GameCanvasRepaintTask(GameScreen view) {
		this.canvas = view;
	}
	public final void run() {
		// While the frame counter is 4, a tick starting a full frame interval or more past its
		// scheduled time is dropped.
		if (!GameScreen.isShowing(canvas)) return;
		// skip a tick that is already running late
		if (GameScreen.getFrameCounter(canvas) == 4) {
			long currentTime = System.currentTimeMillis();
			long scheduledTime = scheduledExecutionTime();
			if (currentTime - scheduledTime >= GameScreen.getFrameInterval(canvas)) return;
		}
		System.currentTimeMillis();
		GameScreen.getGame(canvas).destroy();
		canvas.repaint();
		canvas.serviceRepaints();
	}
}
