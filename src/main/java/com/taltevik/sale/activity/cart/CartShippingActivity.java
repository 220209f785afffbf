/*
 * Lets the user choose how the cart is delivered: pickup at a location, a postage amount typed by
 * hand, or postage calculated from a delivery region. The mode is the text of postageMethodText,
 * compared against string resources wherever behaviour depends on it. onCreate loads the region
 * and pickup-location lists from the cart_shipping/load service into regionItems and
 * locationItems. Only after that does refreshUI fill the screen. One context-menu pair serves
 * three menus, with selectedMenu choosing which one is built and handled. Region and location
 * picks are held locally and copied into currentCartItem only by the calc or pickup-save button
 * before validateCart.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.data.CartValidationResultItem;
import com.taltevik.sale.data.DeliveryRegionItem;
import com.taltevik.sale.data.PickupLocationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartShippingActivity extends CartBasicActivity {
	private LoadingIndicatorHelper loadingIndicatorHelper;
	private LinearLayout contentView, manualView, calcView, pickupView;
	private ArrayList<PickupLocationItem> locationItems = new ArrayList<PickupLocationItem>();
	/**
	 * Field initializers run before onCreate, so both ids are read from AppGlobal's cart. onCreate
	 * then replaces selectedRegionId from currentCartItem, but selectedPickupLocationId keeps this
	 * value. "0" is the no-selection value here.
	 */
	private String selectedPickupLocationId = AppGlobal.getInstance().getCart().getPickupLocationId();
	private ArrayList<DeliveryRegionItem> regionItems = new ArrayList<DeliveryRegionItem>();
	private String selectedRegionId = AppGlobal.getInstance().getCart().getDeliveryRegionId();
	private TextView postageMethodText, regionText, locationText;
	private EditText postageEdit, calcPostageEdit;
	private Button postageSaveButton, calcButton, locationSaveButton;
	
	/**
	 * Tags telling onCreateContextMenu and onContextItemSelected which menu the last press opened.
	 * Each press handler sets selectedMenu before opening its menu.
	 */
	private static final int MENU_METHOD = 0x200;
	private static final int MENU_REGION = 0x201;
	private static final int MENU_LOCATION = 0x204;
	private int selectedMenu = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cart_shipping);
		
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.cartShippingContentContainer), getLayoutInflater());
		contentView = findViewById(R.id.cartShippingContentView);
		postageMethodText = findViewById(R.id.cartShippingMethodText);
		manualView = findViewById(R.id.cartShippingManualSection);
		calcView = findViewById(R.id.cartShippingPostageCalcSection);
		pickupView = findViewById(R.id.cartShippingPickupSection);
		postageEdit = findViewById(R.id.cartShippingPostageEdit);
		postageSaveButton = findViewById(R.id.cartShippingPostageSaveButton);
		regionText = findViewById(R.id.cartShippingRegionText);
		calcButton = findViewById(R.id.cartShippingPostageCalcButton);
		calcPostageEdit = findViewById(R.id.cartShippingPostageCalcEdit);
		locationText = findViewById(R.id.cartShippingLocationText);
		locationSaveButton = findViewById(R.id.cartShippingLocationSaveButton);
		postageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
		calcPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
		
		// An empty region id becomes "0", so refreshUI's equals calls never run on a null or empty
		// id and show "not selected".
		selectedRegionId = TextUtils.isEmpty(currentCartItem.getDeliveryRegionId()) ? "0" : currentCartItem.getDeliveryRegionId();
		// Pickup takes priority, then a MANUAL rule. Any other rule, including an empty one,
		// starts in auto-calculate mode.
		if (currentCartItem.getPickUp().equals("1")) {
			postageMethodText.setText(this.getString(R.string.cart_pickup));
		} else if (currentCartItem.getPostageCalculateRule().equals("MANUAL")) {
			postageMethodText.setText(this.getString(R.string.cart_manually_enter_delivery_fee));
		} else {
			postageMethodText.setText(this.getString(R.string.cart_postage_auto_calc));
		}
		
		regionText.setText(this.getString(R.string.loading));
		
		loadData();
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// Each menu item reuses the anchor view's id, so selections are matched by title. Every
    	// menu ends with a cancel entry that matches nothing in onContextItemSelected.
    	if (selectedMenu == MENU_METHOD) {
    		menu.add(0, v.getId(), 0, getString(R.string.cart_pickup));
    		menu.add(0, v.getId(), 0, getString(R.string.cart_manually_enter_delivery_fee));
    		menu.add(0, v.getId(), 0, getString(R.string.cart_postage_auto_calc));
    		menu.add(0, v.getId(), 0, getString(R.string.cancel));
    	} else if (selectedMenu == MENU_REGION) {
    		menu.add(0, v.getId(), 0, getString(R.string.not_selected_empty));
    		
    		for (DeliveryRegionItem item : regionItems) {
    			menu.add(0, v.getId(), 0, item.getRegionName());
    		}
			
    		menu.add(0, v.getId(), 0, getString(R.string.cancel));
    	} else if (selectedMenu == MENU_LOCATION) {
    		menu.add(0, v.getId(), 0, getString(R.string.not_selected_empty));
    		
    		for (PickupLocationItem item : locationItems) {
    			menu.add(0, v.getId(), 0, item.getLocationName());
    		}
			
    		menu.add(0, v.getId(), 0, getString(R.string.cancel));
    	}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (selectedMenu == MENU_METHOD) {
    		// Changing the method resets the cart's pickup location and region to "0" and sets its
    		// rule. The local selectedRegionId and selectedPickupLocationId keep their values.
    		// Cancel matches no branch and changes nothing.
    		if (item.getTitle().equals(getString(R.string.cart_pickup))) {
        		currentCartItem.setPickUp("1");
        		currentCartItem.setPickupLocationId("0");
        		currentCartItem.setDeliveryRegionId("0");
        		currentCartItem.setPostageCalculateRule("");
            	postageMethodText.setText(this.getString(R.string.cart_pickup));
        	} else if (item.getTitle().equals(getString(R.string.cart_manually_enter_delivery_fee))) {
        		currentCartItem.setPickUp("0");
        		currentCartItem.setPickupLocationId("0");
        		currentCartItem.setDeliveryRegionId("0");
        		currentCartItem.setPostageCalculateRule("MANUAL");
        		postageMethodText.setText(this.getString(R.string.cart_manually_enter_delivery_fee));
        	} else if (item.getTitle().equals(getString(R.string.cart_postage_auto_calc))) {
        		currentCartItem.setPickUp("0");
        		currentCartItem.setPickupLocationId("0");
        		currentCartItem.setDeliveryRegionId("0");
        		currentCartItem.setPostageCalculateRule("SHOP_POSTAGE_CALCULATE_METHOD");
        		postageMethodText.setText(this.getString(R.string.cart_postage_auto_calc));
        	}
    	} else if (selectedMenu == MENU_REGION) {
    		if (item.getTitle().equals(getString(R.string.not_selected_empty))) {
    			selectedRegionId = "0";
    		} else {
    			// Items are matched by display name, so with duplicate names the first item in the
    			// list wins. An unmatched title leaves the previous selection.
    			for (DeliveryRegionItem deliveryRegionItem : regionItems) {
    				if (item.getTitle().equals(deliveryRegionItem.getRegionName())) {
    					selectedRegionId = deliveryRegionItem.getDeliveryRegionId();
    					break;
    				}
    			}
    		}
    	} else if (selectedMenu == MENU_LOCATION) {
    		if (item.getTitle().equals(getString(R.string.not_selected_empty))) {
    			selectedPickupLocationId = "0";
    		} else {
    			for (PickupLocationItem locationItem : locationItems) {
    				if (item.getTitle().equals(locationItem.getLocationName())) {
    					selectedPickupLocationId = locationItem.getPickupLocationId();
    					break;
    				}
    			}
    		}
    	}
    	
		refreshUI();
		
    	return true;
    }
	
	private void loadData() {
		
		contentView.setVisibility(View.GONE);
		loadingIndicatorHelper.showLoadingIndicator();
		// Hides the content behind the loading indicator until both lists have been parsed. The
		// request sends only the current shop's id.
		new ServiceAdapter("cart_shipping/load", true, new ServiceAdapter.Listener() {
			
			@Override
			public void onComplete(String status, JSONObject json) {
				if (status.equals("SUCCESS")) {
					try {
						json = json.getJSONObject("return_data");
						JSONArray regions = json.getJSONArray("delivery_regions");
						// Items are appended to the lists without clearing them first. onCreate is
						// the only caller of loadData.
						for (int i = 0; i < regions.length(); i++) {
							DeliveryRegionItem deliveryRegionItem = new DeliveryRegionItem(regions.getJSONObject(i));
							regionItems.add(deliveryRegionItem);
						}
						JSONArray locations = json.getJSONArray("pickup_locations");
						for (int i = 0; i < locations.length(); i++) {
							PickupLocationItem locationItem = new PickupLocationItem(locations.getJSONObject(i));
							locationItems.add(locationItem);
						}
						contentView.setVisibility(View.VISIBLE);
						loadingIndicatorHelper.hideLoadingIndicator();
						refreshUI();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), CartShippingActivity.this.getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), CartShippingActivity.this.getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
				}
			}
		}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	}
	
	@Override
    protected void preValidate() {
		// Disables all three action buttons with busy labels. postValidate restores each one.
		postageSaveButton.setEnabled(false);
		postageSaveButton.setText(this.getString(R.string.saving));
		calcButton.setEnabled(false);
		calcButton.setText(this.getString(R.string.cart_postage_calculating));
		locationSaveButton.setEnabled(false);
		locationSaveButton.setText(this.getString(R.string.saving));
	}

	@Override
    protected void postValidate() {
		postageSaveButton.setEnabled(true);
		postageSaveButton.setText(this.getString(R.string.save));
		calcButton.setEnabled(true);
		calcButton.setText(this.getString(R.string.cart_postage_calculate));
		locationSaveButton.setEnabled(true);
		locationSaveButton.setText(this.getString(R.string.save));
	}

	@Override
    protected void cartIsValid() {
		// Manual and pickup modes close the screen once the cart is stored. Auto-calculate mode
		// stays open so refreshUI can show the postage held in currentCartItem.
		AppGlobal.getInstance().setCart(currentCartItem.cloneItem());
		if (postageMethodText.getText().toString().equals(this.getString(R.string.cart_manually_enter_delivery_fee)) || postageMethodText.getText().toString().equals(this.getString(R.string.cart_pickup))) {
			this.finish();
		} else {
			refreshUI();
		}
	}

	@Override
    protected void cartValidationResults(ArrayList<CartValidationResultItem> results) {
		// Result codes are not inspected. The cart is stored and the screen handled exactly as in
		// cartIsValid.
		AppGlobal.getInstance().setCart(currentCartItem.cloneItem());
		if (postageMethodText.getText().toString().equals(this.getString(R.string.cart_manually_enter_delivery_fee)) || postageMethodText.getText().toString().equals(this.getString(R.string.cart_pickup))) {
			this.finish();
		} else {
			refreshUI();
		}
	}
	
	private void refreshUI() {
		// Shows one of the three sections. Pickup and auto-calculate modes look up the selected id
		// in the loaded list and fall back to "not selected" when nothing matches, for example "0"
		// or an id missing from the list.
		if (postageMethodText.getText().toString().equals(this.getString(R.string.cart_pickup))) {
			calcView.setVisibility(View.GONE);
			manualView.setVisibility(View.GONE);
			pickupView.setVisibility(View.VISIBLE);
			locationText.setText(this.getString(R.string.not_selected_empty));
			for (PickupLocationItem locationItem : locationItems) {
				if (selectedPickupLocationId.equals(locationItem.getPickupLocationId())) {
					locationText.setText(locationItem.getLocationName());
					break;
				}
			}
 		} else if (postageMethodText.getText().toString().equals(this.getString(R.string.cart_manually_enter_delivery_fee))) {
 			calcView.setVisibility(View.GONE);
 			manualView.setVisibility(View.VISIBLE);
 			pickupView.setVisibility(View.GONE);
			postageEdit.setText(AppGlobal.getLocalizedStringFromDouble(currentCartItem.getPostage(), 2));
		} else {
			calcView.setVisibility(View.VISIBLE);
			manualView.setVisibility(View.GONE);
			pickupView.setVisibility(View.GONE);
			regionText.setText(this.getString(R.string.not_selected_empty));
			// Only the first region with a matching id is used.
			for (DeliveryRegionItem deliveryRegionItem : regionItems) {
				if (selectedRegionId.equals(deliveryRegionItem.getDeliveryRegionId())) {
					regionText.setText(deliveryRegionItem.getRegionName());
					break;
				}
			}
			calcPostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(currentCartItem.getPostage(), 2));
		}
	}
	
	public void backButtonPress(View v) {
		this.finish();
	}
	
	public void postageMethodPress(View v) {
		selectedMenu = MENU_METHOD;
		// Registering makes the activity build the menu. Unregistering right after keeps a
		// long-press from reopening it with a stale selectedMenu.
		registerForContextMenu(v);
    	openContextMenu(v);
    	unregisterForContextMenu(v);
	}
	
	public void locationPress(View v) {
		// An empty list, whether from failed loading or an empty server response, gets a toast
		// instead of a menu.
		if (locationItems.size() > 0) {
			selectedMenu = MENU_LOCATION;
			registerForContextMenu(v);
	    	openContextMenu(v);
	    	unregisterForContextMenu(v);
		} else {
			Toast.makeText(getApplicationContext(), this.getString(R.string.cart_pick_up_locations_not_available), Toast.LENGTH_LONG).show();
		}
	}
	
	public void regionPress(View v) {
		if (regionItems.size() > 0) {
			selectedMenu = MENU_REGION;
			registerForContextMenu(v);
	    	openContextMenu(v);
	    	unregisterForContextMenu(v);
		} else {
			Toast.makeText(getApplicationContext(), this.getString(R.string.cart_postage_delivery_region_not_available), Toast.LENGTH_LONG).show();
		}
	}
	
	public void calcButtonPress(View v) {
		// Only now does the local region choice reach the cart that validateCart checks.
		currentCartItem.setDeliveryRegionId(selectedRegionId);
		validateCart();
	}
	
	public void pickupSaveButtonPress(View v) {
		// Copies the local pickup choice into the cart before validating.
		currentCartItem.setPickupLocationId(selectedPickupLocationId);
		validateCart();
	}
	
	public void postageSaveButtonPress(View v) {
		// An empty field counts as zero postage. The key listener has no minus sign, so negative
		// amounts cannot be typed. isDouble still rejects strings such as "1.2.3" before they are
		// parsed to two decimals.
		if (TextUtils.isEmpty(postageEdit.getText().toString())) {
			postageEdit.setText("0");
		}
		
		if (AppGlobal.isDouble(postageEdit.getText().toString())) {
			currentCartItem.setPostage(AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2));
			validateCart();
		} else {
			Toast.makeText(getApplicationContext(), this.getString(R.string.cart_the_postage_value_is_invalid), Toast.LENGTH_LONG).show();
		}
	}
}
