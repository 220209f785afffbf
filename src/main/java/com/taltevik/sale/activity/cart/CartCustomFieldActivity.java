/*
 * Edits one cart custom field passed in the "customFieldItem" extra. loadData fetches the field's
 * options from "cart_custom_field/load". If any arrive, the user picks one from a context menu
 * opened by optionMethodPress; otherwise a free-text edit is shown. The edit holds the value in
 * both modes, because menu choices are copied into it even while it is hidden. saveButtonPress
 * writes that text into the global cart's field with the same template id and closes. The content
 * stays hidden behind a loading indicator until the load succeeds, and a failure leaves a static
 * message.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.data.CartCustomFieldItem;
import com.taltevik.sale.data.CustomFieldOptionItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartCustomFieldActivity extends CartBasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;
    private LinearLayout optionView;
    private EditText contentEdit;
    private TextView optionText;
    private CartCustomFieldItem customFieldItem;
    /**
     * Filled once by loadData and read each time the context menu is built.
     */
    private ArrayList<CustomFieldOptionItem> fieldOptions = new ArrayList<CustomFieldOptionItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_custom_field);

        // The intent must carry extras holding a Serializable CartCustomFieldItem under
        // "customFieldItem".
        customFieldItem = (CartCustomFieldItem) getIntent().getExtras().getSerializable("customFieldItem");
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.cartCustomFieldContentContainer), getLayoutInflater());
        contentView = findViewById(R.id.cartCustomFieldContentView);
        optionView = findViewById(R.id.cartCustomOptionView);
        contentEdit = findViewById(R.id.cartCustomFieldEdit);
        optionText = findViewById(R.id.cartCustomFieldOptionText);

        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are told apart later only by their title. "Not selected" comes first, then the
        // options in load order, then cancel.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.not_selected_empty));
        for (final CustomFieldOptionItem customFieldOptionItem : fieldOptions) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, customFieldOptionItem.getOptionValue());
        }
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.cancel));
    }

    /**
     * The label and the edit both take the chosen title. Choosing "not selected" clears the stored
     * value to an empty string; cancel leaves both as they were.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals(getString(R.string.cancel))) {
            return true;
        }
        optionText.setText(item.getTitle());
        contentEdit.setText(item.getTitle());

        if (item.getTitle().equals(getString(R.string.not_selected_empty))) {
            contentEdit.setText("");
        }

        return true;
    }

    private void loadData() {
        // The content stays hidden so the user cannot edit before the options decide which input
        // mode is shown.
        contentView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator();

        ServiceAdapter serviceAdapter = new ServiceAdapter("cart_custom_field/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataObj = returnData.getJSONObject("return_data");

                        JSONArray customFieldOptionsArray = returnDataObj.getJSONArray("custom_field_options");
                        // Options are appended without clearing the list first; loadData is called
                        // only from onCreate.
                        for (int i = 0; i < customFieldOptionsArray.length(); ++i) {
                            JSONObject customFieldOptionObject = customFieldOptionsArray.getJSONObject(i);

                            CustomFieldOptionItem customFieldOptionItem = new CustomFieldOptionItem(customFieldOptionObject);
                            fieldOptions.add(customFieldOptionItem);
                        }

                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();

                        // The label shows "not selected" for an empty value and otherwise the
                        // stored value itself, even when that value matches none of the options.
                        contentEdit.setText(customFieldItem.getValue());

                        if (TextUtils.isEmpty(customFieldItem.getValue())) {
                            optionText.setText(getString(R.string.not_selected_empty));
                        } else {
                            optionText.setText(customFieldItem.getValue());
                        }

                        // Exactly one input is left visible: with options the edit is hidden and
                        // the picker is shown, and with none the picker is hidden and the edit is
                        // shown.
                        if (fieldOptions.size() > 0) {
                            contentEdit.setVisibility(View.GONE);
                        } else {
                            optionView.setVisibility(View.GONE);
                        }
                    } catch(Exception e) {
                        // On a JSON error the content stays hidden and the indicator is replaced
                        // by the failure message.
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                    }
                } else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                }
            }
        });
        serviceAdapter.execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("custom_field_template_id", customFieldItem.getOrderCustomFieldTemplateId()));
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void optionMethodPress(View view) {
        // Registering just around openContextMenu makes the menu appear only on this press;
        // unregistering afterwards stops a later long press on the view from opening it.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void saveButtonPress(View view) {
        // The value is written directly into the global cart, and only the first field with the
        // same template id is set. If none matches, the value is dropped and the screen still
        // closes.
        for (CartCustomFieldItem cartCustomFieldItem : AppGlobal.getInstance().getCart().getCustomFields()) {
            if (cartCustomFieldItem.getOrderCustomFieldTemplateId().equals(customFieldItem.getOrderCustomFieldTemplateId())) {
                cartCustomFieldItem.setValue(contentEdit.getText().toString());
                break;
            }
        }

        finish();
    }
}
