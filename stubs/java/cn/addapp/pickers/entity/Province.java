// Stand-in for AndroidPicker (cn.addapp.pickers), written for this app: only the members it calls.
package cn.addapp.pickers.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A province with its cities.
 */
public class Province {
    private String areaName;
    private List<City> cities;

    public Province(String areaName, List<City> cities) {
        this.areaName = areaName;
        this.cities = cities;
    }

    public String getAreaName() {
        return areaName;
    }

    /** Never null: a province without cities gives an empty list. */
    public List<City> getCities() {
        if (cities == null) {
            cities = new ArrayList<>();
        }
        return cities;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
