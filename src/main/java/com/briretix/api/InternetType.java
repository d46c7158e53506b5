package com.briretix.api;

// represents the type of internet connection in use
public enum InternetType {
    // represents the network type where your data is not metered
    WIFI,
    // represents the cellular-based network without metered data
    CELLULAR_UNMETER,
    // represents the cellular-based network with metered data
    CELLULAR_METER
}
