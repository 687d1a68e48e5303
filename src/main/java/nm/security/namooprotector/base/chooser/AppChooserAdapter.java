/*
 * RecyclerView adapter that shows a list of AppItem entries, inflating one appchooser_list row per
 * holder. Binding copies each item's label, package name, icon and state-icon visibility into the
 * row. The constructor keeps the caller's list reference, so callers that change the list must
 * notify the adapter themselves.
 */
package nm.security.namooprotector.base.chooser;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.ActivationManager;

public class AppChooserAdapter extends RecyclerView.Adapter {

    /**
     * getItemCount reads this list's size directly, so it must not be null.
     */
    public List<AppItem> items;

    public AppChooserAdapter(List<AppItem> items){
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed along but createHolder ignores it, so every row uses the same layout.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder.
        bindHolder((ItemHolder) holder, position);
    }

    public void bindHolder(ItemHolder holder, int position) {
        AppItem item = items.get(position);

        holder.nameView.setText(item.label);
        holder.packageView.setText(item.packageName);
        holder.iconView.setImageDrawable(item.icon);

        // item.visibility goes straight to setVisibility, so it must be a View visibility constant
        // such as VISIBLE or GONE.
        holder.stateView.setVisibility(item.visibility);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        protected ActivationManager store;

        protected LinearLayout background;
        protected TextView nameView;
        protected TextView packageView;
        public ImageView iconView;
        public ImageView stateView;

        /**
         * Row views are looked up once here, so binding does not repeat findViewById for each row.
         */
        public ItemHolder(View v) {
            super(v);
            store = new ActivationManager(v.getContext());
            background = v.findViewById(R.id.appchooser_list_background);
            nameView = v.findViewById(R.id.appchooser_list_name);
            packageView = v.findViewById(R.id.appchooser_list_package);
            iconView = v.findViewById(R.id.appchooser_list_icon);
            stateView = v.findViewById(R.id.appchooser_list_state);
        }
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still gives the row its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.appchooser_list, parent, false);
        return new ItemHolder(v);
    }
}
