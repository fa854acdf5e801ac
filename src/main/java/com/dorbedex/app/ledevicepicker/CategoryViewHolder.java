package com.dorbedex.app.ledevicepicker;

import android.view.View;
import android.widget.TextView;

import com.dorbedex.app.omnytraq.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * A category's row: its title, and an arrow that turns to point down once the category is shown expanded.
 */
public class CategoryViewHolder extends GroupViewHolder {

    private final TextView title;
    private final View arrow;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.category_title);
        arrow = itemView.findViewById(R.id.category_arrow);
    }

    public void bind(Category category) {
        title.setText(category.getTitle());
    }

    @Override
    public void expand() {
        arrow.setRotation(90);
    }
}
