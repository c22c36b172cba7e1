// Stand-in contract for the panel's EPD service callback, written from the app's callers
// (EpdServiceConnector hands each answer to IntentHandler).
package com.example.epdservice;

import android.content.Intent;

interface IEPDAidlCallback {
    void onServiceCallback(in Intent intent);
}
