/*
 * Lets the user set a cart discount either by typing an amount or by entering a voucher code, and
 * sends each change through the validation cycle inherited from CartBasicActivity. The active mode
 * is not held in a field: it is the text of discountMethodText, compared against the two string
 * resources by refreshUI, cartIsValid and cartValidationResults. The context menu only changes
 * that label. The shared currentCartItem is modified only by the save and use-voucher handlers,
 * which then call validateCart. The result is copied into AppGlobal's cart only after validation
 * reports back.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.data.CartValidationResultItem;

import java.util.ArrayList;

public class CartDiscountActivity extends CartBasicActivity {
	private TextView discountMethodText;
	private LinearLayout manualView, voucherView;
	private EditText discountEdit, voucherEdit, voucherDiscountEdit;
	private Button saveButton, useButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cart_discount);
		
		discountMethodText = findViewById(R.id.cartDiscountMethodText);
		manualView = findViewById(R.id.cartDiscountManualSection);
		voucherView = findViewById(R.id.cartDiscountVoucherSection);
		discountEdit = findViewById(R.id.cartDiscountEdit);
		saveButton = findViewById(R.id.cartDiscountSaveButton);
		voucherEdit = findViewById(R.id.cartDiscountVoucherCodeEdit);
		useButton = findViewById(R.id.cartDiscountApplyVoucherButton);
		voucherDiscountEdit = findViewById(R.id.cartDiscountVoucherDiscountEdit);
		// Allows only digits, a minus sign and the locale's decimal separator. Text such as "1-2"
		// can still be typed, which is why saveButtonPress checks isDouble before parsing.
		discountEdit.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + AppGlobal.getInstance().getDecimalPoint()));
		voucherDiscountEdit.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + AppGlobal.getInstance().getDecimalPoint()));
		
		// A cart that already carries a voucher code opens in voucher mode; otherwise it opens in
		// manual mode.
		if (TextUtils.isEmpty(currentCartItem.getVoucherCode())) {
			discountMethodText.setText(this.getString(R.string.cart_manually_enter));
		} else {
			discountMethodText.setText(this.getString(R.string.cart_discount_use_voucher));
		}
		
		refreshUI();
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// All three entries share the anchor view's id, so onContextItemSelected tells them apart
    	// only by title.
    	menu.add(0, v.getId(), 0, getString(R.string.cart_manually_enter));
    	menu.add(0, v.getId(), 0, getString(R.string.cart_discount_use_voucher));
    	menu.add(0, v.getId(), 0, getString(R.string.back));
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// "Back" matches neither title and leaves the mode unchanged. refreshUI still runs and
    	// reloads the edit fields from currentCartItem, which discards any unsaved typing.
    	if (item.getTitle().equals(getString(R.string.cart_manually_enter))) {
    		discountMethodText.setText(this.getString(R.string.cart_manually_enter));
    	} else if (item.getTitle().equals(getString(R.string.cart_discount_use_voucher))) {
    		discountMethodText.setText(this.getString(R.string.cart_discount_use_voucher));
    	}
    	
		refreshUI();
		
    	return true;
    }
	
	@Override
    protected void preValidate() {
		// Disables both buttons and shows busy labels. postValidate reverses exactly these four
		// changes.
		saveButton.setEnabled(false);
		saveButton.setText(this.getString(R.string.saving));
		useButton.setEnabled(false);
		useButton.setText(this.getString(R.string.cart_discount_calculating));
	}

	@Override
    protected void postValidate() {
		saveButton.setEnabled(true);
		saveButton.setText(this.getString(R.string.save));
		useButton.setEnabled(true);
		useButton.setText(this.getString(R.string.cart_discount_use_voucher));
	}

	@Override
    protected void cartIsValid() {
		// Stores a clone, so later edits to currentCartItem do not reach the global cart until the
		// next successful validation. Manual mode closes the screen. Voucher mode stays open so
		// the discount can be shown in voucherDiscountEdit.
		AppGlobal.getInstance().setCart(currentCartItem.cloneItem());
		if (discountMethodText.getText().toString().equals(this.getString(R.string.cart_manually_enter))) {
			this.finish();
		} else {
			refreshUI();
		}
	}

	@Override
    protected void cartValidationResults(ArrayList<CartValidationResultItem> results) {
		// Only the first voucher-related code in the list is reported, and the method returns
		// without saving the cart. For example, [VOUCHER_EXPIRED, VOUCHER_MINIMUM_PURCHASE] shows
		// only the expired toast. Codes not listed here are ignored, and the cart is saved as in
		// cartIsValid.
		for (CartValidationResultItem item : results) {
        	if (item.getCode().equals("VOUCHER_NOT_FOUND")) {
        		Toast.makeText(getApplicationContext(), this.getString(R.string.cart_voucher_not_found), Toast.LENGTH_LONG).show();
        		return;
        	} else if (item.getCode().equals("VOUCHER_EXPIRED")) {
        		Toast.makeText(getApplicationContext(), this.getString(R.string.cart_voucher_expired), Toast.LENGTH_LONG).show();
        		return;
        	} else if (item.getCode().equals("VOUCHER_OUT_OF_STOCK")) {
        		Toast.makeText(getApplicationContext(), this.getString(R.string.cart_voucher_out_stock), Toast.LENGTH_LONG).show();
        		return;
        	} else if (item.getCode().equals("VOUCHER_CURRENCY_NOT_MATCH")) {
        		Toast.makeText(getApplicationContext(), this.getString(R.string.cart_voucher_currency_not_match), Toast.LENGTH_LONG).show();
        		return;
        	} else if (item.getCode().equals("VOUCHER_MINIMUM_PURCHASE")) {
        		Toast.makeText(getApplicationContext(), String.format(this.getString(R.string.cart_voucher_min_purchase), AppGlobal.getLocalizedPriceWithCurrencySymbol(item.getMinimumPurchase())), Toast.LENGTH_LONG).show();
        		return;
        	}
        }
		
		AppGlobal.getInstance().setCart(currentCartItem.cloneItem());
		if (discountMethodText.getText().toString().equals(this.getString(R.string.cart_manually_enter))) {
			this.finish();
		} else {
			refreshUI();
		}
	}
	
	/**
	 * Shows one section, chosen by the label text, and fills it from currentCartItem. The discount
	 * is formatted to two decimals.
	 */
	private void refreshUI() {
		if (discountMethodText.getText().toString().equals(this.getString(R.string.cart_manually_enter))) {
			voucherView.setVisibility(View.GONE);
			manualView.setVisibility(View.VISIBLE);
			discountEdit.setText(AppGlobal.getLocalizedStringFromDouble(currentCartItem.getDiscount(), 2));
		} else {
			voucherView.setVisibility(View.VISIBLE);
			manualView.setVisibility(View.GONE);
			voucherEdit.setText(currentCartItem.getVoucherCode());
			voucherDiscountEdit.setText(AppGlobal.getLocalizedStringFromDouble(currentCartItem.getDiscount(), 2));
		}
	}
	
	public void backButtonPress(View v) {
		this.finish();
	}
	
	public void discountMethodPress(View v) {
		// registerForContextMenu is what routes the menu to onCreateContextMenu. Unregistering
		// straight after opening keeps a long-press on the view from opening the menu again.
		registerForContextMenu(v);
    	openContextMenu(v);
    	unregisterForContextMenu(v);
	}
	
	public void useVoucherButtonPress(View v) {
		AppGlobal.dismissKeyboard(this, voucherEdit);
		currentCartItem.setVoucherCode(voucherEdit.getText().toString());
		
		// An empty code means the voucher is being removed, so the discount is cleared before
		// validating.
		if (TextUtils.isEmpty(currentCartItem.getVoucherCode())) {
			currentCartItem.setDiscount(0.0d);
		}
		
		validateCart();
	}
	
	public void saveButtonPress(View v) {
		// An empty field counts as a zero discount rather than an error.
		if (TextUtils.isEmpty(discountEdit.getText().toString())) {
			discountEdit.setText("0");
		}
		
		if (AppGlobal.isDouble(discountEdit.getText().toString())) {
			// Clearing the voucher code makes the typed amount replace any voucher discount.
			currentCartItem.setVoucherCode("");
			currentCartItem.setDiscount(AppGlobal.getDoubleFromLocalizedString(discountEdit.getText().toString(), 2));
			validateCart();
		} else {
			Toast.makeText(getApplicationContext(), this.getString(R.string.cart_the_discount_value_is_invalid), Toast.LENGTH_LONG).show();
		}
	}
}
