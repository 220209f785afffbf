/*
 * Edits the cart's order comment, showing the current comment from currentCartItem and, on save,
 * writing the text straight into AppGlobal's cart without validation.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;

public class CartNoteActivity extends CartBasicActivity {
	private EditText contentEdit;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cart_note);
		
		contentEdit = findViewById(R.id.cartNoteEdit);
		contentEdit.setText(currentCartItem.getOrderComment());
	}
	
	public void backButtonPress(View v) {
		this.finish();
	}
	
	public void saveButtonPress(View v) {
		// Writes to the global cart, not to currentCartItem, so no validation round is needed.
		AppGlobal.getInstance().getCart().setOrderComment(contentEdit.getText().toString());
		this.finish();
	}
}
