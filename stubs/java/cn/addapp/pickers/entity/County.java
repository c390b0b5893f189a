// Stand-in for AndroidPicker (cn.addapp.pickers), written for this app: only the members it calls.
package cn.addapp.pickers.entity;

/**
 * A county (district) of a City.
 */
public class County {
    private String areaName;

    public County(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
