// Stand-in for thoughtbot's expandablerecyclerview (not served here): groups and their children flattened into RecyclerView positions.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A group's row: a tap on it expands or collapses the group. */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onGroupClick(getAdapterPosition());
        }
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    public void expand() {
    }

    public interface OnGroupClickListener {
        void onGroupClick(int flatPos);
    }
}
