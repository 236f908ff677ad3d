/*
 * Event bus message carrying the requested full-screen state to MainActivity.
 */
package com.obradex.pie.view.start;

public class ChangeFullScreenEvent {
    public boolean isFullScreen;

    public ChangeFullScreenEvent(boolean isFullScreen){
        this.isFullScreen = isFullScreen;
    }
}
