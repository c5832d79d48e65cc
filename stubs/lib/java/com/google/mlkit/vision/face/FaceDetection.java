// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the registry here does not serve.
// The client it returns finds skin: the pixels whose colour falls in the usual skin range (YCbCr:
// Cb 77..127, Cr 133..173). When they cover at least 1% of the picture it reports one face, the box
// around them; otherwise none, and callers take their no-face path.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            @Override
            public Task<List<Face>> process(InputImage image) {
                return Tasks.forResult(findFaces(image.getBitmapInternal()));
            }

            @Override
            public void close() {
            }
        };
    }

    static List<Face> findFaces(Bitmap bitmap) {
        List<Face> faces = new ArrayList<>();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                if (cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173) {
                    count++;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count * 100 >= width * height) {
            faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        }
        return faces;
    }
}
