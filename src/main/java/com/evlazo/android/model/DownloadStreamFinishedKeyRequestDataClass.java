/*
 * Holds whether provisioning succeeded; the constructor always replaces the false initializer, and
 * there is no setter.
 */
package com.evlazo.android.model;

public class DownloadStreamFinishedKeyRequestDataClass {

    private boolean provisioningSuccessfull = false;

    public DownloadStreamFinishedKeyRequestDataClass(boolean pProvisioningSuccessfull) {
        provisioningSuccessfull = pProvisioningSuccessfull;
    }

    public boolean isProvisioningSuccessfull() {
        return provisioningSuccessfull;
    }

}
