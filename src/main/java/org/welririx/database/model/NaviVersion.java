package org.welririx.database.model;

/** The version of the data in navi.db. */
public class NaviVersion {
    private String version;

    public NaviVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
