package com.taltevik.sale.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. The language that Settings stores is applied to every screen by
 * SaleApplication, so that the screens extending AppCompatActivity directly show it too.
 */
public class BasicActivity extends AppCompatActivity {
}
