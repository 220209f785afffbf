/*
 * Shows one quantity row for each variation of the item passed in the "itemItem" extra, or a
 * single row with an empty variation when the item has none. The user steps or types quantities,
 * and save merges every positive quantity into a fresh clone of the shared cart. Each row keeps
 * its views and data in a CartAddItemItem, which is stored as the tag on its decrease and increase
 * buttons so the shared press handlers can find the row. Save runs the inherited validateCart, and
 * the hooks here toggle the save button and, on an acceptable result, store the server's cart
 * globally and finish with RESULT_OK. If no row has a quantity, the activity just finishes without
 * validating.
 */
package com.taltevik.sale.activity.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.data.CartItemItem;
import com.taltevik.sale.data.CartValidationResultItem;
import com.taltevik.sale.data.ItemItem;
import com.taltevik.sale.data.ItemVariationItem;

import java.util.ArrayList;

public class AddItemActivity extends CartBasicActivity {

    private TextView itemNameText;
    private Button saveButton;
    private LinearLayout addItemListContainer;
    private ItemItem itemItem;
    /**
     * One entry per displayed row, in display order; filled in onCreate and read back in
     * saveButtonPress.
     */
    private ArrayList<CartAddItemItem> addItemItems = new ArrayList<CartAddItemItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);

        // The launching intent must carry extras holding a Serializable ItemItem under "itemItem";
        // without extras getExtras() returns null and this line throws.
        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");
        itemNameText = findViewById(R.id.addItemNameText);
        saveButton = findViewById(R.id.addItemSaveButton);
        addItemListContainer = findViewById(R.id.addItemContentList);
        itemNameText.setText(itemItem.getItemName());
        // With variations, each row takes that variation's value and current price. Without any,
        // one row uses the variation "" and the item's price for "", so on save it merges only
        // with cart lines whose variation is also "".
        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                CartAddItemItem addItemItem = new CartAddItemItem();
                addItemItem.sellByWeight = itemItem.getSellByWeight();
                addItemItem.itemVariation = itemVariationItem.getVariationValue();
                addItemItem.price = itemVariationItem.getCurrentPrice();

                addItemItems.add(addItemItem);
            }
        } else {
            CartAddItemItem addItemItem = new CartAddItemItem();
            addItemItem.sellByWeight = itemItem.getSellByWeight();
            addItemItem.itemVariation = "";
            addItemItem.price = itemItem.getCurrentPrice("");

            addItemItems.add(addItemItem);
        }

        for (final CartAddItemItem addItemItem: addItemItems) {
            View addItemContainerView = getLayoutInflater().inflate(R.layout.view_add_item_view, addItemListContainer, false);

            addItemItem.variationLabel = addItemContainerView.findViewById(R.id.addItemVariationText);
            addItemItem.priceLabel = addItemContainerView.findViewById(R.id.addItemPriceText);
            addItemItem.decreaseButton = addItemContainerView.findViewById(R.id.addItemDecreaseButton);
            addItemItem.editText = addItemContainerView.findViewById(R.id.addItemQtyEdit);
            addItemItem.increaseButton = addItemContainerView.findViewById(R.id.addItemIncreaseButton);

            // An empty variation hides the label, so the single row of an item without variations
            // shows only the price and quantity.
            if (TextUtils.isEmpty(addItemItem.itemVariation)) {
                addItemItem.variationLabel.setVisibility(View.GONE);
            } else {
                addItemItem.variationLabel.setText(addItemItem.itemVariation);
                addItemItem.variationLabel.setVisibility(View.VISIBLE);
            }

            addItemItem.priceLabel.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(addItemItem.price));
            // The row object goes into the tag so decreaseButtonPress and increaseButtonPress can
            // work out which row was pressed from the View alone.
            addItemItem.decreaseButton.setTag(addItemItem);

            addItemItem.editText.setText("0");
            // Only the exact string "1" selects decimal entry; any other value gives integer-only
            // input. In decimal mode the key listener accepts digits plus the app's decimal point,
            // so no minus sign or grouping separator can be typed.
            if (addItemItem.sellByWeight.equals("1")) {
                // decimal
                addItemItem.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                addItemItem.editText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
            } else {
                // integer
                addItemItem.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            addItemItem.increaseButton.setTag(addItemItem);
            addItemListContainer.addView(addItemContainerView);
        }
    }

    /**
     * Inner holder pairing one row's views with its data; sellByWeight and itemVariation are
     * copied from the item so the handlers need nothing else.
     */
    public class CartAddItemItem {
        TextView variationLabel;
        TextView priceLabel;
        Button decreaseButton;
        EditText editText;
        Button increaseButton;
        String sellByWeight;
        String itemVariation;
        double price;
    }

    @Override
    protected void preValidate() {
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));
    }

    @Override
    protected void postValidate() {
        saveButton.setEnabled(true);
        saveButton.setText(getString(R.string.save));
    }

    @Override
    protected void cartIsValid() {
        // By this point validateCart has replaced currentCartItem with the cart parsed from the
        // server response, so the server's version becomes the global cart.
        AppGlobal.getInstance().setCart(currentCartItem);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void cartValidationResults(ArrayList<CartValidationResultItem> cartValidationResultItems) {
        // Only the first result that names an item present in the cart produces a toast, and then
        // the method returns without storing the cart, leaving the screen open. Other codes, and
        // results whose item id matches no cart line, are ignored. For example, NOT_ENOUGH_STOCK
        // with variation "Large" and stock 2 formats cart_stock_warning with the item name,
        // "Large" and 2.
        for (CartValidationResultItem cartValidationResultItem : cartValidationResultItems) {
            if (cartValidationResultItem.getCode().equals("ITEM_SUSPENDED")) {
                for (CartItemItem cartItemItem : currentCartItem.getDetails()) {
                    if (cartItemItem.getItemId().equals(cartValidationResultItem.getItemId())) {
                        Toast.makeText(getApplicationContext(), cartItemItem.getItemName() + getString(R.string.cart_item_not_available), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else if (cartValidationResultItem.getCode().equals("NOT_ENOUGH_STOCK")) {
                for (CartItemItem cartItemItem : currentCartItem.getDetails()) {
                    if (cartItemItem.getItemId().equals(cartValidationResultItem.getItemId())) {
                        if (TextUtils.isEmpty(cartValidationResultItem.getItemVariation())) {
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.cart_stock_warning_no_variation), cartItemItem.getItemName(), cartValidationResultItem.getStock()), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.cart_stock_warning), cartItemItem.getItemName(), cartValidationResultItem.getItemVariation(), cartValidationResultItem.getStock()), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
            }
        }

        // When no result blocked it, the returned cart is accepted just as a valid one would be.
        AppGlobal.getInstance().setCart(currentCartItem);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void decreaseButtonPress(View view) {
        CartAddItemItem addItemItem = (CartAddItemItem) view.getTag();

        // If the text does not parse as a number, the press does nothing.
        if (AppGlobal.isDouble(addItemItem.editText.getText().toString())) {
            if (addItemItem.sellByWeight.equals("1")) {
                // decimal
                double qty = AppGlobal.getDoubleFromLocalizedString(addItemItem.editText.getText().toString(), 3) - 0.5;
                if (qty < 0) {
                    addItemItem.editText.setText("0");
                } else {
                    addItemItem.editText.setText(AppGlobal.getLocalizedStringFromDouble(qty, 3));
                }
            } else {
                // integer
                int qty = Integer.valueOf(addItemItem.editText.getText().toString()) - 1;
                if (qty < 0) {
                    addItemItem.editText.setText("0");
                } else {
                    addItemItem.editText.setText(String.valueOf(qty));
                }
            }
        }
    }

    public void increaseButtonPress(View view) {
        CartAddItemItem addItemItem = (CartAddItemItem) view.getTag();

        if (AppGlobal.isDouble(addItemItem.editText.getText().toString())) {
            if (addItemItem.sellByWeight.equals("1")) {
                // decimal
                double qty = AppGlobal.getDoubleFromLocalizedString(addItemItem.editText.getText().toString(), 3) + 0.5;
                addItemItem.editText.setText(AppGlobal.getLocalizedStringFromDouble(qty, 3));
            } else {
                // integer
                int qty = Integer.valueOf(addItemItem.editText.getText().toString()) + 1;
                addItemItem.editText.setText(String.valueOf(qty));
            }
        }
    }

    public void saveButtonPress(View view) {
        // Each save starts again from a clone of the global cart. Without this, a retry after a
        // rejected validation would add the quantities on top of the earlier merged cart.
        currentCartItem = AppGlobal.getInstance().getCart().cloneItem();
        boolean hasQuantity = false;

        for (CartAddItemItem addItemItem : addItemItems) {
            // Empty fields and quantities below 0.001, parsed to 3 decimals, are skipped, so "0"
            // or "0.0004" adds nothing.
            if (!addItemItem.editText.getText().toString().equals("") && AppGlobal.getDoubleFromLocalizedString(addItemItem.editText.getText().toString(), 3) >= 0.001) {
                boolean added = false;
                // A cart line matches on item id plus the exact variation string. The loop does
                // not break, so every matching line gets the quantity; for example, a line at 2
                // plus a row of 1.5 becomes 3.5.
                for (CartItemItem cartItemItem : currentCartItem.getDetails()) {
                    if (itemItem.getItemId().equals(cartItemItem.getItemId()) && addItemItem.itemVariation.equals(cartItemItem.getItemVariation())) {
                        cartItemItem.setQuantity(cartItemItem.getQuantity() + AppGlobal.getDoubleFromLocalizedString(addItemItem.editText.getText().toString(), 3));
                        added = true;
                    }
                }

                // With no matching line, a new line is appended carrying only the id, variation
                // and quantity.
                if (!added) {
                    CartItemItem cartItemItem = new CartItemItem();
                    cartItemItem.setItemId(itemItem.getItemId());
                    cartItemItem.setItemVariation(addItemItem.itemVariation);
                    cartItemItem.setQuantity(AppGlobal.getDoubleFromLocalizedString(addItemItem.editText.getText().toString(), 3));

                    currentCartItem.getDetails().add(cartItemItem);
                }

                hasQuantity = true;
            }
        }

        if (hasQuantity) {
            validateCart();
        } else {
            // With nothing to add, the activity closes without calling setResult, so the caller
            // gets Android's default RESULT_CANCELED.
            finish();
        }
    }
}
