/*
 * Manages several tracked objects on top of the shared native KCF tracker, giving each one a slot
 * number, and converts boxes between camera-frame and display orientation. InitObjTracker must run
 * first, because its type, width and height go into every native call and also set the mirror and
 * rotation axes. Adding a box claims the next slot (or reinitialises an existing one), Update
 * steps every slot from 0 to index, and freeObjTracker releases the native side and resets index
 * to -1.
 */
package com.dorvetia.dnn;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ObjTracker {
    private KCFTracking tracker;
    private static final Object single = new Object();
    private static volatile ObjTracker instance;
    /**
     * Highest slot handed out so far, or -1 when there are none; Update walks slots 0 to index.
     */
    private int index = -1;
    private int dataType;
    private int width;
    private int height;
    /**
     * Sent to the native side just before each initTracker call, so changing it affects only
     * trackers added afterwards.
     */
    private float threshold = 0.20f;
    /**
     * Sets both the pool size and how many slots actually reach initTracker.
     */
    private static final int maxThread = 4;
    private static final ExecutorService mExecutorService =
            Executors.newFixedThreadPool(maxThread);
    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock create
     * only one instance.
     */
    public static ObjTracker getInstance(){
        if(instance == null) {
            synchronized (single) {
                if(instance == null){
                    instance = new ObjTracker();
                }
            }
        }
        return instance;
    }

    public void InitObjTracker(int type, int w, int h){
        dataType = type;
        width = w;
        height = h;
    }

    public void setThreshold(float value){
        threshold = value;
    }

    /**
     * Calls tracker directly, so an addObjTracker call must already have fetched the native
     * singleton.
     */
    public int reAddObjTrackerByIndex(byte[] imageData, int[] rect, int _index){
        return tracker.reinitTracker(imageData, dataType, rect, width, height, _index);
    }

    public int addObjTracker(byte[] imageData, int[] rect){
        int flag = 1;
        // index goes up even when the cap below skips the native call; from the fifth call on, 1
        // is returned without any init.
        index++;
        if(null == tracker){
            tracker = KCFTracking.getInstance();
        }
        if(index < maxThread){
            tracker.setThreshold(threshold);
            flag = tracker.initTracker(imageData, dataType, rect, width, height);
        }


        return flag;
    }

    public int addObjTracker(byte[] imageData, int[] rect, int _index){
        //_index is the index of tracking list;
        int flag = 1;
        // A slot of -1 or past the highest one adds a new tracker; otherwise that slot is
        // reinitialised in place and index stays the same.
        if (_index == -1 || _index > index){
            index++;
            if(null == tracker){
                tracker = KCFTracking.getInstance();
            }

            if(index < maxThread){
                tracker.setThreshold(threshold);
                flag = tracker.initTracker(imageData, dataType, rect, width, height);
            }

        } else {
            flag = tracker.reinitTracker(imageData, dataType, rect, width, height, _index);
        }


        return flag;
    }

    /**
     * The front-camera mirror flips x across the field height: with height 480, left 100 and right
     * 200 become 280 and 380. The passed Rect is changed in place.
     */
    public Rect calibreRectBeforeAdd(Rect __rect, boolean rotate270, boolean frontCamera) {
        Rect rect = null;
        if(frontCamera){
            int tmp_L = __rect.left;
            __rect.left = height - __rect.right;
            __rect.right = height - tmp_L;
        }
        if(rotate270)
            rect = RotateDeg90(__rect, height, width);
        else
            rect = RotateDeg270(__rect, height, width);
        return rect;
    }

    /**
     * The array holds x, y, w, h, so the mirror is x' = height - x - w: with height 480, x 100 and
     * w 100 give 280.
     */
    public int[] calibreRectBeforeAdd(int[] __rect, boolean rotate270, boolean frontCamera) {
        int[] rect = null;
        if(frontCamera){
            __rect[0] = height - __rect[0] - __rect[2];
        }
        if(rotate270)
            rect = RotateDeg90(__rect, height, width);
        else
            rect = RotateDeg270(__rect, height, width);
        return rect;
    }


    /**
     * This reverses calibreRectBeforeAdd by rotating first and mirroring afterwards. The rotation
     * returns the same object it was given, so mirroring _rect also changes the returned rect.
     */
    public Rect calibreRectAfterUpdate(Rect _rect, boolean rotate270, boolean frontCamera) {
        Rect rect = null;
        if(rotate270)
            rect = RotateDeg270(_rect, width, height);
        else
            rect = RotateDeg90(_rect, width, height);

        if(frontCamera){
            int tmp_L = _rect.left;
            _rect.left = height - _rect.right;
            _rect.right = height - tmp_L;
        }
        return rect;
    }

    public int[] calibreRectAfterUpdate(int[] _rect, boolean rotate270, boolean frontCamera) {
        int[] rect = null;
        if(rotate270)
            rect = RotateDeg270(_rect, width, height);
        else
            rect = RotateDeg90(_rect, width, height);


        if(frontCamera){
            _rect[0] = height - _rect[0] - _rect[2];
        }
        return rect;
    }

    /**
     * With one slot (index 0) the update runs inline and a null box returns null. With no slots
     * the loop never runs and the result is an empty list. Otherwise each slot runs on the pool,
     * and results come back in slot order.
     */
    public List<int[]> Update(final byte[] imageData){
        List<int[]> result = new ArrayList<>();
        if(index == 0){
            int[] box = tracker.updateFrame(0, imageData, dataType, width, height);
            if(box == null){
                return null;
            }
            result.add(box);
            return result;
        }
        List<Future<int[]>> futures = new ArrayList<>();
        for(int i = 0; i <= index; i++) {
            final int _index = i;

            futures.add(mExecutorService.submit(new Callable<int[]>(){
                @Override
                public int[] call() throws Exception {
                    return tracker.updateFrame(_index, imageData, dataType, width, height);
                }
            }));
        }

        for(Future<int[]> future: futures){
            // A failed update gives null, as a lost target does, so positions keep matching slots.
            try {
                result.add(future.get());
            } catch (Exception e) {
                result.add(null);
            }
        }
        return result;
    }

    /**
     * index is reset only when a native tracker was ever fetched.
     */
    public void freeObjTracker() {
        if (tracker != null) {
            tracker.releaseTracker();
            index = -1;
        }
    }
    /**
     * Turns a box a quarter-turn using the height argument H: with H 480, (10,20,110,70) becomes
     * (410,10,460,110), so its 100 by 50 size becomes 50 by 100.
     */
    public Rect RotateDeg90(Rect rect, int width, int height)
    {
        int _left = rect.left;
        int _top = rect.top;
        int _right = rect.right;
        int _bottom = rect.bottom;
        rect.left = height - _bottom;//x
        rect.bottom = _right;
        rect.right = height - _top;
        rect.top = _left;

        return rect;
    }

    public int[] RotateDeg90(int[] rect, int width, int height)
    {
        int _left = rect[0];
        int _top = rect[1];
        int _right = rect[2];
        int _bottom = rect[3];
        // The sum trick below swaps w and h without a temporary: [10,20,100,50] with height 480
        // becomes [410,10,50,100], the same result as the Rect version.
        rect[0] = height - _bottom - _top;//x
        rect[3] = _right + _bottom;
        rect[1] = _left;
        rect[2] = rect[3] - rect[2];
        rect[3] = rect[3] - rect[2];

        return rect;
    }


    /**
     * Uses the width argument W: with W 640, (10,20,110,70) becomes (20,530,70,630).
     */
    public Rect RotateDeg270(Rect rect, int width, int height)
    {
        int _left = rect.left;
        int _top = rect.top;
        int _right = rect.right;
        int _bottom = rect.bottom;
        rect.left = _top;
        rect.top = width - _right;
        rect.right = _bottom;
        rect.bottom = width - _left;

        return rect;
    }

    public int[] RotateDeg270(int[] rect, int width, int height)
    {
        int _left = rect[0];
        int _top = rect[1];
        int _right = rect[2];
        int _bottom = rect[3];
        rect[0] = _top;
        // With width 640, [10,20,100,50] becomes [20,530,50,100]; the next three lines swap w and
        // h through their sum.
        rect[1] = width - _left - _right;
        rect[2] = _right + _bottom;
        rect[3] = rect[2] - rect[3];
        rect[2] = rect[2] - rect[3];

        return rect;
    }
}
