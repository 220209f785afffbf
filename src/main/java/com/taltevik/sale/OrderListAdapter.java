/*
 * Binds OrderItem records to list rows showing a coloured status label, order time, amount in the
 * order's currency, id with customer name, an attachment icon and up to six product thumbnails.
 * Rows are inflated through the Activity's inflater, so the context passed in must be an Activity.
 * Their views are cached in an OrderViewHolder stored as the tag. Every bind resets status, icon
 * and thumbnail visibility before filling them, because a recycled row still carries the previous
 * order's state. A missing thumbnail starts a download whose success refreshes the whole adapter,
 * so getView runs again and reads the image from the cache.
 */
package com.taltevik.sale;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltevik.sale.data.OrderDetailItem;
import com.taltevik.sale.data.OrderItem;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OrderItem> mList;

    public OrderListAdapter(Context context, ArrayList<OrderItem> list) {
        this.context = context;
        this.mList = list;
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
        // The position is used as the id, so ids are not stable when orders are inserted or
        // removed.
        return i;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        final OrderViewHolder holder;
        if (convertView == null)
        {
            // The cast throws ClassCastException if the adapter was built with a context that is
            // not an Activity.
            convertView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.listview_order_cell, parent, false);
            holder = new OrderViewHolder();
            holder.statusText = convertView.findViewById(R.id.orderCellStatusView);
            holder.dateText = convertView.findViewById(R.id.orderCellDateTimeView);
            holder.amountText = convertView.findViewById(R.id.orderCellAmountText);
            holder.idText = convertView.findViewById(R.id.orderCellIDView);
            holder.attachmentIcon = convertView.findViewById(R.id.orderCellAttachmentImageView);
            holder.thumbnailContainer = convertView.findViewById(R.id.orderCellThumbnailsContainer);
            holder.imageView1 = convertView.findViewById(R.id.orderCellThumbnailImageView1);
            holder.imageView2 = convertView.findViewById(R.id.orderCellThumbnailImageView2);
            holder.imageView3 = convertView.findViewById(R.id.orderCellThumbnailImageView3);
            holder.imageView4 = convertView.findViewById(R.id.orderCellThumbnailImageView4);
            holder.imageView5 = convertView.findViewById(R.id.orderCellThumbnailImageView5);
            holder.imageView6 = convertView.findViewById(R.id.orderCellThumbnailImageView6);

            convertView.setTag(holder);
        }
        else
        {
            holder = (OrderViewHolder)convertView.getTag();
        }
        final OrderItem item = (OrderItem)getItem(i);

        // The unknown text on blue stays for any status not matched below. Matches are exact and
        // case sensitive.
        holder.statusText.setText(context.getString(R.string.unknown));
        holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppBlue));
        if(item.getStatus().equals("PAID"))
        {
            holder.statusText.setText(context.getString(R.string.order_status_value_paid));
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppRed));
        }
        else if(item.getStatus().equals("UNPAID"))
        {
            holder.statusText.setText(context.getString(R.string.order_status_value_unpaid));
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppOrange));
        }
        else if(item.getStatus().equals("CANCELED"))
        {
            holder.statusText.setText(context.getString(R.string.order_status_value_cancel));
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppGrey));
        }
        else if(item.getStatus().equals("COMPLETED"))
        {
            holder.statusText.setText(context.getString(R.string.order_status_value_completed));
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppGreen));
        }
        else if(item.getStatus().equals("PLACED"))
        {
            holder.statusText.setText(context.getString(R.string.order_status_value_placed));
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppBlue));
        }
        else if(item.getStatus().equals("REFUNDED"))
        {
            holder.statusText.setText(context.getString(R.string.order_status_value_refunded));
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorAppRed));
        }

        holder.dateText.setText(item.getOrderTime());
        holder.amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(item.getOrderCurrency(), item.getAmount()));
        holder.idText.setText(this.context.getString(R.string.id_text)+"#"+item.getOrderId()+"     "+item.getCustomerName());

        // The icon is shown when the order has at least one attachment, and removed from layout
        // otherwise.
        if(item.getAttachments().size() > 0)
        {
            holder.attachmentIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.attachmentIcon.setVisibility(View.GONE);
        }

        // Everything is hidden first, and only cached thumbnails are shown again below. Without
        // this, a recycled row would keep the slots of an earlier order.
        holder.thumbnailContainer.setVisibility(View.GONE);
        holder.imageView1.setVisibility(View.GONE);
        holder.imageView2.setVisibility(View.GONE);
        holder.imageView3.setVisibility(View.GONE);
        holder.imageView4.setVisibility(View.GONE);
        holder.imageView5.setVisibility(View.GONE);
        holder.imageView6.setVisibility(View.GONE);

        // A 1-based slot counter that only counts details with a thumbnail name.
        int dindex=0;
        for(OrderDetailItem oi: item.getOrderDetails())
        {
            if(!TextUtils.isEmpty(oi.getItemThumbnail())) {
                // The container appears as soon as any detail names a thumbnail, even if none of
                // the images is cached yet.
                holder.thumbnailContainer.setVisibility(View.VISIBLE);
                // The counter advances even when the image is still downloading, so that slot
                // stays hidden. For example, if detail one is cached, two is downloading and three
                // is cached, slots 1 and 3 show and slot 2 stays hidden. Thumbnails past the sixth
                // get no slot.
                dindex++;
                Bitmap dImage = ImageManager.getInstance().localExtraSmallItemImageBitmapFromCache(oi.getItemThumbnail());
                if (dImage == null) {
                    //Download image
                    ImageManager.getInstance().downloadItemImage(oi.getItemThumbnail(), ImageManager.ImageSize.ImageSizeSmall, new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String status) {
                            if (status.equals("SUCCESS")) {
                                // The refresh rebinds every visible row, not just this one.
                                OrderListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });
                }
                else {
                    if(dindex == 1) {
                        holder.imageView1.setImageBitmap(dImage);
                        holder.imageView1.setVisibility(View.VISIBLE);
                    }
                    else if(dindex == 2) {
                        holder.imageView2.setImageBitmap(dImage);
                        holder.imageView2.setVisibility(View.VISIBLE);
                    }
                    else if(dindex == 3) {
                        holder.imageView3.setImageBitmap(dImage);
                        holder.imageView3.setVisibility(View.VISIBLE);
                    }
                    else if(dindex == 4) {
                        holder.imageView4.setImageBitmap(dImage);
                        holder.imageView4.setVisibility(View.VISIBLE);
                    }
                    else if(dindex == 5) {
                        holder.imageView5.setImageBitmap(dImage);
                        holder.imageView5.setVisibility(View.VISIBLE);
                    }
                    else if(dindex == 6) {
                        holder.imageView6.setImageBitmap(dImage);
                        holder.imageView6.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return  convertView;
    }

    public class OrderViewHolder {
        public TextView statusText;
        public TextView dateText;
        public TextView amountText;
        public TextView idText;
        public ImageView attachmentIcon;
        public LinearLayout thumbnailContainer;
        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public ImageView imageView4;
        public ImageView imageView5;
        public ImageView imageView6;
    }
}
