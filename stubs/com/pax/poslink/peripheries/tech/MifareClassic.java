// Stand-in for the PAX POSLink SDK's MifareClassic (com.pax.poslink.peripheries.tech.MifareClassic); no Mifare card is ever read here.
package com.pax.poslink.peripheries.tech;

import android.content.Context;
import com.pax.poslink.CommSetting;
import com.pax.poslink.exceptions.PiccException;

public class MifareClassic {

    public static MifareClassic get(CardInfo cardInfo) {
        return new MifareClassic();
    }

    public static MifareClassic get(Context context, RemoteParam remoteParam) {
        return new MifareClassic();
    }

    /**
     * Sectors 0-31 hold 4 blocks each and sectors 32-39 hold 16.
     */
    public int blockToSector(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    public boolean authenticateSectorWithKeyA(int sector, byte[] key) {
        // Always false here, so no sector is ever unlocked, and readBlock always throws.
        return false;
    }

    public byte[] readBlock(int block) throws PiccException {
        throw new PiccException("No Mifare card");
    }

    public static class RemoteParam {
        private CommSetting commSetting;
        private String password;
        private int passwordType;
        private int timeout;

        public void setCommSetting(CommSetting commSetting) {
            this.commSetting = commSetting;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPasswordType(int passwordType) {
            this.passwordType = passwordType;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }
}
