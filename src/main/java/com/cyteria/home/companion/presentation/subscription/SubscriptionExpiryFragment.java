/*
 * Shows the devices tracked by the subscription view model as a list of names. onActivityCreated
 * builds the adapter and gets the view model through the application's subscription manager, which
 * acts as the factory. It then observes the subscriptions with the view's lifecycle and posts the
 * user from "extra_user". Each map the LiveData emits arrives in onChanged and goes on to
 * showExpiries. Without a user argument nothing is posted, so the switchMap in the view model
 * never emits and the list stays empty.
 */
package com.cyteria.home.companion.presentation.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.AuthUser;
import com.cyteria.home.companion.data.DeviceStatusHolder;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presentation.BaseFragment;

import java.util.ArrayList;
import java.util.Map;

public class SubscriptionExpiryFragment extends BaseFragment
        implements Observer<Map<String, DeviceStatusHolder>> {

    private RecyclerView devicesList;
    private ExpiryAdapter adapter;
    private SubscriptionViewModel viewModel;

    @Override
    public void onChanged(Map<String, DeviceStatusHolder> expiries) {
        showExpiries(expiries);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_expiry, container, false);
        devicesList = view.findViewById(R.id.devicesList);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AuthUser user = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = getArgs().getParcelable("extra_user");
        }
        adapter = new ExpiryAdapter();
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        viewModel = ViewModelProviders.of(this,
                ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getSubscriptionManager()
        ).get(SubscriptionViewModel.class);
        // Tied to the view lifecycle, so updates stop when the view is destroyed and a recreated
        // view registers again.
        viewModel.getSubscriptions().observe(this.getViewLifecycleOwner(), this);
        if (user != null) {
            viewModel.setUserInput(user);
        }
    }

    @VisibleForTesting
    public void showExpiries(Map<String, DeviceStatusHolder> expiries) {
        // A null or empty map leaves the earlier list in place, since the adapter is neither
        // updated nor re-set; for a map of three entries the adapter gets the three values in the
        // map's iteration order.
        if (expiries != null && !expiries.isEmpty()) {
            ArrayList<DeviceStatusHolder> devices = new ArrayList<DeviceStatusHolder>(expiries.values());
            adapter.setExpiries(devices);
            // Setting the adapter again after setExpiries makes the RecyclerView reload its rows,
            // because the adapter sends no change notification itself.
            devicesList.setAdapter(adapter);
        }
    }
}
