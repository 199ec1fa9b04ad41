package net.evlaro.android.coupons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;

/**
 * Empty state of the coupons tab, shown by CouponsFragment in its place when there are no coupon
 * stores; Back returns to the stores list.
 */
public class NoCouponFragment extends DealOutclickFragment {

    @BindView(R.id.no_data_icon)
    ImageView titleIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_coupon_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onBackPressed() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
