package com.CytaVo;

final class UrlOpener
implements Runnable {
    private final String url;

    UrlOpener(String url) {
        this.url = url;
    }

    public final void run() {
        // A repaint is flagged and the canvas pauses until it, before handing over to the platform.
        GameBase.repaintPending = true;
        GameBase.canvas.pause();
        try {
            GameBase.midlet.platformRequest(this.url);
        }
        catch (Exception exception) {
            // the request is best effort
        }
    }
}
