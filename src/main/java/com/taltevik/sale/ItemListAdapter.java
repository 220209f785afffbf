/*
 * Binds a list of ItemItem records to reusable list rows that show a name, a thumbnail, a stock
 * figure and a price. getView inflates a row only when no recycled row is offered, and caches its
 * child views in a holder stored as the row's tag. Thumbnails are read from ImageManager's local
 * store. When one is missing, a download is started, and on success the whole adapter is told its
 * data changed, so getView runs again and finds the image locally. Stock and price text come from
 * two helpers that fold all variations into one value or a min-max range.
 */
package com.taltevik.sale;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltevik.sale.data.ItemItem;
import com.taltevik.sale.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Passed unchanged to AppGlobal for every price string this adapter builds.
     */
    private String currency;
    /**
     * Held by reference. getCount and getItem read it on each call, so edits made by the owner
     * show up after the list is refreshed.
     */
    private ArrayList<ItemItem> mList;

    public ItemListAdapter(Context context, ArrayList<ItemItem> list, String currency) {
        this.mList = list;
        this.context = context;
        this.currency = currency;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids stay tied to positions and do not follow items
        // when the list changes.
        return i;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        final ItemListItemHolder holder;

        if (convertView == null)
        {
            // A null convertView means the list has no recycled row to offer, so a new one is
            // inflated and its holder built once.
            LayoutInflater mInflater =
                    (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // attachToRoot is false because the list adds the returned row itself; the parent is
            // passed only so the row's layout params are resolved.
            convertView = mInflater.inflate(R.layout.listview_item_cell, parent, false);

            holder = new ItemListItemHolder();
            holder.itemNameLbl = convertView.findViewById(R.id.itemCellNameText);
            holder.priceLbl = convertView.findViewById(R.id.itemCellPriceText);
            holder.stockLbl = convertView.findViewById(R.id.itemCellStockText);
            holder.itemThumbnailImageView = convertView.findViewById(R.id.itemCellThumbnailImageView);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ItemListItemHolder)convertView.getTag();
        }
        final ItemItem item = (ItemItem)getItem(i);

        // The default image is reset first because a recycled row may still show another item's
        // bitmap. It stays when the item has no thumbnail or while a download is pending.
        holder.itemThumbnailImageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.item_thumbnail_default));
        if (item.getThumbnail() != null && !item.getThumbnail().equals("")) {
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(item.getThumbnail(), ImageManager.ImageSize.ImageSizeSmall);
            // A null bitmap means the small image is not stored locally yet.
            if (bitmap == null) {
                //Download image
                ImageManager.getInstance().downloadItemImage(item.getThumbnail(), ImageManager.ImageSize.ImageSizeSmall, new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String status) {
                        // Only the exact status "SUCCESS" refreshes the list. Any other outcome
                        // leaves the default image in place.
                        if (status.equals("SUCCESS")) {
                            ItemListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
            else{
                holder.itemThumbnailImageView.setImageBitmap(bitmap);
            }
        }


        holder.itemNameLbl.setText(item.getItemName());
        holder.stockLbl.setText(this.context.getString(R.string.stock)+" "+getStockValue(item));
        holder.priceLbl.setText(getPriceValue(item));

        return  convertView;
    }

    /**
     * With variations, returns the lowest and highest variation stock as "min-max", or one value
     * when they are equal. For example, stocks 2, 5 and 3 give min 2 and max 5. Without
     * variations, the item's own stock is used.
     */
    private  String getStockValue(ItemItem item){
        if (item.getItemVariations().size() > 0) {
            ItemVariationItem variation = item.getItemVariations().get(0);
            double max_stock = variation.getStock();
            double min_stock = variation.getStock();
            for (int i = 0; i < item.getItemVariations().size(); i++) {
                ItemVariationItem vitem = item.getItemVariations().get(i);
                max_stock = Math.max(vitem.getStock(), max_stock);
                min_stock = Math.min(vitem.getStock(), min_stock);
            }
            // Exact double comparison: the range collapses only when every variation holds the
            // same stock.
            if (max_stock == min_stock) {
                return AppGlobal.getLocalizedStringFromDouble(max_stock, 3);
            }
            else {
                return AppGlobal.getLocalizedStringFromDouble(min_stock, 3) + "-" +AppGlobal.getLocalizedStringFromDouble(max_stock, 3);
            }
        }
        else {
            return AppGlobal.getLocalizedStringFromDouble(item.getStock(), 3);
        }
    }

    /**
     * Each variation's effective price is its on-sale price while its sale expiry date is after
     * today, and its regular price otherwise. For example, regular prices 10 and 12, with the
     * second on sale for 8, give min 8 and max 10, shown as "8 - 10" with the currency symbol.
     */
    private String getPriceValue(ItemItem item) {
        if (item.getItemVariations().size() > 0) {
            ItemVariationItem variation = item.getItemVariations().get(0);
            double ivPrice = variation.getPrice();
            if(AppGlobal.isDateAfterToday( variation.getOnSaleExpiryDate()))
            {
                ivPrice = variation.getOnSalePrice();
            }
            double max_price = ivPrice;
            double min_price = ivPrice;
            // Starts at 1 because the first variation already seeded min and max.
            for (int i = 1; i < item.getItemVariations().size(); i++) {
                ItemVariationItem vitem = item.getItemVariations().get(i);
                ivPrice = vitem.getPrice();
                if(AppGlobal.isDateAfterToday( vitem.getOnSaleExpiryDate()))
                {
                    ivPrice = vitem.getOnSalePrice();
                }
                max_price = Math.max(ivPrice, max_price);
                min_price = Math.min(ivPrice, min_price);
            }
            if (max_price == min_price) {
                return  AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, min_price);
            }
            else {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, min_price) +" - "+ AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, max_price);
            }
        }
        else {
            // Without variations, the price comes from the item itself.
            return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency,item.getCurrentPrice(""));
        }
    }

    public class ItemListItemHolder {
        public TextView itemNameLbl;
        public TextView priceLbl;
        public TextView stockLbl;
        public ImageView itemThumbnailImageView;
    }
}
