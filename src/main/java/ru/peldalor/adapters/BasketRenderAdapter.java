/*
 * Renders basket rows in a RecyclerView, where each BasketRenderModel is either a product line or
 * a summary, chosen by isSummary, and each kind has its own layout and holder. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all branch on that same flag, so a summary model is
 * bound to a SumViewHolder. Nothing here changes the basket: taps on add or delete and changes of
 * the bonus checkbox are posted to the default EventBus. New state comes back through setDataSet,
 * which replaces the list and rebinds every row.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.graphics.Paint;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.peldalor.R;
import ru.peldalor.events.BasketItemEvent;
import ru.peldalor.events.UseBonusEvent;
import ru.peldalor.models.BasketRenderModel;
import ru.peldalor.utils.Helper;

public class BasketRenderAdapter extends RecyclerView.Adapter<BasketRenderAdapter.ViewHolder> {

    /**
     * Rows in display order; click handlers read it at tap time by adapter position.
     */
    private List<BasketRenderModel> dataSet;
    private Context context;

    /**
     * View type ids returned by getItemViewType and read back in onCreateViewHolder to pick layout
     * and holder.
     */
    private static int TYPE_ITEM = 0;
    private static int TYPE_SUMMARY = 1;

    public BasketRenderAdapter(Context context, List<BasketRenderModel> dataSet) {
        this.dataSet = dataSet;
        this.context = context;
    }

    /**
     * Replaces the whole list and rebinds every row, which also resets any spinner an earlier add
     * or delete tap left showing.
     */
    public void setDataSet(List<BasketRenderModel> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        BasketRenderModel item = dataSet.get(position);
        return (item.isSummary) ? TYPE_SUMMARY : TYPE_ITEM;
    }

    @Override
    public BasketRenderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_SUMMARY ? R.layout.item_basket_summary : R.layout.item_basket, parent, false);

        return viewType == TYPE_SUMMARY ? new SumViewHolder(v) : new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        BasketRenderModel item = dataSet.get(position);

        // The casts in this branch match the holder because getItemViewType chose it from the same
        // isSummary flag.
        if (item.isSummary) {

            ((SumViewHolder) holder).valueSum.setText(Helper.formatCurrency(context.getResources().getString(R.string.currency), item.sum));

            // The discount label and value show only for a positive discount; zero hides both.
            if (item.discount > 0) {
                ((SumViewHolder) holder).valueDiscount.setText(Helper.formatCurrency(context.getResources().getString(R.string.currency), item.discount));
                ((SumViewHolder) holder).valueDiscount.setVisibility(View.VISIBLE);
                ((SumViewHolder) holder).textDiscount.setVisibility(View.VISIBLE);
            } else {
                ((SumViewHolder) holder).valueDiscount.setVisibility(View.GONE);
                ((SumViewHolder) holder).textDiscount.setVisibility(View.GONE);
            }

            // The bonus block shows only when a bonus is available, and its count row only when
            // useBonus is set.
            if (item.bonusAvailable) {
                ((SumViewHolder) holder).wrapBonus.setVisibility(View.VISIBLE);
                if (item.useBonus) {
                    ((SumViewHolder) holder).wrapBonusCount.setVisibility(View.VISIBLE);
                    ((SumViewHolder) holder).bonusCount.setText(String.valueOf(item.bonusCount));
                    ((SumViewHolder) holder).useBonus.setChecked(true);
                } else {
                    ((SumViewHolder) holder).wrapBonusCount.setVisibility(View.GONE);
                    ((SumViewHolder) holder).useBonus.setChecked(false);
                }
            } else {
                ((SumViewHolder) holder).wrapBonus.setVisibility(View.GONE);
            }
        } else {

            ((ItemViewHolder) holder).title.setText(item.title.toUpperCase());

            ((ItemViewHolder) holder).priceOld.setPaintFlags(((ItemViewHolder) holder).price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // Old price shows struck through only if it is set and differs: old 500 with price 450
            // shows 500, old 450 with price 450 hides it.
            if (item.old_price > 0 && item.old_price != item.price) {
                ((ItemViewHolder) holder).priceOld.setText(Helper.formatCurrency(context.getResources().getString(R.string.currency), item.old_price));
                ((ItemViewHolder) holder).priceOld.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).priceOld.setVisibility(View.GONE);
            }

            // available == 0 hides add, price and count and shows the "no" text; the price check
            // below leaves such a row alone.
            if (item.available == 0) {
                ((ItemViewHolder) holder).btnAdd.setVisibility(View.INVISIBLE);
                ((ItemViewHolder) holder).textViewNo.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).price.setVisibility(View.GONE);
                ((ItemViewHolder) holder).count.setVisibility(View.GONE);
                ((ItemViewHolder) holder).free.setVisibility(View.GONE);
            } else {
                ((ItemViewHolder) holder).textViewNo.setVisibility(View.GONE);
                ((ItemViewHolder) holder).count.setVisibility(View.VISIBLE);
            }

            ((ItemViewHolder) holder).count.setText(String.valueOf(item.count));

            // Option text is shown only when non-empty; an empty string hides the line.
            if (!item.options.isEmpty()) {
                ((ItemViewHolder) holder).options.setText(item.options);
                ((ItemViewHolder) holder).options.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).options.setVisibility(View.GONE);
            }

            ((ItemViewHolder) holder).btnDelete.setVisibility(View.VISIBLE);
            ((ItemViewHolder) holder).progressBar.setVisibility(View.GONE);
            ((ItemViewHolder) holder).progressBarAdd.setVisibility(View.GONE);

            // Checked after availability, so a zero price shows the free label and hides add and
            // the old price even on an unavailable row; a nonzero price on an unavailable row
            // keeps the state set above.
            if (item.price == 0) {
                ((ItemViewHolder) holder).btnAdd.setVisibility(View.INVISIBLE);
                ((ItemViewHolder) holder).price.setVisibility(View.GONE);
                ((ItemViewHolder) holder).free.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).priceOld.setVisibility(View.GONE);
            } else if (item.available != 0) {
                ((ItemViewHolder) holder).btnAdd.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).free.setVisibility(View.GONE);
                ((ItemViewHolder) holder).price.setText(Helper.formatCurrency(context.getResources().getString(R.string.currency), item.price));
                ((ItemViewHolder) holder).price.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Common base so onCreateViewHolder can return either holder under one type.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the summary row: totals, discount and the bonus checkbox.
     */
    protected class SumViewHolder extends ViewHolder {

        TextView textSum;
        TextView valueSum;
        TextView textDiscount;
        TextView valueDiscount;
        View wrapBonus;
        View wrapBonusCount;
        TextView bonusCount;
        AppCompatCheckBox useBonus;

        public SumViewHolder(View itemView) {
            super(itemView);
            textSum = (TextView) itemView.findViewById(R.id.textViewSum);
            valueSum = (TextView) itemView.findViewById(R.id.textValueSum);
            textDiscount = (TextView) itemView.findViewById(R.id.textViewDiscount);
            valueDiscount = (TextView) itemView.findViewById(R.id.textValueDiscount);
            wrapBonus = itemView.findViewById(R.id.wrapBonus);
            wrapBonusCount = itemView.findViewById(R.id.wrapBonusCount);
            bonusCount = (TextView) itemView.findViewById(R.id.bonusCount);
            useBonus = (AppCompatCheckBox) itemView.findViewById(R.id.useBonus);
            // Attached once per holder, not per bind. Only a state other than the row's posts, so
            // the bind's own setChecked posts nothing.
            useBonus.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The position check drops changes on a holder that is being removed or is not yet
                // bound.
                if (getAdapterPosition() != RecyclerView.NO_POSITION && isChecked != dataSet.get(getAdapterPosition()).useBonus)
                    EventBus.getDefault().post(new UseBonusEvent(isChecked));
            });
        }
    }

    /**
     * Holder for a product row, with its add and delete buttons wired once in the constructor.
     */
    protected class ItemViewHolder extends ViewHolder {

        public TextView title;
        public TextView options;
        public TextView price;
        public TextView priceOld;
        public TextView count;
        public View free;
        public View progressBar;
        public View progressBarAdd;
        public TextView textViewNo;
        public View btnDelete;
        public View btnAdd;

        public ItemViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            options = (TextView) itemView.findViewById(R.id.textViewOptions);
            price = (TextView) itemView.findViewById(R.id.textViewPrice);
            priceOld = (TextView) itemView.findViewById(R.id.textViewOldPrice);
            count = (TextView) itemView.findViewById(R.id.textViewCount);
            free = itemView.findViewById(R.id.textViewFree);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressBarAdd = itemView.findViewById(R.id.progressBarAdd);
            textViewNo = (TextView) itemView.findViewById(R.id.textViewNo);

            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener((view) -> {
                // A row that is being refreshed or is gone has no position: the tap is dropped.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The model is read at tap time, so it is the row as currently bound, not as it
                // was when the holder was made.
                BasketRenderModel item = dataSet.get(getAdapterPosition());
                // The button is swapped for a spinner until the next bind restores both; with the
                // button gone, a second tap cannot post again.
                btnDelete.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Delete posts the row with 1, and add below posts it with 0; that value is the
                // only difference between the two events.
                BasketItemEvent event = new BasketItemEvent(item, 1);
                EventBus.getDefault().post(event);
            });

            btnAdd = itemView.findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener((view) -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                BasketRenderModel item = dataSet.get(getAdapterPosition());
                // Same swap as delete, using the add button's own spinner.
                btnAdd.setVisibility(View.GONE);
                progressBarAdd.setVisibility(View.VISIBLE);
                BasketItemEvent event = new BasketItemEvent(item, 0);
                EventBus.getDefault().post(event);
            });
        }
    }
}
