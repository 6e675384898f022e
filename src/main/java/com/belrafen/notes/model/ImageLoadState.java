/*
 * Tracks one image load: the bitmap, a scaling mode and a set of status flags. The mode is 0 for
 * none, 1 for crop and 2 for fit, as the isMode checks read it. The flags start false and, once
 * set by a constructor or a mark method, stay set for the object's life. releaseBitmap drops the
 * bitmap, sets mode 0 and sets released in one step.
 */
package com.belrafen.notes.model;

import android.graphics.Bitmap;

public class ImageLoadState {

    private Bitmap bitmap;
    private int mode;

    private boolean ready = false;
    private boolean decoded = false;
    private boolean failed = false;
    private boolean cancelled = false;
    private boolean loading = false;
    private boolean stopped = false;
    private boolean released = false;
    private boolean animating = false;
    private boolean placeholder = false;

    public ImageLoadState(){
        bitmap = null;
        mode = 2;
    }

    /**
     * With placeholder true the state starts decoded, otherwise failed; animation picks mode 0
     * instead of fit. The placeholder flag itself stays false here, as only markPlaceholder sets
     * it.
     */
    public ImageLoadState(boolean animation, boolean placeholder){
        bitmap = null;
        decoded = placeholder;
        failed = !placeholder;
        mode = animation ? 0 : 2;
    }

    public ImageLoadState(Bitmap bitmap, int mode){
        this.bitmap = bitmap;
        this.mode = mode;
    }

    /**
     * animating ends true for every message; 11 also sets ready, 12 sets decoded, and any value
     * outside 10 to 12 sets failed, so message 13 yields a state that is both animating and
     * failed.
     */
    public ImageLoadState(int message){
        bitmap = null;
        mode = 0;
        animating = true;
        if (message == 10) animating = true;
        else if (message == 11) ready = true;
        else if (message == 12) decoded = true;
        else failed = true;
    }

    public void clearState(){
    }

    /**
     * Clears the bitmap and mode together, so afterwards hasNoBitmap and isModeNone are both true.
     */
    public void releaseBitmap(){
        bitmap = null;
        mode = 0;
        released = true;
    }

    public void markCancelled(){
        cancelled = true;
    }

    public void markDecoded(){
        decoded = true;
    }

    /**
     * Switches to fit mode as well as setting the placeholder flag.
     */
    public void markPlaceholder(){
        mode = 2;
        placeholder = true;
    }

    public void markFailed(){
        failed = true;
    }

    public void markLoading(){
        loading = true;
    }

    public void markStopped(){
        stopped = true;
    }

    public void markAnimating(){
        animating = true;
    }

    public void markReady(){
        ready = true;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public boolean hasNoBitmap(){
        return bitmap == null;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setModeFit(){
        mode = 2;
    }

    public void setModeNone(){
        mode = 0;
    }

    public void clearMode(){
        mode = 0;
    }

    public boolean isModeFit(){
        return mode == 2;
    }

    public boolean isModeNone(){
        return mode == 0;
    }

    public boolean isModeCrop(){
        return mode == 1;
    }

    public boolean isPlaceholder(){
        return placeholder;
    }

    public boolean isReleased(){
        return released;
    }

    public boolean isAnimating(){
        return animating;
    }

    public boolean isCancelled(){
        return cancelled;
    }

    public boolean isDecoded(){
        return decoded;
    }

    public boolean isFailed(){
        return failed;
    }

    public boolean isLoading(){
        return loading;
    }

    public boolean isStopped(){
        return stopped;
    }

    public boolean isReady(){
        return ready;
    }
}
