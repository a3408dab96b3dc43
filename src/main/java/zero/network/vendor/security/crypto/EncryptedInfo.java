package zero.network.vendor.security.crypto;

/**
 * An encrypted package of data + the key alias.
 */
public class EncryptedInfo {
    private byte[] bytes;
    private String alias;

    public EncryptedInfo(byte[] bytes, String alias) {
        this.bytes = bytes;
        this.alias = alias;
    }

    public byte[] getEncryptedBytes() {
        return bytes;
    }

    public String getKeyAlias() {
        return alias;
    }
}
