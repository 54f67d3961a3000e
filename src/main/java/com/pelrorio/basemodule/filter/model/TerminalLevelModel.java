/*
 * A mutable terminal node of the location tree, with value equality over all eight fields.
 * LocationFilterUtils.buildTree uses the no-argument constructor and sets only tid and
 * terminalName. The six-argument constructor sets every field except level and selected, which
 * start at 0 and false.
 */
package com.pelrorio.basemodule.filter.model;

import java.util.Objects;

/**
 * A terminal under a MID in the location tree; with a role, one of a user's assignments. Equal
 * when every field is.
 */
public class TerminalLevelModel {
    private String id;
    private String role;
    private String tid;
    private String status;
    private String terminalName;
    /** The role level it is chosen for: 0 manager1, 1 manager2, 3 cashier. */
    private int type;
    /**
     * Separate from type; it defaults to 0 and has no range check.
     */
    private int level;
    private boolean selected;

    public TerminalLevelModel() {
    }

    public TerminalLevelModel(String id, String role, String tid, String status, String terminalName, int type) {
        this.id = id;
        this.role = role;
        this.tid = tid;
        this.status = status;
        this.terminalName = terminalName;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Because selected and level take part in equals and hashCode, neither may change while the
     * model is in a HashSet or is a HashMap key. If one does, the model stays filed under its old
     * hash and lookups can miss it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TerminalLevelModel)) return false;
        TerminalLevelModel that = (TerminalLevelModel) o;
        // For example, two models alike in every field except that one has selected true are
        // unequal. Null strings on both sides count as equal through Objects.equals.
        return type == that.type && level == that.level && selected == that.selected
                && Objects.equals(id, that.id) && Objects.equals(role, that.role)
                && Objects.equals(tid, that.tid) && Objects.equals(status, that.status)
                && Objects.equals(terminalName, that.terminalName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, role, tid, status, terminalName, type, level, selected);
    }
}
