package com.dorvetia.dnn;

/**
 * Holds the native tracker calls; getInstance hands out one shared instance.
 */
public class KCFTracking {
    private static final Object single = new Object();
    public static volatile KCFTracking instance;

    public static KCFTracking getInstance(){
        if(instance == null) {
            synchronized (single) {
                if(instance == null){
                    instance = new KCFTracking();
                }
            }
        }
        return instance;
    }
    // set the max tracker numbers
    public native void setMaxTracker(int value);
    /**
     * The native methods below only work after this load, so it runs whenever an instance is
     * built.
     */
    public KCFTracking() {
        System.loadLibrary("ObjectTrackingJNI");
    }
    // set the threshold value
    public native void setThreshold(float value);
    // add a object needed tracking
    public native int initTracker(byte[] data, int type, int[] bbox, int width, int height);
    // update a frame for the tracking object at index
    public native int[] updateFrame(int index, byte[] data, int type, int width, int height);
    // release tracker
    public native void releaseTracker();
    //reset a tracker with specificed index
    public native int reinitTracker(byte[] data, int type, int[] bbox, int width, int height, int index);

    /**
     * Unlike the other calls, type comes after width and height here.
     */
    public native int[] updateFrameUsingThread(byte[] data, int width, int height, int type);
}
