/*
 * A mutable node of the location tree: a city name, a list of MID children that starts empty, and
 * five flags. LocationFilterUtils.buildTree sets only the name and adds MIDs to the list, so the
 * flags stay false until other code sets them.
 */
package com.pelrorio.basemodule.filter.model;

import java.util.ArrayList;
import java.util.List;

/** A city under a DBA, with its MIDs, in the location tree; the flags mark what a user holds there. */
public class CityLevelModel {
    private String cityName;
    private List<MidLevelModel> midLevelModels = new ArrayList<>();
    /**
     * The five flags are independent: nothing here stops, for example, manager1Selected and
     * cashierSelected from both being true.
     */
    private boolean selected;
    private boolean cidSelected;
    private boolean manager1Selected;
    private boolean manager2Selected;
    private boolean cashierSelected;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this node. setMidLevelModels
     * stores the given list as it is.
     */
    public List<MidLevelModel> getMidLevelModels() {
        return midLevelModels;
    }

    public void setMidLevelModels(List<MidLevelModel> midLevelModels) {
        this.midLevelModels = midLevelModels;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getCidSelected() {
        return cidSelected;
    }

    public void setCidSelected(boolean cidSelected) {
        this.cidSelected = cidSelected;
    }

    public boolean getManager1Selected() {
        return manager1Selected;
    }

    public void setManager1Selected(boolean manager1Selected) {
        this.manager1Selected = manager1Selected;
    }

    public boolean getManager2Selected() {
        return manager2Selected;
    }

    public void setManager2Selected(boolean manager2Selected) {
        this.manager2Selected = manager2Selected;
    }

    public boolean getCashierSelected() {
        return cashierSelected;
    }

    public void setCashierSelected(boolean cashierSelected) {
        this.cashierSelected = cashierSelected;
    }
}
