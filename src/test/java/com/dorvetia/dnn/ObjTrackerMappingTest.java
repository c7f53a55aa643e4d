/*
 * Checks ObjTracker's box conversions on a tracker set to 640 x 480 before each test:
 * calibreRectBeforeAdd for each rotation and mirror choice, calibreRectAfterUpdate as its inverse,
 * and the quarter-turn rotations. Every case runs both the int[] {x, y, w, h} form and the Rect
 * form and requires the same box from each.
 */
package com.dorvetia.dnn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Boxes between a 480 x 640 display and a 640 x 480 camera frame. */
@RunWith(RobolectricTestRunner.class)
public class ObjTrackerMappingTest {
    private static final int[] DISPLAY = {100, 50, 100, 20};
    private final ObjTracker tracker = ObjTracker.getInstance();

    private static Rect rect(int[] box) {
        return new Rect(box[0], box[1], box[0] + box[2], box[1] + box[3]);
    }

    private void assertBeforeAdd(boolean rotate270, boolean frontCamera, int... expected) {
        // A copy is passed so DISPLAY keeps its values whatever the method does with the array it
        // gets.
        assertArrayEquals(expected, tracker.calibreRectBeforeAdd(DISPLAY.clone(), rotate270, frontCamera));
        assertEquals(rect(expected), tracker.calibreRectBeforeAdd(rect(DISPLAY), rotate270, frontCamera));
    }

    @Before
    public void setUp() {
        tracker.InitObjTracker(17, 640, 480);
    }

    @Test
    public void beforeAddMapsDisplayBoxIntoCameraFrame() {
        // Width and height swap; x becomes 640 - 50 - 20 = 570 and y takes the display x of 100.
        assertBeforeAdd(true, false, 570, 100, 20, 100);
        // Here x takes the display y of 50 and y becomes 480 - 100 - 100 = 280.
        assertBeforeAdd(false, false, 50, 280, 20, 100);
        // mirrored first: x 100, w 100 becomes x 280
        assertBeforeAdd(true, true, 570, 280, 20, 100);
        assertBeforeAdd(false, true, 50, 100, 20, 100);
    }

    @Test
    public void afterUpdateUndoesBeforeAdd() {
        for (boolean rotate270 : new boolean[] {true, false}) {
            for (boolean frontCamera : new boolean[] {true, false}) {
                int[] camera = tracker.calibreRectBeforeAdd(DISPLAY.clone(), rotate270, frontCamera);
                assertArrayEquals(DISPLAY, tracker.calibreRectAfterUpdate(camera, rotate270, frontCamera));
                Rect cameraRect = tracker.calibreRectBeforeAdd(rect(DISPLAY), rotate270, frontCamera);
                assertEquals(rect(DISPLAY), tracker.calibreRectAfterUpdate(cameraRect, rotate270, frontCamera));
            }
        }
    }

    @Test
    public void rotatesByQuarterTurns() {
        int[] box = {100, 50, 30, 20};
        // From {100, 50, 30, 20}, x becomes 640 - 50 - 20 = 570, y becomes 100, and the sizes
        // swap.
        assertArrayEquals(new int[] {570, 100, 20, 30}, tracker.RotateDeg90(box.clone(), 0, 640));
        // Here x takes the old y of 50 and y becomes 640 - 100 - 30 = 510.
        assertArrayEquals(new int[] {50, 510, 20, 30}, tracker.RotateDeg270(box.clone(), 640, 0));
        assertEquals(new Rect(570, 100, 590, 130), tracker.RotateDeg90(rect(box), 0, 640));
        assertEquals(new Rect(50, 510, 70, 540), tracker.RotateDeg270(rect(box), 640, 0));
    }
}
