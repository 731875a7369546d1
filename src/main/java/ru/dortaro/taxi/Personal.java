package ru.dortaro.taxi;

import java.io.IOException;

/** Ошибки, которые служба адресует водителю лично. */
final class Personal {
    /** Служба отказала во входе; сообщение — текст самой службы. */
    static final class Missing extends IOException {
        Missing(String message) { super(message); }
    }
}
