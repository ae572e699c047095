package com.example.yuji.musiccirculator;

public interface OnInstancesChangedListener {

    void onInstancesChanged();
}
