/*
 * Shows one line of an order: name, price, quantity, variation, SKU and an optional image.
 * onCreate reads both the order and the line item from the intent extras, and the order supplies
 * the currency for the price. The image section is hidden when there is no thumbnail name.
 * Otherwise a locally stored bitmap is shown at once, or a download starts and its listener reads
 * the local bitmap again, swapping the loading text for the image.
 */
package com.taltevik.sale.activity.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.R;
import com.taltevik.sale.data.OrderDetailItem;
import com.taltevik.sale.data.OrderItem;

public class OrderDetailsItemActivity extends AppCompatActivity {

    private TextView nameText;
    private TextView priceText;
    private TextView quantityText;
    private TextView variationText;
    private TextView skuText;
    private LinearLayout imageSection;
    private TextView imageLoadingText;
    private ImageView imageView;

    /**
     * Used only for its currency when the price is formatted.
     */
    private OrderItem orderItem;
    /**
     * Read again inside the download callback to look up the same thumbnail.
     */
    private OrderDetailItem detailItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_item);

        // Both "orderItem" and "orderDetailItem" extras are required. If either is missing, the
        // later lines fail when they dereference it.
        Bundle bundle = getIntent().getExtras();
        orderItem = (OrderItem) bundle.getSerializable("orderItem");
        detailItem = (OrderDetailItem) bundle.getSerializable("orderDetailItem");

        nameText = findViewById(R.id.orderDetailsItemNameText);
        priceText = findViewById(R.id.orderDetailsItemPriceText);
        quantityText = findViewById(R.id.orderDetailsItemQuantityText);
        variationText = findViewById(R.id.orderDetailsItemVariationText);
        skuText = findViewById(R.id.orderDetailsItemSKUText);
        imageSection = findViewById(R.id.orderDetailsItemImageSection);
        imageLoadingText = findViewById(R.id.orderDetailsItemLoadingImageText);
        imageView = findViewById(R.id.orderDetailsItemImageView);

        nameText.setText(detailItem.getItemName());
        priceText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), detailItem.getPrice()));
        // The quantity is shown with three fraction digits, so fractional quantities are displayed
        // as well.
        quantityText.setText(AppGlobal.getLocalizedStringFromDouble(detailItem.getQuantity(), 3));

        // A null or empty variation is shown as "-" so the field is never blank.
        if(TextUtils.isEmpty(detailItem.getItemVariation())){
            variationText.setText("-");
        } else{
            variationText.setText(detailItem.getItemVariation());
        }

        skuText.setText(detailItem.getItemSKU());

        // Without a thumbnail name, the whole image section is hidden and no lookup or download
        // happens.
        if (TextUtils.isEmpty(detailItem.getItemThumbnail())){
            imageSection.setVisibility(View.GONE);
        } else{
            imageSection.setVisibility(View.VISIBLE);

            // The section starts with the loading text shown and the image hidden until a bitmap
            // is available.
            imageLoadingText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            Bitmap bmp = ImageManager.getInstance().localItemImageBitmap(detailItem.getItemThumbnail(), ImageManager.ImageSize.ImageSizeLarge);

            if (bmp == null){
                ImageManager.ImageDownloadListener imageDownloadListener = new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        // After a successful download the bitmap is looked up locally again. If
                        // the result is not "SUCCESS", or the lookup still returns null, the
                        // loading text stays in place.
                        if(result.equals("SUCCESS")){
                            Bitmap bmp = ImageManager.getInstance().localItemImageBitmap(detailItem.getItemThumbnail(), ImageManager.ImageSize.ImageSizeLarge);
                            if(bmp != null){
                                imageLoadingText.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(bmp);
                            }
                        }
                    }
                };
                ImageManager.getInstance().downloadItemImage(detailItem.getItemThumbnail(), ImageManager.ImageSize.ImageSizeLarge, imageDownloadListener);
            } else {
                // A locally available bitmap skips the download and is shown immediately.
                imageLoadingText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bmp);
            }
        }
    }

    public void backButtonPress(View view) {
        finish();
    }
}
