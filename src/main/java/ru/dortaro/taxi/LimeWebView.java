/*
 * Intercepts touches so that, once `grabForMap()` is called, the current gesture is replayed to
 * the map view shifted by the map offset. `dispatchTouchEvent()` saves the down and up events. A
 * posted runnable replays a tap that has already finished.
 */
package ru.dortaro.taxi;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/** WebView, который после grabForMap() передаёт текущий жест карте под собой
 *  (веб получает cancel, чтобы жест в нём не завис). Если тап уже завершён,
 *  нажатие и отпускание повторяются на карте. */
final class LimeWebView extends WebView {
    /**
     * Volatile because `grabForMap()` may be called off the UI thread, while touch dispatch reads
     * it.
     */
    private volatile boolean grab;
    /**
     * Becomes true once the current gesture has been redirected and the web view has received its
     * cancel.
     */
    private boolean forwarding;
    /**
     * Copies obtained from the pool. Each is recycled before being replaced.
     */
    private MotionEvent down, up;
    private View mapView;
    private int mapX, mapY;

    LimeWebView(Context c) { super(c); }

    void setMapView(View v, int x, int y) { mapView = v; mapX = x; mapY = y; }

    void grabForMap() {
        grab = true;
        post(new Runnable() { public void run() {
            // The runnable acts only when no live forwarding took over and both a down and an up
            // are stored.
            if (!grab || forwarding || up == null || down == null) return;
            // Equal down times prove that the saved up ends the saved down's gesture.
            if (up.getDownTime() != down.getDownTime()) return;
            if (mapView == null || mapView.getVisibility() != View.VISIBLE) return;
            toMap(down); toMap(up);
            // The up is cleared so the same tap cannot be replayed twice.
            up.recycle(); up = null;
            grab = false;
        } });
    }

    private void toMap(MotionEvent e) {
        MotionEvent m = MotionEvent.obtain(e);
        // The map offset is subtracted, so a point at (150, 300) with offset (0, 100) reaches the
        // map at (150, 200).
        m.offsetLocation(-mapX, -mapY);
        mapView.dispatchTouchEvent(m);
        m.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            grab = false; forwarding = false;
            if (down != null) down.recycle();
            down = MotionEvent.obtain(e);
        }
        // On the first event after a grab, the saved down is replayed to the map and the web view
        // gets a cancel, so it does not treat the gesture as still active.
        if (grab && mapView != null && mapView.getVisibility() == View.VISIBLE) {
            if (!forwarding) {
                forwarding = true;
                if (down != null) toMap(down);
                MotionEvent c = MotionEvent.obtain(e);
                c.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(c);
                c.recycle();
            }
            toMap(e);
            // The end of the gesture resets both flags, so the next gesture goes to the web view
            // again.
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) { grab = false; forwarding = false; }
            return true;
        }
        // The up is stored only for gestures the web view handled itself, for a later
        // `grabForMap()` replay.
        if (a == MotionEvent.ACTION_UP) {
            if (up != null) up.recycle();
            up = MotionEvent.obtain(e);
        }
        return super.dispatchTouchEvent(e);
    }
}
