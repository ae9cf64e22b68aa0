package com.lanlalix.call.domain;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The phone's build fields and its ROM's name and version.
 */
public class PhoneInfo {
    private String brand;
    private String model;
    private String manufacturer;
    private String osName;
    private String osVersion;

    /**
     * Compares the OS version with the given one part by part as numbers, so "3.2" < "4.0" <
     * "10.1". A missing part counts as 0, and so does a part that is not a number, such as
     * "unknown".
     */
    public int compareVersion(String version) {
        String[] mine = String.valueOf(osVersion).split("\\.");
        String[] other = String.valueOf(version).split("\\.");
        for (int i = 0; i < Math.max(mine.length, other.length); i++) {
            int a = i < mine.length ? NumberUtils.toInt(mine[i]) : 0;
            int b = i < other.length ? NumberUtils.toInt(other[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    public String getModel() {
        return model;
    }

    public String getOsName() {
        return osName;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
