package at.solmebex.amoledplayer.player.adapter.dialogoption;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.DialogOption;

import java.util.ArrayList;

/**
 * Adapter for a list of dialog options, each with a title, a description and its own click action.
 */
public class DialogOptionsRecyclerAdapter extends RecyclerView.Adapter<DialogOptionsRecyclerAdapter.ViewHolder> {

    private Activity controlActivity;
    private ArrayList<DialogOption> dialogOptions;

    public DialogOptionsRecyclerAdapter(ArrayList<DialogOption> dialogOptions, Activity controlActivity) {
        this.dialogOptions = dialogOptions;
        this.controlActivity = controlActivity;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public View optionItem;
        public TextView tvOption;
        public TextView tvDescription;
        public LinearLayout ll_seperator;
        public ViewHolder(LinearLayout optionLay) {
            super(optionLay);
            mainLayout = optionLay;
            optionItem = optionLay.findViewById(R.id.optionItem);
            tvOption = (TextView) optionLay.findViewById(R.id.tv_option);
            tvDescription = (TextView) optionLay.findViewById(R.id.tv_optionDescription);
            ll_seperator = (LinearLayout) optionLay.findViewById(R.id.ll_seperator);
        }
    }
    // Create new views (invoked by the layout manager)
    @Override
    public DialogOptionsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        // create a new view
        LinearLayout optionLay = (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_option, parent, false);
        DialogOptionsRecyclerAdapter.ViewHolder vh = new DialogOptionsRecyclerAdapter.ViewHolder(optionLay);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DialogOptionsRecyclerAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final DialogOption currOpt = dialogOptions.get(position);

        // A null option keeps its position but is collapsed to nothing.
        if (currOpt == null) {
            holder.mainLayout.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);

            // no separator below the last option
            if (((position+1)) == dialogOptions.size()) {
                // With a single option, position 0 is also the last, so no separator is shown at
                // all.
                holder.ll_seperator.setVisibility(View.GONE);
            } else {
                holder.ll_seperator.setVisibility(View.VISIBLE);
            }
            holder.tvOption.setText(currOpt.getOption());
            holder.tvDescription.setText(currOpt.getDesc());
            holder.tvDescription.setVisibility(View.GONE);
            // The click behaviour comes from the option itself, so the adapter has no knowledge of
            // what each option does.
            holder.optionItem.setOnClickListener(currOpt.getAction());
            holder.optionItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long press reveals the description; each bind hides it again.
                    holder.tvDescription.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dialogOptions.size();
    }

}
