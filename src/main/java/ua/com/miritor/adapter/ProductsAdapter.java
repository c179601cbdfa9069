/*
 * Binds a list of Products to list rows. getCount and getItem read straight from the list handed
 * to the constructor. getView fills the text views of R.layout.item_products from the product at a
 * position, and inflates a new row only when no recycled one is passed in.
 */
package ua.com.miritor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.miritor.R;
import ua.com.miritor.model.Products;

public class ProductsAdapter extends BaseAdapter{

    Context ctx;
    LayoutInflater lInflater;
    /**
     * This is the caller's list itself, not a copy, so edits to it show here once the adapter is
     * told the data changed.
     */
    ArrayList<Products> objects;

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    };

    /**
     * Package-private, so only code in this package can build the adapter; the inflater comes from
     * the context's system service.
     */
    ProductsAdapter(Context context, ArrayList<Products> products) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reusing convertView avoids inflating a row on every bind; every field is rewritten
        // below, so no old text survives on a recycled row.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_products, parent, false);
        }

        Products p = getProduct(position);

        ( (TextView) view.findViewById(R.id.tvModel)).setText(p.getModel());
        ( (TextView) view.findViewById(R.id.tvSku)).setText(p.getSku());
        ( (TextView) view.findViewById(R.id.tvManufacturer)).setText(p.getManufacturer());
        ( (TextView) view.findViewById(R.id.tvPrice)).setText(p.getPrice() + "");
        ( (TextView) view.findViewById(R.id.tvChip)).setText(p.getChip());
        ( (TextView) view.findViewById(R.id.tvCode)).setText(p.getCode());
        ( (TextView) view.findViewById(R.id.tvTech)).setText(p.getTech());

        return view;
    }


    /**
     * Casts getItem's Object back to Products for getView.
     */
    Products getProduct(int position) {
        return ((Products) getItem(position));
    }

    ArrayList<Products> getBox() {
        ArrayList<Products> box = new ArrayList<Products>();
        for (Products p : objects) {
        }
        return box;
    }

}
