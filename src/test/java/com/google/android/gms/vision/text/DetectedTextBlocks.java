package com.google.android.gms.vision.text;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.Collections;
import java.util.List;

/**
 * Test side of the host's part: text blocks as the Play services text recognizer hands them to a
 * processor (its TextBlock constructor is package-private, hence this package).
 */
public final class DetectedTextBlocks {

    /**
     * Static factory only.
     */
    private DetectedTextBlocks() {
    }

    public static Detector.Detections<TextBlock> of(String... lines) {
        SparseArray<TextBlock> items = new SparseArray<>();
        for (int i = 0; i < lines.length; i++) {
            final String value = lines[i];
            final Rect box = new Rect(10, 40 * i, 300, 40 * i + 30);
            // The real constructor gets an empty array; the text and the box come only from the
            // overrides.
            items.put(i, new TextBlock(new SparseArray<>()) {
                @Override
                public String getValue() {
                    return value;
                }

                @Override
                public Rect getBoundingBox() {
                    return box;
                }

                @Override
                public List<? extends Text> getComponents() {
                    // The blocks hold no lines, so code that walks the components sees nothing.
                    return Collections.emptyList();
                }
            });
        }
        // The frame metadata is null, and the detector reports itself as operational.
        return new Detector.Detections<>(items, null, true);
    }
}
