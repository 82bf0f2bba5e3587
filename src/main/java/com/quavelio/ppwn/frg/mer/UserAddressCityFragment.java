package com.quavelio.ppwn.frg.mer;

/**
 * City picker of the address form (see UserAddressProvinceFragment).
 */
public class UserAddressCityFragment extends UserAddressProvinceFragment {
    public UserAddressCityFragment() {
        level = 1;
    }
}
