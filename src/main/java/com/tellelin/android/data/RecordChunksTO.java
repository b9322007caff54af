package com.tellelin.android.data;

import java.util.List;

/**
 * The chunks a record or a camera's permanent recording is made of.
 */
public class RecordChunksTO {
    private List<PlayBackChunkTO> chunks;

    public List<PlayBackChunkTO> getChunks() {
        return chunks;
    }
}
