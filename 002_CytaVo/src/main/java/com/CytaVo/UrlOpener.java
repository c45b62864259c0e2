package com.CytaVo;

final class UrlOpener
implements Runnable {
    private final String url;

    UrlOpener(String url) {
        this.url = url;
    }

    public final void run() {
        // A repaint is flagged and canvas resources are freed before handing over to the platform.
        GameBase.repaintPending = true;
        GameBase.canvas.releaseResources();
        try {
            GameBase.midlet.platformRequest(this.url);
        }
        catch (Exception exception) {
            // the request is best effort
        }
    }
}
