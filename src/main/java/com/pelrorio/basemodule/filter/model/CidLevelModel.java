package com.pelrorio.basemodule.filter.model;

import java.util.ArrayList;
import java.util.List;

/** A CID (corporate id) of the merchant, with its DBAs, in the location tree. */
public class CidLevelModel {
    private String cidName;
    /**
     * Starts as an empty list, so callers can add without a null check.
     */
    private List<DbaLevelModel> dbaLevelModels = new ArrayList<>();

    public String getCidName() {
        return cidName;
    }

    public void setCidName(String cidName) {
        this.cidName = cidName;
    }

    public List<DbaLevelModel> getDbaLevelModels() {
        return dbaLevelModels;
    }

    public void setDbaLevelModels(List<DbaLevelModel> dbaLevelModels) {
        // Keeps the given list itself, not a copy.
        this.dbaLevelModels = dbaLevelModels;
    }
}
