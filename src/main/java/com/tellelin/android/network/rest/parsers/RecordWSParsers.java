/*
 * Reads the data member of record answers into a list of records, a record's chunks or one chunk's
 * playback URL. It goes through DataParser, so an unreadable answer gives null.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;

import java.util.List;

/**
 * Parses the record web services' answers; each returns null when the answer can't be read.
 */
public class RecordWSParsers {

    public static List<RecordTO> parseRecordTOs(String json) {
        // The TypeToken keeps List<RecordTO> at runtime, so the elements become RecordTO rather
        // than generic maps.
        return DataParser.parseData(json, new TypeToken<List<RecordTO>>() {}.getType());
    }

    public static RecordChunksTO parseGetPlayBackRecordChunksResponse(String json) {
        return DataParser.parseData(json, RecordChunksTO.class);
    }

    public static RecordUrlTO parseRecordUrlTO(String json) {
        return DataParser.parseData(json, RecordUrlTO.class);
    }
}
