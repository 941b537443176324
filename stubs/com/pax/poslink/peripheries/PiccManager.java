// Stand-in for the PAX POSLink SDK's PiccManager (com.pax.poslink.peripheries.PiccManager); no contactless reader is attached here.
package com.pax.poslink.peripheries;

import android.content.Context;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.peripheries.tech.CardInfo;

public class PiccManager {
    private static final PiccManager instance = new PiccManager();

    public static PiccManager getInstance(Context context) {
        return instance;
    }

    public void open() throws PiccException {
        // Always throws here, so a caller that stops on this exception never reaches detect.
        throw new PiccException("No PAX contactless reader");
    }

    /**
     * Returns null: no card is ever present.
     */
    public CardInfo detect(DetectMode mode) throws PiccException {
        return null;
    }

    public void close() {
    }

    public enum DetectMode {
        ONLY_M
    }
}
