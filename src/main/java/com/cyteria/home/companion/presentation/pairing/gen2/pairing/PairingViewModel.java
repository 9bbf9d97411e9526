/*
 * Starts pairing from posted credentials and exposes the progress the controller reports. Each
 * credentials value is posted into wifiCredentialsInput. The switchMap then calls pair and
 * switches pairingState over to the LiveData that pair returns, and stops following the source
 * from the previous call. Cancelling is passed straight to the controller.
 */
package com.cyteria.home.companion.presentation.pairing.gen2.pairing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.pairing.PairingController;
import com.cyteria.home.companion.pairing.PairingProgress;
import com.cyteria.home.companion.presentation.pairing.WifiCredentials;

public class PairingViewModel extends ViewModel {
    private final PairingController pairingController;
    private final MutableLiveData<WifiCredentials> wifiCredentialsInput;
    private LiveData<PairingProgress> pairingState;

    public PairingViewModel(PairingController pairingController) {
        this.pairingController = pairingController;
        wifiCredentialsInput = new MutableLiveData<>();
        // pair runs only when a credentials value is delivered and the pairing state has an active
        // observer.
        pairingState = Transformations.switchMap(wifiCredentialsInput, this::pairWithCredentials);
    }

    private LiveData pairWithCredentials(WifiCredentials credentials) {
        return pairingController.pair(credentials.getSsidBytes(),
                credentials.getBssid(),
                credentials.getPasswordBytes());
    }

    public void submitCredentials(WifiCredentials credentials) {
        // Posting lets this be called from any thread; the value is delivered later on the main
        // thread.
        wifiCredentialsInput.postValue(credentials);
    }

    public LiveData<PairingProgress> getPairingState() {
        return pairingState;
    }

    public void cancelPairing() {
        // Cancels through the controller; pairingState is left to the observers, which must remove
        // themselves.
        pairingController.cancel();
    }
}
