/*
 * The device's wallet store. Each wallet's 32-byte Ed25519 seed is sealed with AES-GCM, bound to
 * its address, under a key derived from a Wallet PIN or password with PBKDF2-HMAC-SHA256, and kept
 * in the app's private `native-wallet-vault` preferences together with its label and the active
 * mark. Wallets normally share the device credential, whose kind and salt are stored once and which
 * lasts while at least one wallet uses it; a wallet on its own credential keeps its own kind and
 * salt. A PIN is six digits and needs a secure Android screen lock; a password is 1 to 128
 * characters. Only unlock, save, adopt, changeCredential and reviewRemoval derive keys, on
 * background threads and outside the process-wide lock: they read what they need under the lock,
 * derive, then write under the lock, starting again if the shared credential changed meanwhile.
 * Removal takes two steps: reviewRemoval checks the credential and issues a single-use approval
 * tied to the wallet selection revision, which confirmRemoval spends on the UI thread.
 */
package fun.bigone.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWalletVault {
    /**
     * Guards the stored state and the revision for every instance and thread. It is never held
     * while a key is derived, so the UI thread does not wait behind a credential check.
     */
    private static final Object LOCK = new Object();
    private static final int ITERATIONS = 100_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Moves on whenever a wallet is saved or removed or the active wallet changes.
     */
    private static long revision;
    /**
     * Holds `wallets`, a JSON array in saving order of {address, seed, label}, plus `pin` and
     * `salt` for a wallet on its own credential; `credential`, the shared {pin, salt}; and
     * `active`, an address.
     */
    private final SharedPreferences store;
    private final KeyguardManager keyguard;

    NativeWalletVault(Context context) {
        store = context.getSharedPreferences("native-wallet-vault", Context.MODE_PRIVATE);
        keyguard = context.getSystemService(KeyguardManager.class);
    }

    record Wallet(String address, boolean pin) {
    }

    static final class UserError extends Exception {
        UserError(String message) {
            super(message);
        }
    }

    /**
     * Allows one removal attempt of one wallet, and only while the wallet selection stays at the
     * revision it was issued for.
     */
    static final class RemovalAuthorization {
        private final String address;
        private final long revision;
        private boolean used;

        private RemovalAuthorization(String address, long revision) {
            this.address = address;
            this.revision = revision;
        }
    }

    record RemovalReview(String privateKey, RemovalAuthorization approval) {
    }

    /**
     * One wallet's sealed seed with the kind and salt of the credential that opens it, as stored at
     * one moment.
     */
    private record Sealed(String address, boolean pin, byte[] salt, String seed) {
    }

    static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    static long walletSelectionRevision() {
        synchronized (LOCK) {
            return revision;
        }
    }

    List<Wallet> wallets() {
        synchronized (LOCK) {
            final var records = records();
            final var shared = shared();
            final var result = new ArrayList<Wallet>();
            for (int index = 0; index < records.length(); index++) {
                final var record = records.optJSONObject(index);
                final var credential = record.has("salt") ? record : shared;
                result.add(new Wallet(record.optString("address"), credential != null && credential.optBoolean("pin")));
            }
            return result;
        }
    }

    String activeAddress() {
        synchronized (LOCK) {
            return store.getString("active", null);
        }
    }

    void rememberActive(Wallet wallet) {
        synchronized (LOCK) {
            if (index(records(), wallet.address()) < 0 || wallet.address().equals(activeAddress())) return;
            store.edit().putString("active", wallet.address()).apply();
            revision++;
        }
    }

    String label(Wallet wallet) {
        synchronized (LOCK) {
            final var records = records();
            final var index = index(records, wallet.address());
            return index < 0 ? "" : records.optJSONObject(index).optString("label");
        }
    }

    void rename(Wallet wallet, String label) {
        final var trimmed = label.trim();
        final var name = trimmed.length() > 24 ? trimmed.substring(0, 24) : trimmed;
        synchronized (LOCK) {
            final var records = records();
            final var index = index(records, wallet.address());
            if (index < 0) return;
            put(records.optJSONObject(index), "label", name.isEmpty() ? null : name);
            store.edit().putString("wallets", records.toString()).apply();
        }
    }

    Boolean credentialIsPin() {
        synchronized (LOCK) {
            final var shared = shared();
            return shared == null ? null : shared.optBoolean("pin");
        }
    }

    boolean isShared(Wallet wallet) {
        synchronized (LOCK) {
            final var records = records();
            final var index = index(records, wallet.address());
            return index >= 0 && !records.optJSONObject(index).has("salt");
        }
    }

    byte[] unlock(Wallet wallet, char[] credential) throws UserError {
        final Sealed sealed;
        synchronized (LOCK) {
            sealed = sealed(wallet.address());
        }
        check(credential, sealed.pin());
        return open(derive(credential, sealed.salt()), sealed);
    }

    /**
     * Seals a new wallet under the shared credential, setting that credential up with the given
     * kind when there is none and no wallet is saved yet.
     */
    Wallet save(byte[] seed, char[] credential, boolean pin) throws UserError {
        final var address = NativeWalletKeys.address(seed);
        while (true) {
            final String sharedBefore;
            final Sealed proof;
            synchronized (LOCK) {
                sharedBefore = store.getString("credential", null);
                checkAddable(records(), sharedBefore, address);
                proof = sharedProof();
            }
            final var kind = proof == null ? pin : proof.pin();
            if (pin != kind) throw wrong(kind);
            check(credential, kind);
            final var salt = proof == null ? salt() : proof.salt();
            final var key = derive(credential, salt);
            // The new seed is sealed only under the credential the other shared wallets open with.
            if (proof != null) wipe(open(key, proof));
            final var sealedSeed = seal(key, seed, address);
            synchronized (LOCK) {
                if (!Objects.equals(sharedBefore, store.getString("credential", null))) continue;
                final var records = records();
                checkAddable(records, sharedBefore, address);
                final var record = new JSONObject();
                put(record, "address", address);
                put(record, "seed", sealedSeed);
                records.put(record);
                final var editor = store.edit().putString("wallets", records.toString());
                if (sharedBefore == null) editor.putString("credential", credential(kind, salt));
                commit(editor);
                revision++;
                return new Wallet(address, kind);
            }
        }
    }

    /**
     * Checks the wallet's own credential, then reseals its seed under the shared one, setting the
     * shared credential up when none exists.
     */
    void adopt(Wallet wallet, char[] own, char[] shared, boolean pin) throws UserError {
        while (true) {
            final String sharedBefore;
            final Sealed current;
            final Sealed proof;
            synchronized (LOCK) {
                sharedBefore = store.getString("credential", null);
                current = sealed(wallet.address());
                final var records = records();
                if (!records.optJSONObject(index(records, wallet.address())).has("salt")) {
                    throw new UserError("This wallet already uses the shared credential.");
                }
                proof = sharedProof();
            }
            final var kind = proof == null ? pin : proof.pin();
            if (pin != kind) throw wrong(kind);
            check(own, current.pin());
            check(shared, kind);
            final var seed = open(derive(own, current.salt()), current);
            try {
                final var salt = proof == null ? salt() : proof.salt();
                final var key = derive(shared, salt);
                if (proof != null) wipe(open(key, proof));
                final var sealedSeed = seal(key, seed, wallet.address());
                synchronized (LOCK) {
                    final var records = records();
                    final var index = index(records, wallet.address());
                    if (!Objects.equals(sharedBefore, store.getString("credential", null))
                            || index < 0 || !current.seed().equals(records.optJSONObject(index).optString("seed"))) {
                        continue;
                    }
                    final var record = records.optJSONObject(index);
                    record.remove("pin");
                    record.remove("salt");
                    put(record, "seed", sealedSeed);
                    final var editor = store.edit().putString("wallets", records.toString());
                    if (sharedBefore == null) editor.putString("credential", credential(kind, salt));
                    commit(editor);
                    return;
                }
            } finally {
                wipe(seed);
            }
        }
    }

    /**
     * Checks the current shared credential and reseals every shared wallet under the next one and
     * kind. Wallets on their own credential keep it.
     */
    void changeCredential(char[] current, char[] next, boolean targetPin) throws UserError {
        while (true) {
            final String sharedBefore;
            final Sealed proof;
            synchronized (LOCK) {
                sharedBefore = store.getString("credential", null);
                proof = sharedProof();
            }
            if (proof == null) throw new UserError("Set up a Wallet PIN or password first.");
            check(current, proof.pin());
            check(next, targetPin);
            final var oldKey = derive(current, proof.salt());
            wipe(open(oldKey, proof));
            final var salt = salt();
            final var newKey = derive(next, salt);
            synchronized (LOCK) {
                if (!Objects.equals(sharedBefore, store.getString("credential", null))) continue;
                final var records = records();
                for (int index = 0; index < records.length(); index++) {
                    final var record = records.optJSONObject(index);
                    if (record.has("salt")) continue;
                    final var seed = open(oldKey, new Sealed(
                            record.optString("address"), proof.pin(), proof.salt(), record.optString("seed")));
                    try {
                        put(record, "seed", seal(newKey, seed, record.optString("address")));
                    } finally {
                        wipe(seed);
                    }
                }
                commit(store.edit()
                        .putString("wallets", records.toString())
                        .putString("credential", credential(targetPin, salt)));
                return;
            }
        }
    }

    /**
     * Checks the credential and that the selection is still at `selectedRevision`, before and
     * after the key derivation, and issues an approval for that revision without moving it.
     */
    RemovalReview reviewRemoval(Wallet wallet, char[] credential, boolean revealKey, long selectedRevision)
            throws UserError {
        final Sealed sealed;
        synchronized (LOCK) {
            if (revision != selectedRevision) throw selectionChanged();
            sealed = sealed(wallet.address());
        }
        check(credential, sealed.pin());
        final var seed = open(derive(credential, sealed.salt()), sealed);
        try {
            final var privateKey = revealKey ? NativeWalletKeys.exportKey(seed) : null;
            synchronized (LOCK) {
                if (revision != selectedRevision) throw selectionChanged();
                return new RemovalReview(privateKey, new RemovalAuthorization(wallet.address(), selectedRevision));
            }
        } finally {
            wipe(seed);
        }
    }

    /**
     * Spends the approval, then deletes the wallet's sealed seed, label and active mark. The shared
     * credential goes with the last wallet that uses it, so a device left without wallets can set
     * up a new one.
     */
    void confirmRemoval(RemovalAuthorization approval) throws UserError {
        synchronized (LOCK) {
            final var used = approval.used;
            approval.used = true;
            final var records = records();
            final var index = index(records, approval.address);
            if (used || approval.revision != revision || index < 0) {
                throw new UserError("This removal approval is no longer valid. Review the wallet again.");
            }
            records.remove(index);
            final var editor = store.edit().putString("wallets", records.toString());
            if (approval.address.equals(activeAddress())) editor.remove("active");
            var shared = false;
            for (int item = 0; item < records.length(); item++) {
                shared |= !records.optJSONObject(item).has("salt");
            }
            if (!shared) editor.remove("credential");
            editor.apply();
            revision++;
        }
    }

    /**
     * A PIN must be six digits and needs a secure screen lock; a password 1 to 128 characters.
     */
    private void check(char[] credential, boolean pin) throws UserError {
        if (pin) {
            var digits = credential.length == 6;
            for (final var character : credential) digits &= character >= '0' && character <= '9';
            if (!digits) throw new UserError("Enter a six-digit Wallet PIN.");
            if (!keyguard.isDeviceSecure()) throw new UserError("Set an Android screen lock to use a Wallet PIN.");
        } else if (credential.length == 0 || credential.length > 128) {
            throw new UserError("Enter a wallet password of 1 to 128 characters.");
        }
    }

    private static UserError wrong(boolean pin) {
        return new UserError(pin ? "The Wallet PIN is incorrect." : "The wallet password is incorrect.");
    }

    private static UserError selectionChanged() {
        return new UserError("The wallet selection changed. Review the wallet again.");
    }

    /**
     * Called under LOCK. A new wallet needs a shared credential, except on a device with no wallets.
     */
    private static void checkAddable(JSONArray records, String shared, String address) throws UserError {
        if (index(records, address) >= 0) throw new UserError("This wallet is already saved on this device.");
        if (shared == null && records.length() > 0) {
            throw new UserError("Set up a Wallet PIN or password in Wallet Settings before adding a wallet.");
        }
    }

    /**
     * PBKDF2-HMAC-SHA256 (RFC 8018) for one 32-byte block, computed with Mac because Android's
     * SecretKeyFactory offers it only from API 26.
     */
    private static SecretKeySpec derive(char[] credential, byte[] salt) {
        final var encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(credential));
        final var password = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
        wipe(encoded.array());
        final var block = new byte[32];
        final var key = new byte[32];
        try {
            final var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            mac.update(salt);
            mac.update(new byte[]{0, 0, 0, 1});
            mac.doFinal(block, 0);
            System.arraycopy(block, 0, key, 0, 32);
            for (int round = 1; round < ITERATIONS; round++) {
                mac.update(block);
                mac.doFinal(block, 0);
                for (int index = 0; index < 32; index++) key[index] ^= block[index];
            }
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        } finally {
            wipe(password);
            wipe(block);
            wipe(key);
        }
    }

    private static String seal(SecretKeySpec key, byte[] seed, String address) {
        final var sealed = new byte[12 + seed.length + 16];
        RANDOM.nextBytes(sealed);
        try {
            final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
            cipher.updateAAD(address.getBytes(StandardCharsets.UTF_8));
            cipher.doFinal(seed, 0, seed.length, sealed, 12);
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns a fresh seed, checked against the address; a key that fails the GCM tag means the
     * credential was wrong.
     */
    private static byte[] open(SecretKeySpec key, Sealed sealed) throws UserError {
        final var bytes = Base64.decode(sealed.seed(), Base64.NO_WRAP);
        final byte[] seed;
        try {
            final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12));
            cipher.updateAAD(sealed.address().getBytes(StandardCharsets.UTF_8));
            seed = cipher.doFinal(bytes, 12, bytes.length - 12);
        } catch (AEADBadTagException wrongKey) {
            throw wrong(sealed.pin());
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
        if (!NativeWalletKeys.address(seed).equals(sealed.address())) {
            wipe(seed);
            throw new IllegalStateException("The stored seed does not match its wallet.");
        }
        return seed;
    }

    private static byte[] salt() {
        final var salt = new byte[16];
        RANDOM.nextBytes(salt);
        return salt;
    }

    private static String credential(boolean pin, byte[] salt) {
        final var credential = new JSONObject();
        put(credential, "pin", pin);
        put(credential, "salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        return credential.toString();
    }

    /**
     * Called under LOCK.
     */
    private Sealed sealed(String address) throws UserError {
        final var records = records();
        final var index = index(records, address);
        if (index < 0) throw new UserError("This wallet is no longer saved on this device.");
        final var record = records.optJSONObject(index);
        final var credential = record.has("salt") ? record : shared();
        return new Sealed(address, credential.optBoolean("pin"),
                Base64.decode(credential.optString("salt"), Base64.NO_WRAP), record.optString("seed"));
    }

    /**
     * Called under LOCK: the first wallet on the shared credential, whose seed proves a credential
     * right, or null when there is no shared credential.
     */
    private Sealed sharedProof() throws UserError {
        final var records = records();
        for (int index = 0; index < records.length(); index++) {
            final var record = records.optJSONObject(index);
            if (!record.has("salt")) return sealed(record.optString("address"));
        }
        return null;
    }

    private JSONArray records() {
        try {
            return new JSONArray(store.getString("wallets", "[]"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private JSONObject shared() {
        final var value = store.getString("credential", null);
        try {
            return value == null ? null : new JSONObject(value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static int index(JSONArray records, String address) {
        for (int index = 0; index < records.length(); index++) {
            if (records.optJSONObject(index).optString("address").equals(address)) return index;
        }
        return -1;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void commit(SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException("Could not write the wallet vault.");
    }
}
