/*
 * Edits the discount of an order and saves it through the service. onCreate loads the OrderItem,
 * limits the box to digits, the minus sign and the app's decimal point, and shows the current
 * discount. saveButtonPress rejects text that AppGlobal.isDouble refuses, then locks the form and
 * sends the parsed discount. On a confirmed save the item takes the same parsed value, recomputes
 * its order amount and is returned as the activity result.
 */
package com.taltevik.sale.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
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

public class EditOrderDetailsDiscountActivity extends BasicActivity
{
    private OrderItem orderItem;
    private EditText discountEdit;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_edit_order_details_discount );

        // Needs extras with an OrderItem under this key; otherwise onCreate throws a
        // NullPointerException.
        orderItem = ( OrderItem )getIntent().getExtras().getSerializable( "orderItem" );

        discountEdit = findViewById( R.id.editOrderDetailsDiscountEdit );
        saveButton = findViewById( R.id.editOrderDetailsDiscountSaveButton );

        // Unlike the postage screen, the minus sign is accepted here, so a negative discount can
        // be typed. With a comma decimal point, the allowed characters would be -0123456789 and
        // the comma.
        discountEdit.setKeyListener( DigitsKeyListener
                .getInstance( "-0123456789" + AppGlobal.getInstance().getDecimalPoint() ) );

        discountEdit.setText( AppGlobal.getLocalizedStringFromDouble( orderItem.getDiscount(), 2 ) );
    }

    public void backButtonPress( View v )
    {
        finish();
    }

    public void saveButtonPress( View v )
    {
        // The key listener limits which characters appear, not how they are arranged, so the text
        // is checked here. On rejection nothing is sent and the form stays editable.
        if ( !AppGlobal.isDouble( discountEdit.getText().toString() ) )
        {
            Toast.makeText( getApplicationContext(), getString( R.string.order_the_discount_value_is_invalid ), Toast.LENGTH_LONG ).show();
            return;
        }

        // Locking the box means the text parsed again in the callback is the text that was sent.
        discountEdit.setEnabled( false );
        saveButton.setEnabled( false );
        saveButton.setText( getString( R.string.saving ) );

        new ServiceAdapter( "edit_order_details_discount/update_discount",
                true, new ServiceAdapter.Listener()
        {
            @Override
            public void onComplete( String result, JSONObject object )
            {
                if ( result.equals( "SUCCESS" ) )
                {
                    try
                    {
                        // Both the result and return_data must be SUCCESS before the item changes.
                        if ( object.getString( "return_data" ).equals( "SUCCESS" ) )
                        {
                            // Parsed with the same call and argument 2 as the sent value, so the
                            // stored discount matches what the server received. It must precede
                            // updateOrderAmount so the recomputed amount uses the new discount.
                            orderItem.setDiscount( AppGlobal.getDoubleFromLocalizedString( discountEdit.getText().toString(), 2 ) );

                            //update order accumulative amount
                            orderItem.updateOrderAmount();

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
                        // Also taken when return_data is missing, because getString throws, or
                        // when the response object is null.
                        Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_save ), Toast.LENGTH_LONG ).show();
                }

                // Runs on every path, so a failed save can be retried.
                discountEdit.setEnabled( true );
                saveButton.setEnabled( true );
                saveButton.setText( getString( R.string.save ) );
            }
        } ).execute( new Pair( "shop_id", AppGlobal.getInstance().getShop().getShopId() ),
                new Pair( "order_id", orderItem.getOrderId() ),
                new Pair( "discount", AppGlobal.getDoubleFromLocalizedString( discountEdit.getText().toString(), 2 ) ) );
    }
}
