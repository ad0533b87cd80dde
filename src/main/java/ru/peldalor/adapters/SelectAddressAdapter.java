/*
 * Lists a client's saved addresses and reports a tapped one through SelectAddressListener. Each
 * row shows the composed street line, the city and, for the default address only, a primary mark.
 * The listener is checked when a row is tapped, so it may be set after the rows are bound.
 */
package ru.peldalor.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.peldalor.R;
import ru.peldalor.models.ClientJsonModel;

public class SelectAddressAdapter extends RecyclerView.Adapter<SelectAddressAdapter.ViewHolder> {

    private List<ClientJsonModel.Address> dataSet;
    private SelectAddressListener selectAddressListener;

    public void setSelectAddressListener(SelectAddressListener selectAddressListener) {
        this.selectAddressListener = selectAddressListener;
    }

    public SelectAddressAdapter(List<ClientJsonModel.Address> dataSet) {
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
                .inflate(R.layout.item_select_address, parent, false);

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
        // The list must not be null; getItemCount and binding both read it directly.
        final ClientJsonModel.Address item = dataSet.get(position);

        // Parts are joined as "street, house apart floor entrance": street "Main", house "5",
        // apart "12", floor "3" and entrance "1" give "Main, 5 12 3 1". Empty parts still leave
        // their separating spaces.
        holder.address.setText(item.street_name + ", " + item.house_name + " " + item.address_apart + " " + item.address_floor + " " + item.address_entr);
        holder.city.setText(item.location_name);
        // The mark shows only when def equals 1; any other value hides it.
        holder.primary.setVisibility(item.def == 1 ? View.VISIBLE : View.GONE);

        // A new listener is set on each bind and captures the bound address, so a recycled row
        // reports the address it currently shows.
        holder.wrapAddress.setOnClickListener(v -> {
            if (selectAddressListener != null) {
                selectAddressListener.OnSelectAddress(item);
            }
        });
    }

    public interface SelectAddressListener {
        void OnSelectAddress(ClientJsonModel.Address address);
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

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView address, city;
        View primary;
        View wrapAddress;

        public ViewHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.textAddress);
            city = (TextView) itemView.findViewById(R.id.textCity);
            primary = itemView.findViewById(R.id.textMain);
            wrapAddress = itemView.findViewById(R.id.wrapAddress);
        }
    }
}
