/*
 * Visual states of a slider, including loading, disabled, pressed and photo and video camera
 * variants, each given an integer code from 0 to 9 in declaration order.
 */
package com.sysabex.service.model;

public enum SliderState {
    NORMAL(0),
    LOADING(1),
    DISABLED(2),
    PRESSED(3),
    PHOTO_CAM(4),
    PHOTO_CAM_PRESSED(5),
    VIDEO_CAM_PLAY(6),
    VIDEO_CAM_PLAY_PRESSED(7),
    VIDEO_CAM_STOP(8),
    VIDEO_CAM_STOP_PRESSED(9);

    private int mValue = -1;
    
    SliderState(int value){
        mValue = value;
    }
}
