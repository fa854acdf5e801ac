package com.dorbedex.app.ledevicepicker;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * A titled group of the devices found by the scan.
 */
public class Category extends ExpandableGroup<DorbedexDevices> {

    public Category(String title, List<DorbedexDevices> items) {
        super(title, items);
    }
}
