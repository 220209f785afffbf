/*
 * Lists an order's attachments as images, or shows a "no attachments" message when there are none.
 * onCreate reads the order from the "orderItem" extra and picks one of these two states. The inner
 * adapter builds each row. It shows a locally stored bitmap when ImageManager returns one.
 * Otherwise it starts a download, and a successful download calls notifyDataSetChanged, so the
 * rows are rebuilt and the local lookup runs again.
 */
package com.taltevik.sale.activity.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltevik.sale.ImageManager;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.OrderAttachmentItem;
import com.taltevik.sale.data.OrderItem;

import java.util.ArrayList;

public class OrderDetailsAttachmentActivity extends BasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView attachmentListView;
    private OrderDetailsAttachmentListAdapter attachmentListAdapter;

    /**
     * The order passed in, whose attachment list backs the adapter.
     */
    private OrderItem orderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_attachment);

        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        attachmentListView = findViewById(R.id.orderDetailsAttachmentListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderDetailsAttachmentContentContainer), getLayoutInflater());

        // With an empty list, the list view is hidden and the loading helper shows the message in
        // its place.
        if (orderItem.getAttachments().size() == 0) {
            attachmentListView.setVisibility(View.GONE);
            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.order_no_attachments), false);
        } else{
            attachmentListView.setVisibility(View.VISIBLE);
            loadingIndicatorHelper.hideLoadingIndicator();

            // The adapter keeps the list reference it receives, so the row count follows that
            // list.
            attachmentListAdapter = new OrderDetailsAttachmentListAdapter(orderItem.getAttachments());
            attachmentListView.setAdapter(attachmentListAdapter);
        }
    }


    public void backButtonPress(View view) {
        finish();
    }

    //region list adapter
    public class OrderDetailsAttachmentListAdapter extends BaseAdapter {
        private ArrayList<OrderAttachmentItem> mList;

        public OrderDetailsAttachmentListAdapter(ArrayList<OrderAttachmentItem> itemList) {
            mList = itemList;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * The row position is used as the item id, so ids are not stable if the list changes.
         */
        public long getItemId(int position) { return position;}

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row starts
            // in its inflated state with the loading text present.
            View contentView = getLayoutInflater().inflate(R.layout.listview_order_detail_attachment_cell, parent, false);
            TextView loadingTextView = contentView.findViewById(R.id.orderDetailAttachmentCellLoadingTextView);
            ImageView imageView = contentView.findViewById(R.id.orderDetailAttachmentCellImageView);

            OrderAttachmentItem attachmentItem = (OrderAttachmentItem)getItem(position);

            // A row whose filename is empty keeps its inflated state: no lookup and no download.
            if(!attachmentItem.getFilename().equals("")){
                Bitmap bmp = ImageManager.getInstance().localOrderImageBitmap(attachmentItem.getFilename(), ImageManager.ImageSize.ImageSizeLarge);

                // When no local bitmap is found, the image view is hidden and the loading text
                // stays until a later redraw finds one.
                if (bmp == null){
                    imageView.setVisibility(View.GONE);

                    ImageManager.ImageDownloadListener imageDownloadListener = new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String result) {
                            // Only a "SUCCESS" result triggers a redraw. Any other result leaves
                            // the row showing its loading text.
                            if(result.equals("SUCCESS")){
                                notifyDataSetChanged();
                            }
                        }
                    };
                    ImageManager.getInstance().downloadOrderImage(attachmentItem.getFilename(), ImageManager.ImageSize.ImageSizeLarge, imageDownloadListener);
                } else {
                    // A locally available bitmap is shown at once and the loading text is removed.
                    loadingTextView.setVisibility(View.GONE);
                    imageView.setImageBitmap(bmp);
                }
            }

            return contentView;
        }
    }
    //endregion
}
