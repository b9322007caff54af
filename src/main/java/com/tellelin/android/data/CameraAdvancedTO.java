/*
 * Serializable holder of a camera's output type, reached from CameraTO through getCameraAdvanced
 * and read and written through plain accessors.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.OutputType;

import java.io.Serializable;

/**
 * Advanced settings part of a {@link CameraTO}.
 */
public class CameraAdvancedTO implements Serializable {
    private OutputType outputType;

    public OutputType getOutputType() {
        return outputType;
    }

    public void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }
}
