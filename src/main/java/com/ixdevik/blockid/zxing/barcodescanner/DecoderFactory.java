package com.ixdevik.blockid.zxing.barcodescanner;

import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.Decoder;

import java.util.Map;

/**
 * Interface for creating new Decoder instances.
 */
public interface DecoderFactory {
    /**
     * Create a Decoder from the Map of Decode Hints
     *
     * @param hints
     * @return
     */
    Decoder createDecoder(Map<DecodeHintType, ?> hints);
}
