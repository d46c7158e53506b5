package com.briretix.api;

// represents the type of account that is currently configured with your brokerage
public enum AccountClassification {
    // your account is a cash account
    CASH,
    // your account is a margin account
    MARGIN
}
