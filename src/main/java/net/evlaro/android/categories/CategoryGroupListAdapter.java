/*
 * Adapts a list of Category objects to ListView rows, each showing the category name in bold and
 * its icon loaded by Picasso. Rows are recycled: a new row is inflated and its ViewHolder is
 * stored in the view's tag, while a recycled row reuses the holder found in its tag.
 */
package net.evlaro.android.categories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Category;

public class CategoryGroupListAdapter extends BaseAdapter {
    private static final String logTag = CategoryGroupListAdapter.class.getName();

    private Context context;
    private List<Category> categories = new ArrayList<Category>();

    /**
     * Keeps the caller's list reference rather than copying into the default ArrayList. A null
     * list is allowed and reads as zero rows.
     */
    public CategoryGroupListAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        int count = 0;

        if (categories != null) {
            count = categories.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise it calls List.get, so an out-of-range
        // position throws IndexOutOfBoundsException. For example, position 0 on an empty list
        // gives null, which CategoriesFragment.onItemClick ignores.
        Object baseModel = null;
        if (categories != null && categories.size() > 0) {
            baseModel = categories.get(position);
        }

        return baseModel;
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = (Category) getItem(position);

        ViewHolder holder;

        // A null convertView means no row is available for reuse, so a new one is inflated and
        // given its holder through the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_group_list_row, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.categoryName.setText(category.getName());
        holder.categoryName.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // If loading throws an IllegalArgumentException, any pending load for the row is cancelled
        // and the default icon is shown.
        try {
        // The error drawable replaces the icon when the load fails, so a row never keeps a stale
        // icon from a recycled view in that case.
        Picasso.with(context).load(category.getCategoryIconUrl()).error(R.drawable.ic_categories_sd).into(holder.categoryIcon);
        } catch (IllegalArgumentException ignored) {
            Picasso.with(context).cancelRequest(holder.categoryIcon);
            holder.categoryIcon.setImageResource(R.drawable.ic_categories_sd);
        }

        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.category_icon)
        ImageView categoryIcon;
        @BindView(R.id.category_name)
        TextView categoryName;

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }

}
