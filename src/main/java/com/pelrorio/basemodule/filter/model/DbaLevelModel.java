package com.pelrorio.basemodule.filter.model;

import java.util.ArrayList;
import java.util.List;

/** A DBA (trading name) under a CID, with its cities, in the location tree. */
public class DbaLevelModel {
    private String dbaName;
    /**
     * Starts empty; LocationFilterUtils appends cities to this list in place.
     */
    private List<CityLevelModel> cityLevelList = new ArrayList<>();

    public String getDbaName() {
        return dbaName;
    }

    public void setDbaName(String dbaName) {
        this.dbaName = dbaName;
    }

    public List<CityLevelModel> getCityLevelList() {
        return cityLevelList;
    }

    public void setCityLevelList(List<CityLevelModel> cityLevelList) {
        // Keeps the given list itself, not a copy.
        this.cityLevelList = cityLevelList;
    }
}
