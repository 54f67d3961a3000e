/*
 * A mutable node of the location tree below a city: a MID name, a list of terminal children that
 * starts empty, five flags and an int level. LocationFilterUtils.buildTree sets only the name and
 * adds terminals, so the flags start false and level starts at 0.
 */
package com.pelrorio.basemodule.filter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A MID (merchant id) under a city, with its terminals, in the location tree; the flags and the
 * level mark what a user holds there.
 */
public class MidLevelModel {
    private String midName;
    /**
     * The getter hands out this live list, and the tree build adds each terminal through it. The
     * setter replaces it with the caller's list.
     */
    private List<TerminalLevelModel> terminalLevelModels = new ArrayList<>();
    private boolean selected;
    /**
     * Level has no range check and defaults to 0. The flags below are independent of it and of
     * each other.
     */
    private int level;
    private boolean cidSelected;
    private boolean manager1Selected;
    private boolean manager2Selected;
    private boolean cashierSelected;

    public String getMidName() {
        return midName;
    }

    public void setMidName(String midName) {
        this.midName = midName;
    }

    public List<TerminalLevelModel> getTerminalLevelModels() {
        return terminalLevelModels;
    }

    public void setTerminalLevelModels(List<TerminalLevelModel> terminalLevelModels) {
        this.terminalLevelModels = terminalLevelModels;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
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
