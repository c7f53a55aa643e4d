/*
 * Runs ObjTracker on 160 x 120 NV21 frames with 40 px checkered squares. The tests check that each
 * add returns 1 or 0 and that Update lists boxes in slot order, with null for a lost target. They
 * also cover how re-adding, freeing, the threshold and KCFTracking's tracker cap change that
 * result. Both singletons keep state between tests, so setUp reinitialises and tearDown frees and
 * restores the settings.
 */
package com.dorvetia.dnn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric's runner too, as the native library binds to the first class loader that loads it. */
@RunWith(RobolectricTestRunner.class)
public class ObjTrackerTrackingTest {
    private static final int NV21 = 17, W = 160, H = 120, SIDE = 40;
    private final ObjTracker tracker = ObjTracker.getInstance();

    /** An NV21 frame, gray but for a checkered square at each x, y pair given. */
    private static byte[] frame(int... xy) {
        // 160 * 120 luma bytes plus half as many chroma bytes make 28800 in all.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int i = 0; i < xy.length; i += 2)
            for (int y = 0; y < SIDE; y++)
                for (int x = 0; x < SIDE; x++)
                    data[(xy[i + 1] + y) * W + xy[i] + x] = (byte) ((x / 8 + y / 8) % 2 == 0 ? 20 : 235);
        return data;
    }

    private static int[] box(int x, int y) {
        return new int[] {x, y, SIDE, SIDE};
    }

    @Before
    public void setUp() {
        tracker.InitObjTracker(NV21, W, H);
    }

    @After
    public void tearDown() {
        tracker.freeObjTracker();
        // Puts back a threshold of 0.2 and a cap of 4, the settings the other tests are written
        // for.
        tracker.setThreshold(0.2f);
        KCFTracking.getInstance().setMaxTracker(4);
    }

    @Test
    public void followsTwoSquares() {
        assertEquals(1, tracker.addObjTracker(frame(10, 10, 100, 60), box(10, 10)));
        assertEquals(1, tracker.addObjTracker(frame(10, 10, 100, 60), box(100, 60)));
        for (int step = 1; step <= 5; step++) {
            // Square one moves 3 right and 2 down per step and square two moves 3 left and 1 up,
            // so step 5 has them at (25, 20) and (85, 55).
            List<int[]> boxes = tracker.Update(frame(10 + 3 * step, 10 + 2 * step, 100 - 3 * step, 60 - step));
            assertArrayEquals(box(10 + 3 * step, 10 + 2 * step), boxes.get(0));
            assertArrayEquals(box(100 - 3 * step, 60 - step), boxes.get(1));
        }
        // With the interrupt flag set, Update must still return both boxes; Thread.interrupted()
        // then clears the flag so it does not reach later tests.
        Thread.currentThread().interrupt();
        assertEquals(2, tracker.Update(frame(25, 20, 85, 55)).size());
        Thread.interrupted();
    }

    @Test
    public void lostTargetGivesNull() {
        tracker.addObjTracker(frame(10, 10), box(10, 10));
        // A frame with no squares leaves nothing to find, and with its only target lost Update
        // returns null instead of a list.
        assertNull(tracker.Update(frame()));
    }

    @Test
    public void reAddingASlotMovesItsBox() {
        tracker.addObjTracker(frame(10, 10, 100, 60), box(10, 10));
        tracker.addObjTracker(frame(10, 10, 100, 60), box(100, 60));
        // Slots 0 and 1 are moved onto new squares at (60, 20) and (10, 70), and the next Update
        // keeps slot order.
        assertEquals(1, tracker.reAddObjTrackerByIndex(frame(60, 20, 10, 70), box(60, 20), 0));
        assertEquals(1, tracker.addObjTracker(frame(60, 20, 10, 70), box(10, 70), 1));
        List<int[]> boxes = tracker.Update(frame(63, 20, 13, 70));
        assertArrayEquals(box(63, 20), boxes.get(0));
        assertArrayEquals(box(13, 70), boxes.get(1));
    }

    @Test
    public void freeStartsOverAtSlotZero() {
        tracker.addObjTracker(frame(10, 10), box(10, 10));
        tracker.addObjTracker(frame(10, 10), box(10, 10));
        tracker.freeObjTracker();
        // Index -1 after freeing gives one slot; a one-entry result shows both earlier slots are
        // gone.
        assertEquals(1, tracker.addObjTracker(frame(100, 60), box(100, 60), -1));
        List<int[]> boxes = tracker.Update(frame(103, 60));
        assertEquals(1, boxes.size());
        assertArrayEquals(box(103, 60), boxes.get(0));
    }

    @Test
    public void thresholdNearOneLosesTargetsAddedAfterIt() {
        tracker.addObjTracker(frame(10, 10, 100, 60), box(10, 10));
        // The threshold is raised between the adds: the first target still follows a 6 px move,
        // while the one added after comes back null.
        tracker.setThreshold(0.99f);
        tracker.addObjTracker(frame(10, 10, 100, 60), box(100, 60));
        List<int[]> boxes = tracker.Update(frame(16, 10, 94, 60));
        assertArrayEquals(box(16, 10), boxes.get(0));
        assertNull(boxes.get(1));
    }

    @Test
    public void maxTrackerCapsNativeSide() {
        KCFTracking.getInstance().setMaxTracker(1);
        assertEquals(1, tracker.addObjTracker(frame(10, 10), box(10, 10)));
        assertEquals(0, tracker.addObjTracker(frame(10, 10), box(10, 10)));
    }

    @Test
    public void updateFrameUsingThreadReturnsEverySlot() {
        tracker.addObjTracker(frame(10, 10, 100, 60), box(10, 10));
        tracker.addObjTracker(frame(10, 10, 100, 60), box(100, 60));
        // This is called on KCFTracking directly and returns four ints per slot in slot order:
        // square one moved 3 right, square two 3 up.
        assertArrayEquals(new int[] {13, 10, SIDE, SIDE, 100, 57, SIDE, SIDE},
                KCFTracking.getInstance().updateFrameUsingThread(frame(13, 10, 100, 57), W, H, NV21));
    }

    @Test
    public void addsThatStartNoNativeTracker() {
        // Format 42 in place of 17, and then a zero width, each make add return 0.
        tracker.InitObjTracker(42, W, H);
        assertEquals(0, tracker.addObjTracker(frame(10, 10), box(10, 10)));
        tracker.freeObjTracker();
        tracker.InitObjTracker(NV21, W, H);
        assertEquals(0, tracker.addObjTracker(frame(10, 10), new int[] {10, 10, 0, SIDE}));
        tracker.freeObjTracker();
        // Four adds fill the cap of 4; a fifth still returns 1 and gets a list entry, but that
        // entry is null while slot 3 follows the 2 px move.
        for (int i = 0; i < 4; i++) tracker.addObjTracker(frame(10, 10), box(10, 10));
        assertEquals(1, tracker.addObjTracker(frame(10, 10), box(10, 10)));
        List<int[]> boxes = tracker.Update(frame(12, 10));
        assertEquals(5, boxes.size());
        assertArrayEquals(box(12, 10), boxes.get(3));
        assertNull(boxes.get(4));
    }
}
