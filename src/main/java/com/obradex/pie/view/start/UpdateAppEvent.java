/*
 * Event bus message for MainActivity: either a cancellation or an update dialog request with state
 * and download address.
 */
package com.obradex.pie.view.start;

public class UpdateAppEvent {
    public boolean cancel;
    public String downloadAddress;
    public int state;

    public UpdateAppEvent(boolean cancel) {
        this.cancel = cancel;
    }

    public UpdateAppEvent(int state, String url) {
        this.state = state;
        this.downloadAddress = url;
    }
}
