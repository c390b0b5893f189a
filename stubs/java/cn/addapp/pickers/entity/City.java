// Stand-in for AndroidPicker (cn.addapp.pickers), written for this app: only the members it calls.
package cn.addapp.pickers.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A city of a Province, with its counties.
 */
public class City {
    private String areaName;
    private List<County> counties;

    public City(String areaName, List<County> counties) {
        this.areaName = areaName;
        this.counties = counties;
    }

    public String getAreaName() {
        return areaName;
    }

    /** Never null: a city without counties gives an empty list. */
    public List<County> getCounties() {
        if (counties == null) {
            counties = new ArrayList<>();
        }
        return counties;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
