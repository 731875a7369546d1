/*
 * Counts satellites from the legacy `GpsStatus` on each status event and writes the total and the
 * used-in-fix count into the owning `Gnss`.
 */
package ru.dortaro.taxi;

import android.location.GpsSatellite;
import android.location.GpsStatus;

@SuppressWarnings("deprecation")
class GpsSatelliteListener implements GpsStatus.Listener {
    final Gnss owner;

    GpsSatelliteListener(final Gnss g) { owner = g; }

    public void onGpsStatusChanged(int e) {
        GpsStatus s = owner.lm.getGpsStatus(null);
        if (s == null) return;
        int u = 0, n = 0;
        for (GpsSatellite sat : s.getSatellites()) { n++; if (sat.usedInFix()) u++; }
        owner.sats = n;
        owner.used = u;
    }
}
