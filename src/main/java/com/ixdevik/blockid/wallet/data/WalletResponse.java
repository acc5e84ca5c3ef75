package com.ixdevik.blockid.wallet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A created or imported wallet: keys as hex, the 12 words, the derivation path, the 0x address
 * and the wallet file JSON.
 */
public class WalletResponse {

    private final String privateKey;
    private final String publicKey;
    private final ArrayList<String> mnemonic;
    private final String path;
    private final String address;
    private final String walletFile;

    public WalletResponse(String privateKey, String publicKey, List<String> mnemonic, String path,
                          String address, String walletFile) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        // Copied so later changes to the caller's list do not reach this object. A null list
        // throws here.
        this.mnemonic = new ArrayList<>(mnemonic);
        this.path = path;
        this.address = address;
        this.walletFile = walletFile;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the internal list, so changes made through it change this response.
     */
    public ArrayList<String> getMnemonic() {
        return mnemonic;
    }

    public String getAddress() {
        return address;
    }
}
