// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the registry here does not serve.
// The client it returns finds no faces: process() gives an empty list, so callers take their
// no-face path.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            @Override
            public Task<List<Face>> process(InputImage image) {
                return Tasks.forResult(Collections.<Face>emptyList());
            }

            @Override
            public void close() {
            }
        };
    }
}
