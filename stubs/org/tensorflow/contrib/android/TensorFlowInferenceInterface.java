// Stand-in for the TensorFlow Android inference runtime (its served aar needs Android-only native
// code, and the style model file can't be had): runs an identity graph, so every output node gives
// back the first tensor that was fed (the input image).
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private float[] input;
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
    }

    public void feed(String inputName, float[] src, long... dims) {
        // Only the first feed before close() is kept, even across runs, unlike the real class.
        if (input == null) {
            input = src.clone();
        }
    }

    public void run(String[] outputNames, boolean enableStats) {
        for (String name : outputNames) {
            outputs.put(name, input);
        }
    }

    public void fetch(String outputName, float[] dst) {
        System.arraycopy(outputs.get(outputName), 0, dst, 0, dst.length);
    }

    /** Releases the session's tensors. */
    public void close() {
        input = null;
        outputs.clear();
    }
}
