/*
 * Edits the customer name of an order. onCreate reads the OrderItem passed in the launching Intent
 * and fills the name box. saveButtonPress freezes the form and sends shop id, order id and the
 * typed name to the update endpoint. The callback then either stores the name in the item and
 * returns it with RESULT_OK, or shows a failure toast and unfreezes the form.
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
import com.taltevik.sale.data.OrderItem;

import org.json.JSONObject;

public class EditOrderDetailsCustomerNameActivity extends BasicActivity
{
    /**
     * Held from onCreate to the callback. It is modified only after a confirmed save, so a failed
     * save leaves it as received.
     */
    private OrderItem orderItem;
    private EditText nameEdit;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_edit_order_details_customer_name );

        // Needs extras with an OrderItem under this key; otherwise this or the following line
        // throws a NullPointerException.
        orderItem = ( OrderItem )getIntent().getExtras().getSerializable( "orderItem" );

        nameEdit = findViewById( R.id.editOrderDetailsCustomerNameEdit );
        saveButton = findViewById( R.id.editOrderDetailsCustomerNameSaveButton );

        nameEdit.setText( orderItem.getCustomerName() );
    }

    public void backButtonPress( View v )
    {
        finish();
    }

    public void saveButtonPress( View v )
    {
        // Disabled before the request so the name cannot change between sending and storing it,
        // and so the button cannot start a second request.
        nameEdit.setEnabled( false );
        saveButton.setEnabled( false );
        saveButton.setText( getString( R.string.saving ) );

        new ServiceAdapter( "edit_order_details_customer_name/update_customer_name",
                true, new ServiceAdapter.Listener()
        {
            @Override
            public void onComplete( String result, JSONObject object )
            {
                // For example, a SUCCESS result with any other return_data shows the failure toast
                // and keeps the item unchanged.
                if ( result.equals( "SUCCESS" ) )
                {
                    try
                    {
                        if ( object.getString( "return_data" ).equals( "SUCCESS" ) )
                        {
                            orderItem.setCustomerName( nameEdit.getText().toString() );

                            Bundle b = new Bundle();
                            b.putSerializable( "orderItem", orderItem );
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
                        // A missing return_data makes getString throw a JSONException and a null
                        // object throws a NullPointerException; both land here.
                        Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                }

                // Always restored, whichever branch ran above.
                nameEdit.setEnabled( true );
                saveButton.setEnabled( true );
                saveButton.setText( getString( R.string.save ) );
            }
        } ).execute( new Pair( "shop_id", AppGlobal.getInstance().getShop().getShopId() ),
                new Pair( "order_id", orderItem.getOrderId() ),
                new Pair( "customer_name", nameEdit.getText().toString() ) );
    }
}
