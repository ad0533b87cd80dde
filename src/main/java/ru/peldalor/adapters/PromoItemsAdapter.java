/*
 * Shows PromoJsonModel promotions as cards with a title, preview text and an optional picture, and
 * opens DocActivity when a card is tapped. onBindViewHolder copies each promo's caption and type
 * into the holder. The click handler, set once in the holder constructor, reads those fields and
 * the shown title to build the Intent, so a recycled card opens the promo it is currently bound
 * to.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import ru.peldalor.DocActivity;
import ru.peldalor.R;
import ru.peldalor.models.PromoJsonModel;

public class PromoItemsAdapter extends RecyclerView.Adapter<PromoItemsAdapter.ViewHolder> {

    private List<PromoJsonModel> dataSet;
    private Context context;

    public PromoItemsAdapter(Context context, List<PromoJsonModel> dataSet) {
        this.context = context;
        this.dataSet = dataSet;
    }

    /**
     * инфлейт макета
     *
     * @param parent   группа родительского макета
     * @param viewType личный ид в случае более одного макета для ViewHolder
     * @return ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promo, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Заполнение макета данными
     *
     * @param holder   холдер
     * @param position позиция
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PromoJsonModel item = dataSet.get(position);

        // Stored for onClick, which runs later and has no access to the bound model.
        holder.caption = item.getCaption();
        holder.type = item.getType();

        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getPreview());

        // Skips the load when the URL is null, empty or the literal text "null".
        if (item.getImg() != null && !item.getImg().isEmpty() && !item.getImg().equals("null")) {
            Glide.with(context)
                    .load(item.getImg())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.image);
        } else {
            // A recycled card drops the earlier promo's picture and its pending load.
            Glide.clear(holder.image);
            holder.image.setImageDrawable(null);
        }
    }

    /**
     * Возвращает количество объектов в списке
     *
     * @return количество объектов
     */
    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Non-static so onClick can reach the adapter's context to build and start the Intent.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView desc;
        ImageView image;
        String caption, type;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textTitle);
            desc = (TextView) itemView.findViewById(R.id.textDesc);
            image = (ImageView) itemView.findViewById(R.id.image);
            // Set once per holder; each later bind only changes the fields this listener reads.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Extras: the title as currently displayed, the bound caption and type, and a fixed id
            // of 1.
            Intent i = new Intent(context, DocActivity.class);
            i.putExtra("title", title.getText());
            i.putExtra("caption", caption);
            i.putExtra("type", type);
            i.putExtra("id", 1);
            context.startActivity(i);
        }
    }
}
