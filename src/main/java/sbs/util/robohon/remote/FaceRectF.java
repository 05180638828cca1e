/*
 * Holds one detected face's bounding box together with its angles and distances, and picks the
 * closest face from a list.
 */
package sbs.util.robohon.remote;

import java.util.List;

public class FaceRectF {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public double degreesH;
    public double degreesV;
    public double distanceH;
    public double distanceV;

    public float getWidth() {
        return right - left;
    }

    public float getHeight() {
        return bottom - top;
    }

    /**
     * Returns the face with the smallest mean of distanceH and distanceV. For faces (2,4) and
     * (3,1) the means are 3 and 2, so the second wins. Ties keep the earlier face, and an empty
     * list gives null.
     */
    public static FaceRectF getNearbyFace(List<FaceRectF> faceList) {
        double min = Double.MAX_VALUE;
        FaceRectF nearbyFace = null;
        for (FaceRectF face : faceList) {
            // average of horizontal and vertical distance
            double distance = (face.distanceH + face.distanceV) / 2.0;
            if (distance < min) {
                min = distance;
                nearbyFace = face;
            }
        }
        return nearbyFace;
    }
}
