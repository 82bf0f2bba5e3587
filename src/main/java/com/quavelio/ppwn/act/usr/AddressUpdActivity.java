/*
 * Hosts UserAddressFragment in the cart host layout, with the toolbar as action bar and its title
 * hidden. It keeps one Address that the hosted fragments read and write through getAddress and
 * setAddress.
 */
package com.quavelio.ppwn.act.usr;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.mer.UserAddressFragment;
import com.quavelio.ppwn.model.Address;

/**
 * The address screen: hosts UserAddressFragment and its province, city and district pickers, which
 * share the address through getAddress().
 */
public class AddressUpdActivity extends AppCompatActivity {
    /**
     * Stays null until a fragment calls setAddress, and it is not saved in savedInstanceState.
     */
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_host);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Not null here, because setSupportActionBar was called on the line above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The fragment is added only on a fresh start, since the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new UserAddressFragment()).commit();
        }
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
