package com.galvaza.flutter_google_places_sdk;

public final class R {

    private R() {
    }
}
