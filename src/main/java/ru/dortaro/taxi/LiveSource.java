/*
 * Fetches `/driver/live` through `MobileApi` and returns the body as UTF-8 bytes, always flagged
 * as live.
 */
package ru.dortaro.taxi;

import android.content.Context;

import java.io.IOException;

final class LiveSource {
    static final class Data {
        final byte[] json;
        final boolean live;
        Data(byte[] d, boolean l) { json = d; live = l; }
    }

    static Data snapshot(Context c) throws IOException {
        String body = MobileApi.call("GET", "/driver/live", null);
        return new Data(body.getBytes("UTF-8"), true);
    }
}
