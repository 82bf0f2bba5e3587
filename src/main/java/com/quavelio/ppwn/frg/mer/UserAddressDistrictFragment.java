package com.quavelio.ppwn.frg.mer;

/**
 * District picker of the address form (see UserAddressProvinceFragment).
 */
public class UserAddressDistrictFragment extends UserAddressProvinceFragment {
    public UserAddressDistrictFragment() {
        level = 2;
    }
}
