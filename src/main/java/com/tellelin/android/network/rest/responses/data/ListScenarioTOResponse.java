package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.ScenarioTO;

import java.util.List;

/**
 * Answer whose data is a list of ScenarioTO.
 */
public class ListScenarioTOResponse extends BaseResponse {
    private List<ScenarioTO> data;

    public List<ScenarioTO> getData() {
        return data;
    }
}
