/*
 * Edits the quantity of one cart line, passed in by intent as "cartItemItem", and either saves a
 * new quantity or deletes the line. Lines are matched in the cart by item id and variation; saving
 * a quantity below 0.001 or deleting removes them, and then the inherited validateCart is called.
 * The overridden hooks read processing to decide which button to disable and relabel. cartIsValid
 * stores the cart in AppGlobal and closes. cartValidationResults does the same unless a result
 * names an item still in the cart, in which case it shows one toast and stays open.
 */
package com.taltevik.sale.activity.cart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.data.CartItemItem;
import com.taltevik.sale.data.CartValidationResultItem;

import java.util.ArrayList;

public class EditItemActivity extends CartBasicActivity {

    /**
     * Tags for the action under way; processing stays 0 until save or delete is first pressed.
     */
    private static final int PROCESSING_SAVE = 850;
    private static final int PROCESSING_DELETE = 851;

    private CartItemItem cartItemItem;
    private TextView itemNameText;
    private TextView itemVariationText;
    private EditText valueEdit;
    private Button saveButton;
    private Button deleteButton;

    private int processing = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout according to the Activity
        setContentView(R.layout.activity_edit_item);

        // Get the parameters passed by intent
        cartItemItem = (CartItemItem)getIntent().getExtras().getSerializable("cartItemItem");

        // Initialize UI elements
        itemNameText = findViewById(R.id.editItemItemNameText);
        itemVariationText = findViewById(R.id.editItemItemVariationText);
        valueEdit = findViewById(R.id.editItemQuantityEdit);
        saveButton = findViewById(R.id.editItemSaveButton);
        deleteButton = findViewById(R.id.editItemDeleteButton);

        // Set the locale
        String allowedDigits = "0123456789" + AppGlobal.getInstance().getDecimalPoint();
        // Accepts plain digits plus the locale's decimal separator, so a weight can be typed in
        // the user's own number format.
        valueEdit.setKeyListener(DigitsKeyListener.getInstance(allowedDigits));

