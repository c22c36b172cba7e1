// Stand-in contract for the panel's EPD service, written from the app's callers
// (EpdServiceConnector, the image and update use cases, the main screen's panel queries).
// Answers to sendImage and getEPDInfo come back through IEPDAidlCallback. The app sends images
// only as (path, 0, 0, 0, 0, true, 0): the other parameter names are a reading of that call.
package com.example.epdservice;

import com.example.epdservice.IEPDAidlCallback;

interface IEPDAidlInterface {
    void registerCallback(IEPDAidlCallback callback);
    void unregisterCallback();
    int getServiceStatus();
    void powerOff(int seconds);
    void sendImage(String path, int x, int y, int width, int height, boolean fullUpdate, int rotation);
    void getEPDInfo();
    String getSerialNumber();
    String getServiceVersion();
    boolean isAlarmPowerOn();
    void installAPK(String directory, String fileName, String packageName);
    void setTimeZone(String timeZone);
}
