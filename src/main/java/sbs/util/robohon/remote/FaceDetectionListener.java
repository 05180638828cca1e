/*
 * Callback that receives each batch of detected faces as a list.
 */
package sbs.util.robohon.remote;

import java.util.List;

public interface FaceDetectionListener {
    void onFaceDetection(List<FaceRectF> faceList);
}
