package com.briretix.api;

// represents whether a call option position is naked or covered
public enum Covered{
    // you are buying/selling a Naked Call Option
    NAKED,
    // you are buying/selling a Covered Call Option
    COVERED
}
