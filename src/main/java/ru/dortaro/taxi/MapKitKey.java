package ru.dortaro.taxi;

/**
 * Ключ Яндекс MapKit.
 */
final class MapKitKey {
    /**
     * A compile-time constant: a new value takes effect only after rebuilding.
     */
    static final String VALUE = "YOUR_MAPKIT_API_KEY";
}
