/*
 * Pairs a loaded Result<DeviceState> with the DeviceSelection it was emitted for; both are set
 * only in the constructor, and DeviceViewModel builds one for each new state or selection.
 */
package com.cyteria.home.companion.presentation.device;

import com.cyteria.home.companion.Result;

public class DeviceResult {
    private Result<DeviceState> result;
    private DeviceViewModel.DeviceSelection selection;

    public DeviceResult(Result<DeviceState> result,
                        DeviceViewModel.DeviceSelection selection) {
        this.result = result;
        this.selection = selection;
    }

    public Result<DeviceState> getResult() {
        return result;
    }

    public DeviceViewModel.DeviceSelection getSelection() {
        return selection;
    }
}
