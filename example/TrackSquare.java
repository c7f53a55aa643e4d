/*
 * Tracks a square through synthetic frames: InitObjTracker sets format and size, addObjTracker
 * seeds the square's box from the first frame, and each Update sees the square shifted 5 px right
 * and 3 px down. Each returned box is printed, or "lost" when Update returns null.
 */
import com.dorvetia.dnn.ObjTracker;
import java.util.Arrays;
import java.util.List;

/** Tracks a checkered square that moves across made-up 320 x 240 NV21 frames and prints its box. */
public class TrackSquare {
    static final int NV21 = 17, W = 320, H = 240, SIDE = 48;

    static byte[] frame(int left, int top) {
        // This is a luma plane of W*H bytes plus a half-size chroma plane; filling with 128 gives
        // flat gray, and the loop draws only on luma.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < SIDE; y++)
            for (int x = 0; x < SIDE; x++)
                nv21[(top + y) * W + left + x] = (byte) ((x / 8 + y / 8) % 2 == 0 ? 20 : 235);
        return nv21;
    }

    public static void main(String[] args) {
        ObjTracker tracker = ObjTracker.getInstance();
        tracker.InitObjTracker(NV21, W, H);
        tracker.addObjTracker(frame(20, 30), new int[] {20, 30, SIDE, SIDE});
        for (int i = 1; i <= 10; i++) {
            List<int[]> boxes = tracker.Update(frame(20 + 5 * i, 30 + 3 * i));
            System.out.println("square at " + (20 + 5 * i) + ", " + (30 + 3 * i) + ": box "
                    + (boxes == null ? "lost" : Arrays.toString(boxes.get(0))));
        }
        tracker.freeObjTracker();
    }
}
