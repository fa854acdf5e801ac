/*
 * Adapts a list of expandable groups into a two-level list: each group is drawn as a category
 * header and each child as a device row. A tap on a device row travels from the child view holder,
 * through the anonymous OnDeviceSelectListener set in onCreateChildViewHolder, to
 * onDorbedexItemClickListener.sendDeviceInfo as that row's address string. The outer listener must
 * therefore be set before any row can be tapped.
 */
package com.dorbedex.app.ledevicepicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbedex.app.omnytraq.R;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class DorbedexDeviceAdapter extends
        ExpandableRecyclerViewAdapter<CategoryViewHolder, DorbedexDeviceViewHolder> {
    /**
     * Set through setOnDorbedexItemClickListener; the bridge created in onCreateChildViewHolder
     * dereferences it on every tap with no null check.
     */
    public onDorbedexItemClickListener onDorbedexItemClickListener;

    public DorbedexDeviceAdapter(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    public void setOnDorbedexItemClickListener(onDorbedexItemClickListener onDorbedexItemClickListener){
        this.onDorbedexItemClickListener = onDorbedexItemClickListener;
    }
    @Override
    public CategoryViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expandable_recyclerview_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public DorbedexDeviceViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expandable_recycler_view_dorbedex_devices, parent, false);
        DorbedexDeviceViewHolder dorbedexDeviceViewHolder = new DorbedexDeviceViewHolder(view);

        // Wired once per created holder, not per bind, so the same bridge serves whichever device
        // a recycled holder later shows.
        dorbedexDeviceViewHolder.setOnChildCheckedListener(new DorbedexDeviceViewHolder.OnDeviceSelectListener() {
            @Override
            public void sendAddress(String address) {
                onDorbedexItemClickListener.sendDeviceInfo(address);
            }
        });

        return dorbedexDeviceViewHolder;
    }

    @Override
    public void onBindChildViewHolder(DorbedexDeviceViewHolder holder, int flatPosition,
            ExpandableGroup group, int childIndex) {
        // Each group's items must be DorbedexDevices, or this cast throws.
        final DorbedexDevices devices = (DorbedexDevices) group.getItems().get(childIndex);
        holder.bind(devices);
    }

    @Override
    public void onBindGroupViewHolder(CategoryViewHolder holder, int flatPosition,
            ExpandableGroup group) {
        holder.bind((Category) group);
        // expand() runs on every group bind, not only when the user taps a header.
        holder.expand();
    }
    public interface onDorbedexItemClickListener{
        void sendDeviceInfo(String address);
    }
}
