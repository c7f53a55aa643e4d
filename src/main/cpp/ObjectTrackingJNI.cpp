// Native side of com.dorvetia.dnn.KCFTracking: an OpenCV KCF tracker a slot; boxes are {x, y, w, h}.
#include <jni.h>
#include <mutex>
#include <thread>
#include <vector>
#include <opencv2/imgproc.hpp>
#include <opencv2/tracking.hpp>

namespace {
const jint NV21 = 17, RGBA_8888 = 1;  // android.graphics.ImageFormat.NV21, PixelFormat.RGBA_8888
std::mutex guard;                      // held while slots change; updates run on copies of them
std::vector<cv::Ptr<cv::TrackerKCF>> slots;
cv::TrackerKCF::Params params;
size_t maxTrackers = 4;

// The frame in BGR, as KCF takes it; empty for another type or an array too short for the size.
cv::Mat toBgr(JNIEnv *env, jbyteArray data, jint type, jint width, jint height) {
    cv::Mat bgr;
    int rows = type == NV21 ? height * 3 / 2 : height, channels = type == NV21 ? 1 : 4;
    if ((type != NV21 && type != RGBA_8888) || width <= 0 || height <= 0
        || env->GetArrayLength(data) < rows * width * channels)
        return bgr;
    jbyte *bytes = env->GetByteArrayElements(data, nullptr);
    cv::cvtColor(cv::Mat(rows, width, CV_8UC(channels), bytes), bgr,
                 type == NV21 ? cv::COLOR_YUV2BGR_NV21 : cv::COLOR_RGBA2BGR);
    env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
    return bgr;
}

// A tracker started on the frame at bbox; none for an unknown type or an empty box.
cv::Ptr<cv::TrackerKCF> start(JNIEnv *env, jbyteArray data, jint type, jintArray bbox, jint width, jint height) {
    jint b[4];
    env->GetIntArrayRegion(bbox, 0, 4, b);
    cv::Mat frame = toBgr(env, data, type, width, height);
    if (frame.empty() || b[2] <= 0 || b[3] <= 0) return nullptr;
    cv::Rect box(b[0], b[1], b[2], b[3]);
    cv::Ptr<cv::TrackerKCF> tracker = cv::TrackerKCF::create(params);
    tracker->init(frame, box);
    tracker->update(frame, box);  // KCF learns the target in its first update, not in init
    return tracker;
}

jintArray toJava(JNIEnv *env, const std::vector<jint> &values) {
    jintArray array = env->NewIntArray(values.size());
    env->SetIntArrayRegion(array, 0, values.size(), values.data());
    return array;
}
}  // namespace

extern "C" {
JNIEXPORT void JNICALL Java_com_dorvetia_dnn_KCFTracking_setMaxTracker(JNIEnv *, jobject, jint value) {
    std::lock_guard<std::mutex> lock(guard);
    maxTrackers = value;
}

JNIEXPORT void JNICALL Java_com_dorvetia_dnn_KCFTracking_setThreshold(JNIEnv *, jobject, jfloat value) {
    std::lock_guard<std::mutex> lock(guard);
    params.detect_thresh = value;
}

JNIEXPORT jint JNICALL Java_com_dorvetia_dnn_KCFTracking_initTracker(
        JNIEnv *env, jobject, jbyteArray data, jint type, jintArray bbox, jint width, jint height) {
    std::lock_guard<std::mutex> lock(guard);
    cv::Ptr<cv::TrackerKCF> tracker;
    if (slots.size() < maxTrackers && (tracker = start(env, data, type, bbox, width, height))) slots.push_back(tracker);
    return tracker ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_dorvetia_dnn_KCFTracking_reinitTracker(
        JNIEnv *env, jobject, jbyteArray data, jint type, jintArray bbox, jint width, jint height, jint index) {
    std::lock_guard<std::mutex> lock(guard);
    cv::Ptr<cv::TrackerKCF> tracker;
    if (index >= 0 && (size_t) index < slots.size() && (tracker = start(env, data, type, bbox, width, height)))
        slots[index] = tracker;
    return tracker ? 1 : 0;
}

JNIEXPORT jintArray JNICALL Java_com_dorvetia_dnn_KCFTracking_updateFrame(
        JNIEnv *env, jobject, jint index, jbyteArray data, jint type, jint width, jint height) {
    cv::Ptr<cv::TrackerKCF> tracker;
    {
        std::lock_guard<std::mutex> lock(guard);
        if (index >= 0 && (size_t) index < slots.size()) tracker = slots[index];
    }
    if (!tracker) return nullptr;
    cv::Mat frame = toBgr(env, data, type, width, height);
    cv::Rect box;
    if (frame.empty() || !tracker->update(frame, box)) return nullptr;
    return toJava(env, {box.x, box.y, box.width, box.height});
}

JNIEXPORT void JNICALL Java_com_dorvetia_dnn_KCFTracking_releaseTracker(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(guard);
    slots.clear();
}

JNIEXPORT jintArray JNICALL Java_com_dorvetia_dnn_KCFTracking_updateFrameUsingThread(
        JNIEnv *env, jobject, jbyteArray data, jint width, jint height, jint type) {
    std::vector<cv::Ptr<cv::TrackerKCF>> trackers;
    {
        std::lock_guard<std::mutex> lock(guard);
        trackers = slots;
    }
    cv::Mat frame = toBgr(env, data, type, width, height);
    std::vector<jint> boxes(trackers.size() * 4, 0);  // a lost target keeps 0, 0, 0, 0
    std::vector<std::thread> threads;
    for (size_t i = 0; i < trackers.size() && !frame.empty(); i++)
        threads.emplace_back([&, i] {
            cv::Rect box;
            if (trackers[i]->update(frame, box))
                boxes[i * 4] = box.x, boxes[i * 4 + 1] = box.y, boxes[i * 4 + 2] = box.width, boxes[i * 4 + 3] = box.height;
        });
    for (std::thread &thread : threads) thread.join();
    return toJava(env, boxes);
}
}
