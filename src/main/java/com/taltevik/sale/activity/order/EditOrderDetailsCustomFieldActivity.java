/*
 * Edits one custom field value of an order and saves it through the service before returning.
 * onCreate loads the OrderCustomFieldItem from the launching Intent and shows its value.
 * saveButtonPress locks the form and sends shop, order, field and the new value. On a confirmed
 * save it writes the value into the item and returns the item as the activity result; failures
 * show a toast and leave the form editable.
 */
package com.taltevik.sale.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.OrderCustomFieldItem;

import org.json.JSONObject;

public class EditOrderDetailsCustomFieldActivity extends BasicActivity
{
    private OrderCustomFieldItem customFieldItem;
    private EditText customFieldEdit;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_edit_order_details_custom_field );

        // Requires extras holding an item under this key. Without them getExtras() or the item is
        // null, and onCreate throws a NullPointerException.
        customFieldItem = ( OrderCustomFieldItem )getIntent().getExtras()
                .getSerializable( "orderCustomFieldItem" );

        customFieldEdit = findViewById( R.id.editOrderDetailsCustomFieldEdit );
        saveButton = findViewById( R.id.editOrderDetailsCustomFieldSaveButton );

        customFieldEdit.setText( customFieldItem.getValue() );
    }

    /**
     * Closes without setResult, so the caller receives RESULT_CANCELED and the edit is dropped.
     */
    public void backButtonPress( View v )
    {
        finish();
    }

    public void saveButtonPress( View v )
    {
        // Locking the field keeps the sent text equal to the text stored on success. Disabling the
        // button blocks a second request while one is pending.
        customFieldEdit.setEnabled( false );
        saveButton.setEnabled( false );
        saveButton.setText( getString( R.string.saving ) );

        new ServiceAdapter( "edit_order_details_custom_field/update_custom_field",
                true, new ServiceAdapter.Listener()
        {
            @Override
            public void onComplete( String result, JSONObject object )
            {
                // A save counts only when both the result and the response's return_data are
                // SUCCESS.
                if ( result.equals( "SUCCESS" ) )
                {
                    try
                    {
                        if ( object.getString( "return_data" ).equals( "SUCCESS" ) )
                        {
                            customFieldItem.setValue( customFieldEdit.getText().toString() );

                            Bundle b = new Bundle();
                            b.putSerializable( "orderCustomFieldItem", customFieldItem );
                            Intent i = new Intent();
                            i.putExtras( b );
                            setResult( Activity.RESULT_OK, i );
                            finish();
                        }
                        else
                        {
                            Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                        }
                    }
                    catch ( Exception e )
                    {
                        // Reached when return_data is absent, because getString then throws a
                        // JSONException, or when the response object is null.
                        Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                }

                // Runs on every path, so a failed save leaves the form ready for a retry.
                customFieldEdit.setEnabled( true );
                saveButton.setEnabled( true );
                saveButton.setText( getString( R.string.save ) );
            }
        } ).execute( new Pair( "shop_id", AppGlobal.getInstance().getShop().getShopId() ),
                new Pair( "order_id", customFieldItem.getOrderId() ),
                new Pair( "field_id", customFieldItem.getFieldId() ),
                new Pair( "value", customFieldEdit.getText().toString() ) );
    }
}
