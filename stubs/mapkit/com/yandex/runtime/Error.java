// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.runtime;

public interface Error {
}
