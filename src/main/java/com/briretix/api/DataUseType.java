package com.briretix.api;

// this is used to determine the app's behavior when it comes to data conservation
public enum DataUseType {
    // the app may incur in fairly normal network data use
    FULL_DATA,
    // the app will do its best to conserve the network data used
    CONSERVE_DATA;
}
