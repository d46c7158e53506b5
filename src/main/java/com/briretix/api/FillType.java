package com.briretix.api;

// represents the 'fill' type of the order
public enum FillType {
    // specifies that your order can be filled at any quantity, i.e. it can be partially filled
    ANY,
    // specifies that your order can only be fulfilled as a single fill (all or none)
    AON
}
