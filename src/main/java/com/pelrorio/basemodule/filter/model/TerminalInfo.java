/*
 * A mutable holder for one terminal's fields. LocationFilterUtils.terminals sets tid from the JSON
 * key, and cid, dba, city, mid and location with optString, so a missing key gives an empty
 * string. It does not set address, companyName or role, so those stay null for the terminals it
 * builds.
 */
package com.pelrorio.basemodule.filter.model;

/** One terminal of the status answer's terminal info, with the user's role on it. */
public class TerminalInfo {
    /**
     * The tid is the key of this terminal's object in the status answer, so within one parsed
     * answer no two terminals share a tid.
     */
    private String tid;
    private String city;
    private String location;
    private String address;
    private String mid;
    private String cid;
    private String dba;
    private String companyName;
    private String role;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getDba() {
        return dba;
    }

    public void setDba(String dba) {
        this.dba = dba;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
