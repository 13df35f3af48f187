package com.data.uid2;

public final class R {

    private R() {}
}
