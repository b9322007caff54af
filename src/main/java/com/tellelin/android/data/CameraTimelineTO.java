package com.tellelin.android.data;

import java.util.List;

/**
 * A camera's recorded spans between two dates.
 */
public class CameraTimelineTO {
    private long cameraId;
    private List<PlayBackChunkTO> chunks;

    public long getCameraId() {
        return cameraId;
    }

    public List<PlayBackChunkTO> getChunks() {
        return chunks;
    }
}