        // Update UI
        itemNameText.setText(cartItemItem.getItemName());
        if (TextUtils.isEmpty(cartItemItem.getItemVariation())) itemVariationText.setVisibility(View.GONE);
        else itemVariationText.setText(cartItemItem.getItemVariation());
        // Weight items are flagged with the string "1"; any other value is treated as a
        // whole-number quantity.
        if (cartItemItem.getSellByWeight().equals("1")) {
            // setRawInputType changes only the keyboard type and keeps the digits listener set
            // above.
            valueEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // The quantity is shown with three decimals, the same precision used when it is parsed
        // back on save.
        valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(cartItemItem.getQuantity(), 3));
    }

    @Override
    protected void preValidate() {
        saveButton.setEnabled(false);
        deleteButton.setEnabled(false);
        // Any value other than the save tag, including the initial 0, relabels the delete button.
        if (processing == PROCESSING_SAVE) saveButton.setText(getString(R.string.saving));
        else deleteButton.setText(getString(R.string.deleting));
    }

    @Override
    protected void postValidate() {
        saveButton.setEnabled(true);
        deleteButton.setEnabled(true);
        if (processing == PROCESSING_SAVE) saveButton.setText(getString(R.string.save));
        else deleteButton.setText(getString(R.string.delete));
    }

    @Override
    protected void cartIsValid() {

        // Cart is fine
        // Save the changes and return
        AppGlobal.getInstance().setCart(currentCartItem);
        finish();
    }

    @Override
    protected void cartValidationResults(ArrayList<CartValidationResultItem> results) {

        // Cart is not fine
        // Notify the user
        for (CartValidationResultItem item: results) {
            // Only the first result that names an item found in the cart produces a toast and
            // stops here; codes other than these two, and results for items not in the cart, are
            // skipped.
            if (item.getCode().equals("ITEM_SUSPENDED")) {
                for (CartItemItem cartItem: currentCartItem.getDetails()) {
                    if (cartItem.getItemId().equals(item.getItemId())) {
                        Toast.makeText(getApplicationContext(), cartItem.getItemName() + getString(R.string.cart_item_not_available), Toast.LENGTH_LONG).show();
                        // Returning skips setCart, although currentCartItem has already been
                        // changed in memory by the save or delete press.
                        return;
                    }
                }
            } else if (item.getCode().equals("NOT_ENOUGH_STOCK")) {
                for (CartItemItem cartItem: currentCartItem.getDetails()) {
                    if (cartItem.getItemId().equals(item.getItemId())) {
                        // With no variation, the message leaves it out and uses the shorter format
                        // string with name and stock only.
                        if (TextUtils.isEmpty(item.getItemVariation())) {
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.cart_stock_warning_no_variation), cartItem.getItemName(), item.getStock()), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.cart_stock_warning), cartItem.getItemName(), item.getItemVariation(), item.getStock()), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
            }
        }

        // No result concerns an item in the cart: save the changes
        AppGlobal.getInstance().setCart(currentCartItem);
        finish();
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void increaseButtonPress(View v) {
        if (AppGlobal.isDouble(valueEdit.getText().toString())) {
            if (cartItemItem.getSellByWeight().equals("1")) {
                // Weight items step by half a unit, parsed and reprinted with three decimals; for
                // example, 1.25 becomes 1.75.
                double d = AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3) + 0.5;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(d, 3));
            } else {
                int i = Integer.valueOf(valueEdit.getText().toString());
                valueEdit.setText(String.valueOf(i + 1));
            }
        }
    }

    public void decreaseButtonPress(View v) {
        if (AppGlobal.isDouble(valueEdit.getText().toString())) {
            if (cartItemItem.getSellByWeight().equals("1")) {
                double d = AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3) - 0.5;
                // The value is clamped at zero: a weight of 0.3 would go to -0.2, so "0" is shown
                // instead.
                if (d < 0) valueEdit.setText("0");
                else valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(d, 3));
            } else {
                int i = Integer.valueOf(valueEdit.getText().toString());
                // Whole quantities stop at zero too, so pressing at 0 leaves "0".
                if (i - 1 < 0) valueEdit.setText("0");
                else valueEdit.setText(String.valueOf(i - 1));
            }
        }
    }

    public void saveButtonPress(View v) {
        // An empty field counts as zero, which the loop below treats as a request to remove the
        // line.
        if (TextUtils.isEmpty(valueEdit.getText().toString())) valueEdit.setText("0");
        if (AppGlobal.isDouble(valueEdit.getText().toString())) {
            for (CartItemItem item: currentCartItem.getDetails()) {
                // The same item may appear with different variations, so both the id and the
                // variation must match.
                if (item.getItemId().equals(cartItemItem.getItemId()) && item.getItemVariation().equals(cartItemItem.getItemVariation())) {
                    // If the quantity is zero, just delete the item instead
                    if (!(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3) >= 0.001)) {
                        // Anything under 0.001, the smallest step at three decimals, counts as
                        // zero and removes the line.
                        currentCartItem.getDetails().remove(item);
                        // The loop ends right after the removal so iteration does not continue
                        // over the changed list; when nothing is removed, every matching line gets
                        // the new quantity.
                        break;
                    }
                    else item.setQuantity(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                }
            }

            // The edited value is valid: save the value and return
            processing = PROCESSING_SAVE;
            // Validation runs even when no cart line matched, and processing is set first so the
            // hooks relabel the save button.
            validateCart();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.value_entered_not_valid), Toast.LENGTH_LONG).show();
        }
    }

    public void deleteButtonPress(View v) {

        // Confirm with the user
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.edit_note_are_you_sure_you_want_to_delete))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Walking backwards means removing index i shifts only entries already
                        // visited, so every matching line is removed.
                        for (int i = currentCartItem.getDetails().size() - 1; i >= 0; i--) {
                            CartItemItem item = currentCartItem.getDetails().get(i);
                            if (item.getItemId().equals(cartItemItem.getItemId()) && item.getItemVariation().equals(cartItemItem.getItemVariation())) {
                                currentCartItem.getDetails().remove(i);
                            }
                        }

                        // Validate the cart and see if it is valid, and save it on callback
                        processing = PROCESSING_DELETE;
                        // The cart is not stored here; storing happens in cartIsValid or
                        // cartValidationResults.
                        validateCart();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }
}
