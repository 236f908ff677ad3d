package com.obradex.pie.view.start;

public class UpdateAppEvent {
    public boolean cancel;
    public String downloadAddress;
    public int state;

    public UpdateAppEvent(boolean cancel) {
        this.cancel = cancel;
    }

    public UpdateAppEvent(int type, String url) {
        this.state = type;
        this.downloadAddress = url;
    }
}
